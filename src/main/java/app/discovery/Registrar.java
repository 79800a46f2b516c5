/*
 * Ties local service registration, device discovery and discovery callbacks to one registry.
 * Registering or deregistering a local service updates the local device's record in the
 * DeviceRegistry and the ServiceDelta. When the delta reports a change and discovery is running,
 * the DiscoveryManager has the explorers re-announce. Explorers report back through the
 * PlatformManager callbacks, and service additions and removals fan out to the callbacks whose
 * service type matches. The discoveryStarted flag is read and written only in synchronized
 * methods. Records that peers probe with go to the channel's passive explorer through the
 * discovery store.
 */
package app.discovery;

import app.platform.services.AbstractCacheService;
import app.platform.services.PlatformCoreManager;
import app.server.BaseServer;
import com.app.common.types.ServiceType;
import com.app.core.service.DiscoveryCallbackService;
import com.app.core.service.DiscoveryContext;
import com.app.core.service.SymmetricDiscoveryService;
import lib.link.core.data.ConnectionInfo;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.DiscoveryFilter;
import lib.link.core.data.ServiceRecords;
import lib.link.core.service.Service;
import net.melroro.ConnectionManager;
import net.melroro.DeviceUtils;
import net.melroro.Logger;
import net.melroro.NetworkEvent;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registrar: the registry of local services and known devices, the discovery manager with
 * its explorers, and the discovery callbacks registered by local services.
 */
public class Registrar extends AbstractCacheService implements DiscoveryContext.Iface, PlatformManager {
    private static final String TAG = "Registrar";
    /**
     * Sent in each ConnectionInfo this registrar builds.
     */
    private static final int CONNECTION_VERSION = 1;

    private final DeviceRegistry registry = new DeviceRegistry();
    private final ServiceDelta serviceDelta = new ServiceDelta();
    /**
     * Holds the connections to registered discovery callbacks, typed for
     * DiscoveryCallbackService.Iface.
     */
    private final CallbackConnectionCache callbacks =
            new CallbackConnectionCache(new Class<?>[] { DiscoveryCallbackService.Iface.class });
    private final DiscoveryFilterRegistry filters = new DiscoveryFilterRegistry();
    private final DiscoveryManager deviceManager;
    private final BaseServer discoveryService;
    /**
     * Guarded by this object's monitor; startDiscovery, stopDiscovery and refreshRegistration are
     * the only methods that touch it, and all are synchronized.
     */
    private boolean discoveryStarted;

    public Registrar() {
        // The manager gets this registrar as its PlatformManager, and ConcurrentHashMap::new as
        // the StoreFactory, so the discovery store's record map is concurrent.
        deviceManager = new DiscoveryManager(this, ConcurrentHashMap::new);
        discoveryService = new SymmetricDiscoveryServer();
    }

    @Override
    public DiscoveredService createCache() {
        return DeviceUtils.getRegistrarDescription();
    }

    @Override
    public TProcessor createProcessor() {
        return new DiscoveryContext.Processor<DiscoveryContext.Iface>(this);
    }

    public DiscoveryManager getDeviceManager() {
        return deviceManager;
    }

    /** The symmetric discovery service, through which peers make themselves known. */
    public BaseServer getDiscoveryService() {
        return discoveryService;
    }

    CallbackConnectionCache getCallbackCache() {
        return callbacks;
    }

    DiscoveryFilterRegistry getFilterRegistry() {
        return filters;
    }

    /** Starting the registrar starts the explorers. */
    @Override
    public void start() {
        startDiscovery();
    }

    public synchronized void startDiscovery() {
        // A repeated call is a no-op; after stopDiscovery, a new call starts the explorers again.
        if (!discoveryStarted) {
            discoveryStarted = true;
            deviceManager.startExplorers();
        }
    }

    public synchronized void stopDiscovery() {
        if (discoveryStarted) {
            discoveryStarted = false;
            deviceManager.stopExplorers(false);
            // Callback connections are cleared only after the explorers have stopped.
            callbacks.clearAll();
        }
    }

    /** Registers the services the application hosts, as parsed from its service XML. */
    public void registerServices(List<? extends Service> services, List<? extends Service> dialServices) {
        // Hosted services are registered before the dial services; each passes through
        // registerService, so each change may trigger its own re-announcement.
        for (Service service : services) {
            registerService(service.getDescription());
        }
        for (Service service : dialServices) {
            registerService(service.getDescription());
        }
    }

    public void refreshServices(DiscoveredService service, List<String> sinceChangeSet) {
        Logger.debug(TAG, "Services changed: " + sinceChangeSet + " by " + service.getSid());
        // The change set is only logged; the refresh is never forced.
        refreshRegistration(false);
    }

    /** Hands the local service changes to the explorers while discovery runs. */
    public synchronized void refreshRegistration(boolean force) {
        // No announcement is made while discovery is stopped.
        if (discoveryStarted) {
            deviceManager.reAnnounceRecords(force);
        }
    }

    public void onNetworkEvent(NetworkEvent event) {
        deviceManager.onNetworkEvent(event);
    }

    // --- DiscoveryContext ---

    @Override
    public List<DiscoveredService> getLocalServices() {
        return registry.getAllServices(DeviceUtils.getLocalDeviceUuid());
    }

    @Override
    public Device getDevice(String uuid) {
        // The local device is built by DeviceUtils, so it is returned even when the registry has
        // no record for it; a null UUID falls through to the registry, which returns null.
        if (uuid != null && uuid.equals(DeviceUtils.getLocalDeviceUuid())) {
            return DeviceUtils.getLocalDevice(false);
        }
        return registry.getDevice(uuid, true);
    }

    /** The services other devices may reach on the device. */
    @Override
    public List<DiscoveredService> getServices(Device device) {
        // The registry returns null for an unknown UUID; that is turned into an empty list, so
        // callers never get null.
        List<DiscoveredService> services = registry.getServices(device.getUuid());
        return services == null ? new ArrayList<DiscoveredService>() : services;
    }

    @Override
    public ConnectionInfo getConnectionInfo(String uuid) {
        // The remote side is null when the UUID is unknown or not enabled; the info is built
        // regardless.
        ConnectionInfo info = new ConnectionInfo(DeviceUtils.getLocalDevice(false), getDevice(uuid));
        // The set drops duplicate sids, and a set's hashCode is the sum of its elements' hash
        // codes, so order does not matter: {"a", "b"} gives 97 + 98 = 195, or "c3". An empty set
        // gives "0".
        TreeSet<String> sids = new TreeSet<String>();
        for (DiscoveredService service : getLocalServices()) {
            sids.add(service.getSid());
        }
        // toHexString treats a negative hash as unsigned, so -1 becomes "ffffffff".
        info.setServiceHash(Integer.toHexString(sids.hashCode()));
        info.setConnectionVersion(CONNECTION_VERSION);
        return info;
    }

    @Override
    public ConnectionInfo getConnectionInfoV2(String uuid) {
        return getConnectionInfo(uuid);
    }

    @Override
    public void registerService(DiscoveredService description) {
        Logger.info(TAG, "Registering service " + description.getSid());
        // computeIfAbsent creates the local device's record when it is missing, so the first
        // registration needs no setup.
        registry.addService(description, DeviceUtils.getLocalDevice(false));
        // An announcement follows only when the delta reports that it changed.
        if (serviceDelta.addChange(description)) {
            refreshRegistration(false);
        }
    }

    @Override
    public void deregisterService(String sid) {
        Logger.info(TAG, "Deregistering service " + sid);
        // Returns without effect when the registry has no local record.
        registry.removeService(DeviceUtils.getLocalDeviceUuid(), sid);
        if (serviceDelta.removeChange(sid)) {
            refreshRegistration(false);
        }
    }

    /** Tells the callback service about the services of the type that come and go. */
    @Override
    public void addDiscoveryCallback(DiscoveryFilter callback, String serviceType) {
        // The callback connection is registered on every call, including for a callback already
        // added under another type.
        callbacks.registerCallback(callback, new DiscoveryCallbackService.Client.Factory(), DiscoveryCallbackService.Iface.class);
        filters.registerFilter(new ServiceType(serviceType), callback);
    }

    @Override
    public void removeDiscoveryCallback(DiscoveryFilter callback, String serviceType) {
        filters.unregisterFilter(new ServiceType(serviceType), callback);
        // The connection is dropped only once the callback has no filter left under any type; a
        // callback added for two types and removed from one keeps its connection.
        if (!filters.hasFilter(callback)) {
            callbacks.removeCallback(callback);
        }
    }

    // --- PlatformManager ---

    @Override
    public DeviceRegistry getRegistry() {
        return registry;
    }

    @Override
    public ServiceDelta getServiceDelta() {
        return serviceDelta;
    }

    @Override
    public void onDeviceFound(Provider explorer, Device device) {
        // Found and lost devices are only logged here; neither one reaches the discovery
        // callbacks.
        Logger.info(TAG, "Device found: " + DeviceUtils.describe(device) + " by " + explorer.getId());
    }

    @Override
    public void onDeviceLost(Provider explorer, Device device) {
        Logger.info(TAG, "Device lost: " + DeviceUtils.describe(device) + " by " + explorer.getId());
    }

    @Override
    public void onServicesAdded(Provider explorer, DiscoveredService service, Device device) {
        notifyCallbacks(explorer, service, device, true);
    }

    @Override
    public void onServicesRemoved(Provider explorer, DiscoveredService service, Device device) {
        notifyCallbacks(explorer, service, device, false);
    }

    /** A new explorer gets the current records at once. */
    @Override
    public void register(Provider explorer) {
        // An empty delta with force set to true is what asks the explorer for the full current
        // records.
        explorer.reAnnounce(new RecordDelta(), true);
    }

    @Override
    public void deregister(Provider explorer) {
        PlatformCoreManager.peekInstance().removeExplorer(explorer.getId());
    }

    private void notifyCallbacks(final Provider explorer, final DiscoveredService service, final Device device,
            final boolean added) {
        // Each matching type is handled separately, so a filter registered under two types that
        // both match the service gets two calls.
        for (ServiceType type : filters.getRegisteredTypes()) {
            if (!type.matches(service)) {
                continue;
            }
            type.setMatched();
            for (DiscoveryFilter filter : filters.getFilters(type)) {
                // accept returns true after the remote call; a failed attempt reaches onAttempt,
                // which only logs the code.
                callbacks.invokeDiscoveryCallback(filter,
                        new ConnectionManager.ConnectionListener<DiscoveryCallbackService.Iface>() {
                            @Override
                            public boolean accept(DiscoveryCallbackService.Iface client) throws TException {
                                if (added) {
                                    client.serviceAdded(device, service, explorer.getId());
                                } else {
                                    client.serviceRemoved(device, service, explorer.getId());
                                }
                                return true;
                            }

                            @Override
                            public void onAttempt(int code) {
                                Logger.warning(TAG, "Discovery callback failed, code=" + code);
                            }
                        });
            }
        }
    }

    /**
     * The symmetric discovery service: a peer that this device does not know sends its records,
     * which the passive explorer of the channel reports.
     */
    private class SymmetricDiscoveryServer extends AbstractCacheService implements SymmetricDiscoveryService.Iface {
        @Override
        public DiscoveredService createCache() {
            return DeviceUtils.getSymmetricDiscoveryDescription();
        }

        @Override
        public TProcessor createProcessor() {
            return new SymmetricDiscoveryService.Processor<SymmetricDiscoveryService.Iface>(this);
        }

        @Override
        public void probe(ServiceRecords records, String channel) throws TException {
            // The first passive explorer on the channel takes the records and ends the probe. The
            // store drops them while discovery is inactive.
            for (Provider explorer : deviceManager.getExplorersByChannel(channel)) {
                if (explorer instanceof InternalExplorer) {
                    deviceManager.getStore().addRecords((InternalExplorer) explorer, records);
                    return;
                }
            }
            // A channel without a passive explorer makes the probing peer get a TException;
            // InternalExplorer.forChannel creates one only for "inet".
            throw new TException("No passive explorer on channel " + channel);
        }
    }
}
