/*
 * Keeps, per service type, the registered discovery filter callbacks and the scan rules that go
 * with them. Callback lists are copy-on-write lists, created on first registration and changed
 * under a lock on filtersByType. When unregistering empties a type's list, both the type and its
 * rules are dropped. getFilters and getRegisteredTypes hand back live collections, not snapshots.
 */
package app.discovery;

import lib.link.core.data.DiscoveryFilter;
import lib.link.core.data.ScanFilter;
import com.app.common.types.ServiceType;
import net.melroro.Logger;
import net.melroro.DeviceUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryFilterRegistry {
	private ConcurrentMap<ServiceType, List<DiscoveryFilter>> filtersByType =
			new ConcurrentHashMap<ServiceType, List<DiscoveryFilter>>();
	private ConcurrentMap<ServiceType, List<ScanFilter>> rulesByType =
			new ConcurrentHashMap<ServiceType, List<ScanFilter>>();

	/**
	 * Returns true when the type has no callback list afterwards, including when it never had one,
	 * and that tells unregisterFilter to drop the rules.
	 */
	private boolean removeCallback(ServiceType serviceType, DiscoveryFilter callback) {
		synchronized (filtersByType) {
			List<DiscoveryFilter> callbacks = filtersByType.get(serviceType);
			if (callbacks == null) {
				return true;
			}

			callbacks.remove(callback);
			Logger.debug(TAG, String.format(
					"removeCallback: %s, removing %s, has %d", serviceType, DeviceUtils.describeCallback(callback),
					callbacks.size()));

			if (callbacks.isEmpty()) {
				filtersByType.remove(serviceType);
				Logger.debug(TAG, String.format("removeCallback, removed entry: %s", serviceType));
				return true;
			}

			return false;
		}
	}

	/**
	 * A live view that changes as filters are registered and removed.
	 */
	Set<ServiceType> getRegisteredTypes() {
		return filtersByType.keySet();
	}

	void removeRules(ServiceType serviceType) {
		rulesByType.remove(serviceType);
	}

	void registerFilter(ServiceType serviceType, DiscoveryFilter callback) {
		Logger.info(TAG, String.format("addFilter: %s, %s", serviceType, DeviceUtils.describeCallback(callback)));
		synchronized (filtersByType) {
			List<DiscoveryFilter> callbacks = filtersByType.get(serviceType);
			if (callbacks == null) {
				Logger.debug(TAG, String.format("addFilter: creating new list for %s", serviceType));
				callbacks = new CopyOnWriteArrayList<DiscoveryFilter>();
				filtersByType.put(serviceType, callbacks);
			}

			// Duplicate registrations are ignored, so a callback appears at most once per type.
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}

			Logger.debug(TAG, String.format(
					"addFilter: %s, adding %s, has %d", serviceType, DeviceUtils.describeCallback(callback),
					callbacks.size()));
		}
	}

	void setRules(ServiceType serviceType, List<ScanFilter> rules) {
		rulesByType.put(serviceType, rules);
	}

	/**
	 * Scans all types without a lock; the concurrent map and copy-on-write lists allow this while
	 * others register.
	 */
	boolean hasFilter(DiscoveryFilter callback) {
		for(List<DiscoveryFilter> callbacks : filtersByType.values()) {
			if (callbacks.contains(callback)) {
				return true;
			}
		}

		return false;
	}

	List<DiscoveryFilter> getFilters(ServiceType serviceType) {
		// Returns the live list, which callers can iterate while it changes; an unknown type gets
		// an immutable empty list.
		List<DiscoveryFilter> callbacks = filtersByType.get(serviceType);
		if (callbacks == null) {
			return Collections.emptyList();
		}

		return callbacks;
	}

	void unregisterFilter(ServiceType serviceType, DiscoveryFilter callback) {
		Logger.info(TAG, String.format("removeFilter: %s, %s", serviceType, DeviceUtils.describeCallback(callback)));
		// removeCallback takes this lock again, which Java monitors allow, and holding it here
		// keeps callback removal and rule removal together.
		synchronized (filtersByType) {
			if (removeCallback(serviceType, callback)) {
				rulesByType.remove(serviceType);
			}
		}
	}

	/**
	 * Locks on this, not on filtersByType, so it does not exclude concurrent register or
	 * unregister calls.
	 */
	public synchronized boolean anyTypeUnmatched() {
		for (ServiceType serviceType : filtersByType.keySet()) {
			if (!serviceType.isMatched()) {
				return true;
			}
		}

		return false;
	}

	List<ScanFilter> getRules(ServiceType type) {
		// Yields null for a type with no rules set.
		return rulesByType.get(type);
	}

	private static final String TAG = "DiscoveryFilterRegistry";

}
