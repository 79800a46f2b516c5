package app.discovery;

import lib.link.core.data.Device;
import lib.link.core.data.DeviceType;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.ServiceRecords;
import app.discovery.exchange.ServiceExchange;
import app.discovery.announce.ServiceAnnouncer;
import app.platform.services.PlatformCoreManager;
import net.melroro.Devices;
import net.melroro.DeviceUtils;
import net.melroro.ExplorerStartException;
import net.melroro.Logger;
import net.melroro.NetworkEvent;
import net.melroro.StringUtils;
import net.melroro.Dispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DiscoveryManager implements DeviceEventListener {

    private static final String DISC_MGR_LOG = "DiscoveryManager";

    private final PlatformManager platform;
    private final DeviceRegistry registry;
    private final ServiceAnnouncer announcer;
    private final Set<String> exchangingDevices;
    private DiscoveryStore state;

    public DiscoveryManager(PlatformManager platform, StoreFactory stateFactory) {
        this.platform = platform;
        this.registry = platform.getRegistry();
        this.announcer = new ServiceAnnouncer(this);
        this.exchangingDevices = Collections.synchronizedSet(new HashSet<String>());
        this.state = new DiscoveryStore(stateFactory);
    }

    @Override
    public DiscoveryStore getStore() {
        return state;
    }

    public Device getDevice(String uuid) {
        return registry.getDevice(uuid, true);
    }

    /**
     * Every explorer has already been attempted before this throws, so a partial failure leaves
     * the successful explorers changed; the message lists only the ids that failed.
     */
    private void checkFailures(Set<String> failures, String action) {
        if (!failures.isEmpty()) {
            throw new IllegalStateException(action + " failed on explorers, explorers ids="+ failures);
        }
    }

    public void startDiscoverable(final int protocolFilter, List<String> explorerIds) {
        checkFailures(enableDiscoverable(resolveExplorerIds(explorerIds)), "Start discoverable");
    }

    /**
     * Default implementation for Discoverable. This method will try to
     * enable discoverable on each explorer and will return a list of explorer
     * ids for which it failed to do so.
     *
     * @param explorerIds List of explorers to make discoverable.
     * @return list of explorer ids for which enableDiscoverable failed. Returned list may be empty.
     */
    private Set<String> enableDiscoverable(final List<String> explorerIds) {
        return applyDiscoverable(explorerIds, true);
    }

    /**
     * An id with no registered explorer, including an empty id, counts as a failure just like an
     * exception from the explorer.
     */
    private Set<String> applyDiscoverable(List<String> explorerIds, boolean enable) {
        Set<String> failedExplorers = new HashSet<String>();
        for (String explorerId : explorerIds) {
            Provider explorer = findExplorer(explorerId);
            if (explorer != null) {
                try {
                    if (enable) {
                        explorer.enableDiscoverable();
                    } else {
                        explorer.disableDiscoverable();
                    }
                    continue;
                } catch (Throwable t) {
                    Logger.error(DISC_MGR_LOG, "Failed to mark discoverable for explorer, explore id=" + explorerId, t);
                }
            }
            // if the explorer was unregistered or changing discoverable failed
            failedExplorers.add(explorerId);
        }
        return failedExplorers;
    }


    public void startSearch(DiscoveredService service, List<String> explorerIds, final boolean foreground) {
        checkFailures(applySearch(resolveExplorerIds(explorerIds), foreground), "Start search");
    }


    /**
     * @param explorerIds List of explorers to search on.
     * @return list of explorer ids for which search failed. Returned list may be empty.
     */
    private Set<String> applySearch(List<String> explorerIds, final boolean foreground) {
        Set<String> failures = new HashSet<String>();
        for (String explorerId : explorerIds) {
            Provider explorer = findExplorer(explorerId);
            if (explorer != null) {
                try {
                    explorer.search(foreground);
                    continue;
                } catch (Throwable t) {
                    Logger.info(DISC_MGR_LOG, "Fail to search on explorer, explorer id=" + explorer.getId());
                    // Reassigning here changes only the id recorded as failed. Unlike the other
                    // loops, this failure is logged at info level without the throwable.
                    explorerId = explorer.getId();
                }
            }
            // Reached both when no explorer is found for the id and when search threw.
            failures.add(explorerId);
        }
        return failures;
    }

    public void stopSearch(List<String> explorerIds) {
        checkFailures(stopExplorerSearch(resolveExplorerIds(explorerIds)), "Stop search");
    }

    private Set<String> stopExplorerSearch(final List<String> explorerIds) {
        Set<String> failedExplorers = new HashSet<String>();
        for (String explorerId : explorerIds) {
            Provider explorer = findExplorer(explorerId);
            if (explorer != null) {
                try {
                    explorer.stopSearch();
                    continue;
                } catch (Throwable t) {
                    Logger.error(DISC_MGR_LOG,
                                 "Failed to mark discoverable for explorer, explore id=" + explorerId, t);
                }
            }
            // if the explorer was unregistered or stopSearch failed
            failedExplorers.add(explorerId);
        }
        return failedExplorers;

    }

    public void stopDiscoverable(List<String> explorerIds) {
        checkFailures(disableDiscoverable(resolveExplorerIds(explorerIds)), "Stop discoverable");
    }



    /**
     * Default implementation for disableDiscoverable. This method will try to
     * disable discoverable for each explorer and will return a list of explorer
     * ids for which it failed to do so.
     *
     * @param explorerIds list of explorer ids to disable discoverable.
     * @return list of explorer ids for which disableDiscoverable failed. Returned list may be empty.
     */
    private Set<String> disableDiscoverable(final List<String> explorerIds) {
        return applyDiscoverable(explorerIds, false);
    }


    /**
     * Registers a device found by an explorer and notifies the platform if the registry changed.
     *
     * @param physicalDevice the device we are looking at
     * @param explorer       the discovery mechanism we are using
     * @return whether the registry was updated
     */
    @Override
    public boolean onDeviceFound(final Provider explorer, final Device physicalDevice) {
        // A local device is rejected with no change to the registry and no platform callback.
        if (DeviceUtils.isLocalDevice(physicalDevice)) {
            Logger.warning(DISC_MGR_LOG, "Local device re-discovered again! This should not happen");
            return false;
        }
        boolean bRet = false;

        // Workaround for duplicate WhisperCast devices
        Device dupDevice = Devices.find(registry.getDevices(true), physicalDevice.getUuid());
        List<DiscoveredService> transferServices = null;
        if (dupDevice != null) {
            if (dupDevice.getDeviceType() == DeviceType.WHISPERCAST_DISPLAY.getValue()) {
                Logger.debug(DISC_MGR_LOG, "Found duplicate WhisperCast device - removing and transferring services");
                // The duplicate's services, captured before the lost path below drops them.
                transferServices = registry.getServices(dupDevice.getUuid());
                // This goes through the full lost path, so the platform gets service-removed and
                // device-lost callbacks for the duplicate before the new device is announced as
                // found.
                onDeviceLost(explorer, dupDevice);
            } else {
                Logger.info(DISC_MGR_LOG, "Found CDS Duplicate that is not a WhisperCastDisplay!" +
                            " New Device=" + DeviceUtils.describe(physicalDevice) + " duplicate=" + DeviceUtils.describe(dupDevice));
            }

        }

        // Platform callbacks and service transfer happen only when addDevice reports a change;
        // re-finding an unchanged device notifies nobody and returns false.
        boolean updated = registry.addDevice(explorer, physicalDevice);
        Logger.debug(DISC_MGR_LOG, "deviceFound(): uuid=" + DeviceUtils.describe(physicalDevice) + " explorer=" + explorer.getId() + " updated=" + updated);
        if (updated) {
            platform.onDeviceFound(explorer, physicalDevice);
            bRet = true;

            // Transfer services from duplicate devices (workaround for WCS)
            if (transferServices != null) {
                for (DiscoveredService service : transferServices) {
                    Logger.info(DISC_MGR_LOG, "service transferred: device=" + DeviceUtils.describe(physicalDevice) + ", service=" + service.getSid());
                    onServicesAdded(explorer, service, physicalDevice);
                }
            }
        }
        return bRet;
    }

    public void onNetworkEvent(final NetworkEvent networkEvent) {
        Logger.info(DISC_MGR_LOG, "onNetworkEvent " + networkEvent.toString());
        final Set<String> channels = new HashSet<String>();
        final Collection<Provider> explorers = getExplorers();
        // The store sees the event before any explorer does.
        state.onNetworkEvent(networkEvent);
        for (final Provider explorer : explorers) {
            explorer.onNetworkEvent(networkEvent);
            // Channels the event affects are re-announced; every explorer still receives the
            // event regardless. Several explorers sharing a channel yield a single announcement
            // thanks to the set.
            if (networkEvent.affects(explorer.getChannel())) {
                channels.add(explorer.getChannel());
            }
        }
        for (String channel : channels) {
            announcer.announce(channel);
        }
    }

    @Override
    public void onDeviceLost(final Provider explorer, final Device physicalDevice) {
        // Services must be captured before removeDevice, which may drop them; afterwards the
        // platform is told about each removed service before the device itself is reported lost.
        List<DiscoveredService> services = registry.getServices(physicalDevice.getUuid());
        final boolean updated = registry.removeDevice(explorer, physicalDevice);
        Logger.info(DISC_MGR_LOG, "deviceLost(): uuid=" + DeviceUtils.describe(physicalDevice) + " explorer=" + explorer.getId() + " updated=" + updated);
        if (updated) {
            if (services != null) {
                // Pass on service removed notifications to registered listeners
                for (DiscoveredService service : services) {
                    platform.onServicesRemoved(explorer, service, physicalDevice);
                }
            }

            // Now remove device
            platform.onDeviceLost(explorer, physicalDevice);
        }
    }

    @Override
    public void onExplorerAdded(Provider explorer) {
        platform.register(explorer);
    }

    @Override
    public void onExplorerRemoved(Provider explorer) {
        platform.deregister(explorer);
    }

    @Override
    public void onServicesAdded(Provider explorer, DiscoveredService service, Device physicalDevice) {
        registry.addService(service, physicalDevice);
        // Notify the platform of the added service
        platform.onServicesAdded(explorer, service, physicalDevice);
    }


    @Override
    public void onServicesRemoved(Provider explorer, DiscoveredService service, Device physicalDevice) {
        Logger.info(DISC_MGR_LOG, "serviceLost: device=" + physicalDevice.getUuid() + ", service=" + service.getSid() + ", explorer="
                                  + explorer.getId());
        // The platform is notified only if the registry actually held the service, so a repeated
        // removal produces no second callback.
        if (registry.removeService(physicalDevice.getUuid(), service.getSid())) {
            platform.onServicesRemoved(explorer, service, physicalDevice);
        }
    }

    @Override
    public DeviceRegistry getRegistry() {
        return registry;
    }

    public void reAnnounceRecords(final boolean force) {
        // takeDelta is called once and the same delta is sent to every explorer; state is reset
        // before re-announcing. A failing explorer is logged and skipped so the others still run.
        final RecordDelta recordDelta = platform.getServiceDelta().takeDelta();
        Logger.info(DISC_MGR_LOG, "reAnnounceDiscoveryRecords() update=" + recordDelta);
        state.reset();
        for (Provider explorer : getExplorers()) {
            try {
                explorer.reAnnounce(recordDelta, force);
            } catch (Exception e) {
                Logger.warning(DISC_MGR_LOG, "Explorer " + (explorer != null ? explorer.getId() : "null")
                                          + " failed adding discovery record for " + recordDelta.added, e);
            }
        }
    }

    public void stopExplorers(boolean isNetwork) {
        Logger.info(DISC_MGR_LOG, "Stopping explorers");
        for (Provider explorer : getExplorers()) {
            stopExplorer(explorer, isNetwork);
        }
        // Explorers are stopped before the store and the announcer. One explorer failing to stop
        // is logged and does not prevent the rest.
        getStore().stop();
        announcer.stop();
    }

    private void stopExplorer(final Provider explorer, boolean isNetwork) {
        if (explorer != null) {
            try {
                explorer.stop(isNetwork);
            } catch (Throwable throwable) {
                Logger.error(DISC_MGR_LOG, "Fail to stop the explorer", throwable);
            }
        }
    }


    /** Looks up a registered explorer by its id; returns null for an empty id. */
    public Provider findExplorer(final String explorerId) {
        if (StringUtils.isEmpty(explorerId)) {
            return null;
        }
        return PlatformCoreManager.peekInstance().getExplorer(explorerId);
    }


    public void clearExternalDevices() {
        Logger.info(DISC_MGR_LOG, "clearExternalDevices()");
        // The registry is cleared first, then each explorer that is still registered; ids whose
        // explorer has disappeared are skipped silently.
        registry.clear();
        for (String explorerId : getExplorerIds()) {
            Provider explorer = findExplorer(explorerId);
            if (explorer != null) {
                explorer.clear();
            }
        }
    }

    public void announceDevices(List<Device> devices) {
        announcer.announce(devices);
    }

    public List<String> getExplorerIds() {
        Collection<Provider> explorers = getExplorers();
        List<String> ids = new ArrayList<String>(explorers.size());
        for (Provider explorer : explorers) {
            ids.add(explorer.getId());
        }
        return ids;
    }

    /**
     * A null list means all currently registered explorers; an empty list means none, and so no
     * failure is ever reported.
     */
    private List<String> resolveExplorerIds(List<String> explorerIds) {
        return explorerIds == null ? getExplorerIds() : explorerIds;
    }

    /**
     * Find the internal explorer registered on the given channel.
     *
     * @param channel the channel in question
     * @return the internal explorer, or null if none is found.
     */
    private InternalExplorer findInternalExplorer(final String channel) {
        for (Provider explorer : getExplorers()) {
            // Unlike getExplorersByChannel, this calls equals on the explorer's channel, so an
            // explorer whose channel is null throws here.
            if (explorer instanceof InternalExplorer && explorer.getChannel().equals(channel)) {
                return (InternalExplorer) explorer;
            }
        }
        return null;
    }

    /**
     * Get a set of explorers via their channel name
     *
     * @param channel the name of the channel to get explorers from
     */
    public Set<Provider> getExplorersByChannel(final String channel) {
        Collection<Provider> explorers = getExplorers();
        // Capacity is twice the explorer count so the set can hold every explorer without
        // resizing. A null channel throws NullPointerException.
        Set<Provider> explorersOnChannel = new HashSet<Provider>(explorers.size() * 2);
        for (final Provider explorer : explorers) {
            if (channel.equals(explorer.getChannel())) {
                explorersOnChannel.add(explorer);
            }
        }

        return explorersOnChannel;
    }

    protected Collection<Provider> getExplorers() {
        return PlatformCoreManager.peekInstance().getExplorers();
    }

    public Device getCachedDevice(final String uuid) {
        return registry.getCached(uuid);
    }

    /**
     * Start the explorers, passing the current discovery record to each.
     */
    public void startExplorers() {
        Logger.info(DISC_MGR_LOG, "starting explorers");
        Logger.perf(DISC_MGR_LOG, "DiscoveryManager_Start", "Perf Logging", Logger.Metrics.Phase.START);


        announcer.start();

        getStore().start();
        final ArrayList<Provider> failedExplorers = new ArrayList<Provider>();
        // get the current discovery record
        final RecordDelta update = platform.getServiceDelta().takeDelta();
        Logger.info(DISC_MGR_LOG, "update=" + update);
        for (Provider explorer : getExplorers()) {
            try {
                explorer.start(this, platform, update);
            } catch (ExplorerStartException e) {
                Logger.warning(DISC_MGR_LOG, "Failed to start an explorer: " + explorer.getId(), e);
                failedExplorers.add(explorer);
            }
        }

        PlatformCoreManager core = PlatformCoreManager.peekInstance();
        // Explorers that failed to start are removed after the loop ends, so the collection being
        // iterated is not changed during iteration. The providers are keyed by explorer id.
        for (Provider explorer : failedExplorers) {
            core.removeExplorer(explorer.getId());
        }
        Logger.perf(DISC_MGR_LOG, "DiscoveryManager_Start", "Perf Logging", Logger.Metrics.Phase.END);
    }


    public void processFoundDevice(Device physicalDevice, String logicalDeviceUuid) {
        // Find explorer responsible for discovery - related to the channel on which device was found

        if (!isValidDevice(physicalDevice)) {
            return;
        }

        // NOTE: We know there will be only 1 channel in this case
        Iterator<String> channelNamesIt = physicalDevice.getRoutes().keySet().iterator();
        // The routes are keyed by channel, and isValidDevice has made sure there is exactly one
        // route, so next() always finds it.
        String channel = channelNamesIt.next();

        Set<Provider> explorers = getExplorersByChannel(channel);
        if (explorers.size() == 0) {
            Logger.debug(DISC_MGR_LOG, "Could not process device found from connection as channel :" + channel + " is not related to any explorer.");
            return;
        }

        Provider explorer = null;
        // On "inet" with several explorers the one with id "mdns" is preferred. If none matches,
        // the loop ends on whichever explorer the HashSet iterates last, so the choice is not
        // fixed.
        if (explorers.size() > 1 && "inet".equals(channel)) {
            // Special case for MDNS which shares the INET channel.
            Iterator<Provider> exIt = explorers.iterator();
            while (exIt.hasNext()) {
                explorer = exIt.next();
                if ("mdns".equals(explorer.getId())) break;
            }
        } else {
            // Pick the first explorer on the channel.
            explorer = explorers.iterator().next();
        }

        // The service exchange runs on a separate thread.
        Dispatcher.execute("DiscoveryManager_SvcExchng",
                new ServiceExchangeTask(physicalDevice, explorer, logicalDeviceUuid, channel));
    }

    /**
     * A device is accepted only with non-null UUID and exactly one route; each rejection bumps a
     * distinct counter metric and logs at verbose level.
     */
    private boolean isValidDevice(Device device) {

        String warnMsg = "";
        if (device == null) {
            warnMsg = "Remote device is null";
            Logger.recordMetric(null, "DEVICE_FROM_CONNECTION_NULL", Logger.Metrics.MetricKind.COUNTER,
                    1.0);

        } else if (device.getUuid() == null) {
            warnMsg = "Remote device has no UUID";
            Logger.recordMetric(null, "DEVICE_FROM_CONNECTION_NO_UUID", Logger.Metrics.MetricKind.COUNTER,
                    1.0);

        } else if (device.getRoutesSize() == 0) {
            warnMsg = "Remote device has no routes :" + device.getUuid();
            Logger.recordMetric(null, "DEVICE_FROM_CONNECTION_NO_ROUTES", Logger.Metrics.MetricKind.COUNTER,
                    1.0);

        } else if (device.getRoutesSize() != 1) {
            //Warn this, so we can track these cases.
            warnMsg = "Remote device has multiple routes :" + DeviceUtils.routes(device);
            Logger.recordMetric(null, "DEVICE_FROM_CONNECTION_MULTIPLE_ROUTES", Logger.Metrics.MetricKind.COUNTER,
                    1.0);

        } else {
            return true;
        }
        Logger.verbose(DISC_MGR_LOG, warnMsg);
        return false;
    }

    private class ServiceExchangeTask implements Runnable {

        private final Provider explorer;
        private final Device device;
        private final String logicalDeviceUuid;
        private final String channel;

        private ServiceExchangeTask(final Device device, final Provider explorer, final String logicalDeviceUuid, final String channel) {
            this.explorer = explorer;
            this.device = device;
            this.logicalDeviceUuid = logicalDeviceUuid;
            this.channel = channel;
        }

        @Override
        public void run() {
            // The synchronized set admits one exchange per device UUID at a time; a second task
            // for the same UUID returns at once rather than waiting, so that exchange is dropped,
            // not queued.
            if (!exchangingDevices.add(device.getUuid())) {
                Logger.debug(DISC_MGR_LOG, "Services already being exchanged for :" + device.getUuid());
                return;
            }
            try {
                // The first exchange targets the given logical device UUID; a null result triggers
                // the channel-wide fallback below, and only a non-null result from either is
                // stored.
                ServiceRecords svcRecs = ServiceExchange.exchange(device, logicalDeviceUuid, registry, DiscoveryManager.this,
                        explorer, false);
                if ((svcRecs == null)) {
                    // Fall back to a regular exchange on the channel.
                    svcRecs = ServiceExchange.exchange(device, DiscoveryManager.this, channel, explorer, registry);
                }
                if (svcRecs != null) {
                    // Store the exchanged records for the internal explorer on this channel
                    final InternalExplorer internalExplorer = findInternalExplorer(channel);
                    getStore().addRecords(internalExplorer, svcRecs);
                }
            } finally {
                exchangingDevices.remove(device.getUuid());
            }


        }
    }
}
