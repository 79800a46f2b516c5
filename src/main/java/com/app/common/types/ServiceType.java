package com.app.common.types;

import lib.link.core.data.DiscoveredService;

/**
 * A service type that discovery callbacks register for: the id of the services it matches. It
 * remembers whether a matching service has been seen.
 */
public class ServiceType {
    private final String type;
    /**
     * volatile, so a match set on one thread is seen by readers on others. Once set, it is never
     * cleared.
     */
    private volatile boolean matched;

    public ServiceType(String type) {
        this.type = type;
    }

    public boolean matches(DiscoveredService service) {
        // A null service never matches. The comparison is on the sid alone and is exact, case
        // included.
        return service != null && type.equals(service.getSid());
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched() {
        matched = true;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the type, not the matched flag, so two instances of one type
        // are equal whatever each has seen.
        return o instanceof ServiceType && type.equals(((ServiceType) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
