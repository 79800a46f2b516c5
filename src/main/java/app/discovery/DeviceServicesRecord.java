/*
 * Tracks one device as seen by several discovery providers: a copy of its base record, each
 * provider's latest record, a per-provider enabled flag, and the services found on it, keyed by
 * sid. Providers are turned on through enable, which stores their record and may move them up the
 * priority list. They are turned off through disable, which also disables any other provider whose
 * inet route disagrees with theirs. buildRecord adds to the base record the inet route of the
 * highest-priority provider, and the public getters filter that view, or the service list, by
 * whether any provider is enabled. When enabling a provider changes the set of enabled inet
 * providers, Logger metrics are recorded. Public methods synchronize on the instance.
 */
package app.discovery;

import lib.link.core.data.Address;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import net.melroro.Devices;
import net.melroro.DeviceUtils;
import net.melroro.Logger;
import app.platform.services.PlatformCoreManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeviceServicesRecord {
	/**
	 * Result of evaluate: changed says whether the record alters this device, and inet says
	 * whether the inet route was compared with the provider's stored explorer record.
	 */
	private static class UpdateFlags {
		boolean changed;
		boolean inet;
		
		public UpdateFlags(boolean changed, boolean inet) {
			this.changed = changed;
			this.inet = inet;
		}
	}
 	
	/**
	 * Maps provider id to enabled state. A false entry reads the same as a missing one for
	 * isEnabled, but buildRecord may still pick it as a fallback.
	 */
	private final Map<String, Boolean> enabledFlags_;
	private Device baseRecord_;
	/**
	 * Holds the latest record per provider id, stored as a deep copy by enable. getExplorerRecord
	 * inserts an empty Device for unknown ids, so reads can grow this map.
	 */
	private Map<String, Device> explorerRecords_;
	/**
	 * Provider ids from highest priority down. It starts as mdns, then tclocal.
	 */
	private LinkedList<String> priorityOrder_;
	private final Map<String, DiscoveredService> services_;

	public DeviceServicesRecord(Device baseRecord) {
		this(baseRecord, null);
	}

	public DeviceServicesRecord(Device baseRecord, DiscoveredService discSer) {
		if (baseRecord != null) {
			// The stored copy starts with no routes, so per-provider routes come from
			// explorerRecords_.
			this.baseRecord_ = new Device(baseRecord);
			this.baseRecord_.routes = null;
		}
		services_ = new HashMap<String, DiscoveredService>();
		if (discSer != null) {
			services_.put(discSer.getSid(), discSer);
		}
		this.enabledFlags_ = new HashMap<String, Boolean>();
		this.explorerRecords_ = new HashMap<String, Device>();
		priorityOrder_ = new LinkedList<String>();
		resetPriorities();
	}
	
	/*
	 * Determines whether the given record changes this record, and whether the
	 * inet route was compared against the provider's explorer record.
	 */
	private static UpdateFlags evaluate(Provider provider, Device baseRecord, Device record, DeviceServicesRecord deltaRecord) {
		// A missing record on either side counts as no change.
		if (record == null || baseRecord == null) {
			return new UpdateFlags(false, false);
		}
		boolean changed = Devices.isRecordChanged(baseRecord, record);
		boolean inet = false;
		String interfaceName = provider.getChannel();
		// On the inet channel the route is compared with what this provider reported last time,
		// not with the base record, and inet becomes true whether or not the route differed.
		if (deltaRecord != null && "inet".equals(interfaceName)) {
			Device explorerRecord = deltaRecord.getExplorerRecord(provider.getId()); 
			inet = Devices.isRouteChanged(explorerRecord, record, interfaceName, true);
			changed |= inet;
			inet = true;
		} else {
			changed |= Devices.isRouteChanged(baseRecord, record, interfaceName, true);
		}
		return new UpdateFlags(changed, inet);
	}

	private Address getRoute(Device record, String providerName) {
		if (record == null) {
			return null;
		}
		Map<String, Address> routes = record.routes;
		// A null route map and an empty one both yield null.
		if (routes == null || routes.size() == 0) {
			return null;
		}
		return routes.get(providerName);
	}

	/**
	 * Returns the first id in priority order that is also in names, or null. For example, order
	 * [mdns, tclocal] with names {tclocal, x} gives tclocal.
	 */
	private synchronized String findFirstPriority(Set<String> names) {
		for(String name : priorityOrder_) {
			if (names.contains(name)) {
				return name;
			}
		}
		return null;
	}

	private static boolean isTclocalInet(Provider provider, String interfaceName) {
		// enable passes the literal inet, so there this reduces to whether the provider id is
		// tclocal.
		return "tclocal".equals(provider.getId()) && "inet".equals(interfaceName);
	}

	private static boolean routesMatch(Address r1, Address r2) {
		// A missing first route matches a missing second route or one equal to an empty Address.
		if (r1 == null)  {
			return r2 == null || Devices.routesEqual(new Address(), r2);
		}
		return Devices.routesEqual(r1.deepCopy(), r2);
	}

	private synchronized boolean setEnabled(String network, Boolean isActivating) {
		// Acts only when the flag actually flips; an absent entry reads as false.
		if (isEnabled(network) != isActivating) {
			// Taken before the flag changes, so a size difference afterwards shows the change
			// touched an inet provider.
			SortedSet<String> oldSet = enabledServicesWith("inet");
			enabledFlags_.put(network, isActivating);
			try {
				if (isActivating && getChannels(network).contains("inet")) {
					reportEnabled(network);
				}
				SortedSet<String> newSet = enabledServicesWith("inet");
				if (oldSet.size() != newSet.size()) {
					reportCount(newSet);
				}
			} catch (Exception e) {
				Logger.error(TAG, "Caught error when generating ", e);
			}
			return true;
		} else {
			return false;
		}
	}

	private Device removeEnabledRoutes(Device record) {
		// The inverse of filterRoutes: drops every route whose key is a channel of an enabled
		// provider.
		for (String name : allEnabledChannels()) {
			record.getRoutes().remove(name);
		}
		return record;
	}

	private void reportCount(SortedSet<String> names) {
		Logger.recordMetric(null, explorersKey(names), Logger.Metrics.MetricKind.COUNTER, 1.0);
	}

	private Device filterRoutes(Device record) {
		// A record with no routes is returned untouched.
		if (record.getRoutesSize() == 0) {
			Logger.debug(TAG, DeviceUtils.describe(baseRecord_) + " is enabled but it does not have any routes.");
			return record;
		}
		Map<String, Address> routes = record.getRoutes();
		Set<String> enabledChannels = allEnabledChannels();
		Iterator<Map.Entry<String, Address>> iter = routes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Address> entry = iter.next();
			String type = entry.getKey();
			// Keeps only routes keyed by an enabled channel; with only inet enabled, routes {inet,
			// other} become {inet}.
			if (!enabledChannels.contains(type)) {
				iter.remove();
			}
		}
		return record;
	}

	private synchronized void moveToFront(String name) {
		// Ids not already in the list are ignored, so the list only ever holds its initial ids.
		if (priorityOrder_.remove(name)) {
			priorityOrder_.addFirst(name);
		}
	}

	private synchronized Device buildRecord() {
		Device result = baseRecord_.deepCopy();
		// Prefers the highest-priority enabled provider, then falls back to any provider with a
		// flag entry, even a disabled one. The inet route is put even when it is null.
		String providerName = findFirstPriority(getEnabledNames());
		if (providerName == null) {
			providerName = findFirstPriority(enabledFlags_.keySet());
		}
		if (providerName != null) {
			result.putToRoutes("inet", getRoute(getExplorerRecord(providerName), "inet"));
		}
		return result;
	}

	private SortedSet<String> enabledServicesWith(String interfaceName) {
		Set<String> enabled = getEnabledNames();
		SortedSet<String> result = new TreeSet<String>();
		for (String service : enabled) {
			List<String> channels = getChannels(service);
			if (channels.contains(interfaceName)) {
				result.add(service);
			}
		}
		return result;
	}

	private synchronized Device getExplorerRecord(String providerName) {
		Device ec = explorerRecords_.get(providerName);
		if (ec == null) {
			ec = new Device();
			explorerRecords_.put(providerName, ec);
		}
		return ec;
	}

	private Set<String> getEnabledNames() {
		Set<String> keySet = enabledFlags_.keySet();
		Set<String> results = new HashSet<>(keySet.size());
		for (String network : enabledFlags_.keySet()) {
			if (enabledFlags_.get(network)) {
				results.add(network);
			}
		}
		return results;
	}

	private List<String> getChannels(String network) {
		// Each known provider contributes exactly one channel; an unknown provider contributes
		// none.
		Provider provider = getProviderRegistry().getExplorer(network);
		if (provider == null) {
			return Collections.emptyList();
		}
		List<String> names = new ArrayList<String>();
		names.add(provider.getChannel());
		return names;
	}

	private Set<String> allEnabledChannels() {
		Set<String> result = new HashSet<String>();
		for (String network : enabledFlags_.keySet()) {
			if (enabledFlags_.get(network)) {
				result.addAll(getChannels(network));
			}
		}
		return result;
	}

	private synchronized void resetPriorities() {
		priorityOrder_.clear();
		priorityOrder_.addFirst("tclocal");
		priorityOrder_.addFirst("mdns");
	}

	private void reportEnabled(String network) {
		Logger.recordMetric(null, discoveryKey(network), Logger.Metrics.MetricKind.COUNTER, 1.0);
	}

	/**
	 * With enabledOnly true the service is returned only while isAnyEnabled holds, and with false
	 * only while it does not; otherwise null, even if the sid is stored.
	 */
	public synchronized DiscoveredService getService(boolean enabledOnly, String sid) {
		return (isAnyEnabled() == enabledOnly) ? services_.get(sid) : null;
	}

	public synchronized Device getAllRoutes() {
		Device result = baseRecord_.deepCopy();
		Map<String, Address> newRoutes = new HashMap<String, Address>();
		// Each explorer's routes are stored under the explorer's id, not the route key, so an
		// explorer with several routes keeps only the last one iterated; mdns with {inet: A}
		// yields {mdns: A}.
		for (Map.Entry<String, Device> dre : explorerRecords_.entrySet()) {
			Map<String, Address> routes = dre.getValue().getRoutes();
			if (routes != null) {
				for (Map.Entry<String, Address> route : routes.entrySet()) {
					newRoutes.put(dre.getKey(), route.getValue());
				}
			}
		}
		// Base routes are copied last and overwrite an explorer entry with the same key.
		Map<String, Address> routes = baseRecord_.getRoutes();
		if (routes != null) {
			for (Map.Entry<String, Address> route : routes.entrySet()) {
				newRoutes.put(route.getKey(), route.getValue());
			}
		}
		result.setRoutes(newRoutes);
		return result;
	}

	public synchronized Device getRecord(boolean enabledOnly) {
		// With enabledOnly and something enabled, the record is trimmed to enabled channels; with
		// enabledOnly false it is returned untrimmed; with enabledOnly and nothing enabled, null.
		Device result = buildRecord();
		if (isAnyEnabled() && enabledOnly) {
			filterRoutes(result);
			return result;
		}
		if (!enabledOnly) {
			return result;
		}
		return null;
	}

	/**
	 * For example, mdns gives INET_DISCOVERY_mdns.
	 */
	String discoveryKey(String factoryName) {
		return String.format("%s%s", DISCOVERY_KEY_PREFIX, factoryName);
	}

	/*
	 * The key lists the explorer names, then for each explorer the index of
	 * the earlier explorer its inet route was compared against.
	 */
	String explorersKey(SortedSet<String> names) {
		StringBuilder namesPart = new StringBuilder();
		// An empty set puts NONE in both parts, giving INET_EXPLORERS_NONENONE.
		if (names.size() == 0) {
			namesPart.append("NONE");
		} else {
			for (String name : names) {
				namesPart.append(name);
				namesPart.append("_");
			}
		}
		StringBuilder idsPart = new StringBuilder();
		if (names.size() == 0) {
			idsPart.append("NONE");
		} else {
			Address[] routes = new Address[names.size()];
			int i = 0;
			for (Iterator<String> it = names.iterator(); it.hasNext();) {
				String name = it.next();
				// Routes are read in sorted name order, and an empty explorer record is created
				// for any name not yet seen.
				routes[i++] = getRoute(getExplorerRecord(name), "inet");
			}
			int[] ids = new int[names.size()];
			// Each id starts as its own index and becomes the first earlier index whose route does
			// not match. Names a, b, c with routes A, A, B give ids 0.1.0 and the key
			// INET_EXPLORERS_a_b_c_0.1.0.
			for (int explorer = 0; explorer < ids.length; ++explorer) {
				ids[explorer] = explorer;
				boolean matchFound = false;
				for (int earlier = 0; earlier < explorer && !matchFound; ++earlier) {
					if (!routesMatch(routes[explorer], routes[earlier])) {
						ids[explorer] = earlier;
						matchFound = true;
					}
				}
				if (explorer != 0) {
					idsPart.append(".");
				}
				idsPart.append(ids[explorer]);
			}
		}
		return String.format("%s%s%s", EXPLORERS_KEY_PREFIX, namesPart, idsPart);
	}

	public synchronized void applyRecord(Device record) {
		if (baseRecord_ == null) {
			return;
		}
		Address route = getRoute(record, "inet");
		// Every provider whose stored inet route disagrees with the record's is set to false
		// directly, without setEnabled and its metrics; a provider with no flag entry gains one.
		for (Map.Entry<String, Device> dre : explorerRecords_.entrySet()) {
			Device dr = dre.getValue();
			if (!routesMatch(route, getRoute(dr, "inet"))) {
				enabledFlags_.put(dre.getKey(), Boolean.FALSE);
			}
		}
	}
	
	public synchronized boolean disable(Provider provider) {
		String name = provider.getId();
		// Only a currently enabled provider is disabled; an absent or already false entry returns
		// false.
		if (enabledFlags_.containsKey(name) && enabledFlags_.get(name)) {
			enabledFlags_.put(name, false);
			if (explorerRecords_.containsKey(name)) {
				// Passing the disabled provider's own record disables every other provider whose
				// inet route differs from it.
				applyRecord(explorerRecords_.get(name));
			}
			return true;
		}
		return false;
	}

	public synchronized boolean enable(Provider provider, Device record) {
		// Setting the flag first lets stateChanged report whether the provider was newly enabled.
		boolean stateChanged = setEnabled(provider.getId(), Boolean.TRUE);
		// Runs before the new record is stored, so the inet comparison sees this provider's
		// previous record.
		UpdateFlags updateFlags = evaluate(provider, baseRecord_, record, this);
		if (record != null) {
			explorerRecords_.put(provider.getId(), record.deepCopy());
		}
		// Only a newly enabled, non-tclocal provider on the inet channel is moved forward, and
		// only if its id is already in the priority list.
		if (stateChanged && updateFlags.inet && !isTclocalInet(provider, "inet")) {
			moveToFront(provider.getId());
		}
		// True if the enablement flipped or the record brought a change.
		stateChanged |= updateFlags.changed;
		return stateChanged;
	}

	public synchronized boolean addService(DiscoveredService ds) {
		String key = ds.getSid();
		// Returns false only when an equal service is already stored under the sid; a different
		// one replaces it.
		if (services_.containsKey(key)) {
			if (services_.get(key).equals(ds)) {
				return false;
			}
			services_.put(key, ds);
			return true;
		}
		services_.put(key, ds);
		return true;
	}

	public synchronized DiscoveredService findService(String key) {
		return services_.get(key);
	}

	public synchronized Device buildFilteredRecord() {
		Device result = buildRecord();
		// With nothing enabled the full record is returned; otherwise routes on enabled channels
		// are stripped.
		if (!isAnyEnabled()) {
			return result;
		}
		return removeEnabledRoutes(result);
	}

	public synchronized List<DiscoveredService> getServicesFiltered(boolean enabledOnly) {
		List<DiscoveredService> results = new ArrayList<DiscoveredService>();
		if (isAnyEnabled() == enabledOnly) {
			// For the local device only services with a public access level are listed; for other
			// devices every service is listed.
			if (DeviceUtils.isLocalDevice(baseRecord_)) {
				for (DiscoveredService ds : services_.values()) {
					if (DeviceUtils.hasAccessLevel(ds)) {
						if (DeviceUtils.isPublicAccessLevel(ds.getAccessLevel())) {
							results.add(ds);
						}
					}
				}
			} else {
				results.addAll(services_.values());
			}
		}
		return results;
	}

	PlatformCoreManager getProviderRegistry() {
		return PlatformCoreManager.getInstance();
	}

	public synchronized boolean isEnabled(String network) {
		// An unknown provider reads as disabled.
		Boolean result = Boolean.FALSE;
		if (enabledFlags_.containsKey(network)) {
			result = enabledFlags_.get(network);
		}
		return result;
	}

	public synchronized List<DiscoveredService> getAllServices() {
		List<DiscoveredService> all = new ArrayList<DiscoveredService>();
		all.addAll(services_.values());
		return all;
	}

	public synchronized boolean removeService(String key) {
		if (services_.containsKey(key)) {
			services_.remove(key);
			return true;
		}
		return false;
	}

	public synchronized boolean isAnyEnabled() {
		// The local device counts as enabled even with no flags set.
		if (DeviceUtils.isLocalDevice(baseRecord_)) {
			return true;
		}
		for (String name : enabledFlags_.keySet()) {
			if (enabledFlags_.get(name)) {
				return true;
			}
		}
		return false;
	}

	private static final String DISCOVERY_KEY_PREFIX = "INET_DISCOVERY_";
	private static final String EXPLORERS_KEY_PREFIX = "INET_EXPLORERS_";
	private static final String TAG = "DeviceServicesRecord";
}
