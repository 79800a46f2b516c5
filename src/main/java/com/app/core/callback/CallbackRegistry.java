/*
 * Keeps, for each callback interface fixed at construction, the discovery filters registered under
 * it, keyed by the sid of each filter's callback service. Adding under an unlisted interface
 * throws, removing by id clears that id from every interface, and reads return a copied set.
 */
package com.app.core.callback;

import lib.link.core.data.DiscoveryFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The callbacks registered for each callback interface, keyed by their callback service id.
 */
public class CallbackRegistry {
    private final Map<Class<?>, Map<String, DiscoveryFilter>> callbacks = new HashMap<Class<?>, Map<String, DiscoveryFilter>>();

    public CallbackRegistry(Class<?>[] types) {
        for (Class<?> type : types) {
            callbacks.put(type, new HashMap<String, DiscoveryFilter>());
        }
    }

    public synchronized void addCallback(Class<?> type, DiscoveryFilter callback) {
        Map<String, DiscoveryFilter> byId = callbacks.get(type);
        if (byId == null) {
            throw new IllegalArgumentException("Unsupported callback type: " + type);
        }
        // A second callback with the same sid under the same interface replaces the first.
        byId.put(callback.getCallbackService().getSid(), callback);
    }

    public synchronized void removeCallback(String callbackId) {
        for (Map<String, DiscoveryFilter> byId : callbacks.values()) {
            byId.remove(callbackId);
        }
    }

    public synchronized Set<DiscoveryFilter> getCallbacks(Class<?> type) {
        Map<String, DiscoveryFilter> byId = callbacks.get(type);
        // A new set is returned, so callers can iterate while others add or remove; an unlisted
        // interface gives an empty set.
        return byId == null ? new HashSet<DiscoveryFilter>() : new HashSet<DiscoveryFilter>(byId.values());
    }
}
