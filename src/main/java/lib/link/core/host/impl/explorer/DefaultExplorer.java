package lib.link.core.host.impl.explorer;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.discovery.DeviceEventListener;
import app.discovery.DiscoveryManager;
import app.discovery.PlatformManager;
import app.discovery.Provider;
import app.discovery.RecordDelta;
import app.discovery.exchange.ServiceExchange;
import lib.link.core.data.Address;
import lib.link.core.data.Device;
import net.melroro.DeviceUtils;
import net.melroro.Dispatcher;
import net.melroro.ExplorerStartException;
import net.melroro.Logger;
import net.melroro.NetworkEvent;
import org.apache.thrift.transport.TTransportException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * The "mdns" explorer on the "inet" channel: registers the local device as an mDNS service and
 * browses for the same service type to find peers.
 */
public class DefaultExplorer implements Provider, ServiceListener {
    private static final String TAG = "DefaultExplorer";

    public static final String ID = "mdns";
    public static final String CHANNEL = "inet";
    /** The mDNS service type every device registers under. */
    public static final String SERVICE_TYPE = "_linksdk._tcp.local.";

    static final String TXT_UUID = "u";
    static final String TXT_NAME = "n";
    static final String TXT_TYPE = "t";
    static final String TXT_VERSION = "v";

    private final Context context;
    /**
     * Concurrent, because the jmdns callbacks update it without the explorer's lock.
     */
    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

    /**
     * volatile because callback threads read it without the lock. Each reader copies it to a local
     * once, so a concurrent change is not seen halfway.
     */
    private volatile DeviceEventListener listener;
    private PlatformManager platform;
    private JmDNS jmdns;
    private ServiceInfo registered;
    private WifiManager.MulticastLock multicastLock;
    /**
     * started, discoverable and searching are guarded by this object's lock. They record what
     * onNetworkEvent restores after a restart.
     */
    private boolean started;
    private boolean discoverable;
    private boolean searching;

    public DefaultExplorer(Context context) {
        this.context = context;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public synchronized void start(DeviceEventListener listener, PlatformManager platform, RecordDelta records)
            throws ExplorerStartException {
        // Listener and platform are replaced on every start, but mDNS is bound only once until
        // stop.
        this.listener = listener;
        this.platform = platform;
        if (!started) {
            // If bind throws, started stays false, so the next start tries again.
            bind();
            started = true;
        }
    }

    @Override
    public synchronized void stop(boolean isNetwork) {
        Logger.info(TAG, "stop, isNetwork=" + isNetwork);
        // Closing jmdns drops its registration and listeners, so the flags are cleared to match.
        // Found devices are kept until clear.
        close();
        started = false;
        discoverable = false;
        searching = false;
    }

    @Override
    public synchronized void enableDiscoverable() {
        // Throws IllegalStateException when not started; discoverable is set only after
        // registration succeeds.
        register();
        discoverable = true;
    }

    @Override
    public synchronized void disableDiscoverable() {
        discoverable = false;
        unregister();
    }

    @Override
    public synchronized void search(boolean foreground) {
        // Throws IllegalStateException when not started; a repeated search adds no second
        // listener.
        checkStarted();
        if (!searching) {
            jmdns.addServiceListener(SERVICE_TYPE, this);
            searching = true;
        }
    }

    @Override
    public synchronized void stopSearch() {
        // After stop, jmdns is already gone along with its listeners, so there is nothing to
        // remove.
        if (searching && jmdns != null) {
            jmdns.removeServiceListener(SERVICE_TYPE, this);
        }
        searching = false;
    }

    @Override
    public synchronized void reAnnounce(final RecordDelta delta, boolean force) {
        // Registered again when forced or when the router has moved; otherwise peers would lose
        // this device for a moment at every change.
        if (discoverable && (force || !advertisesCurrentPort())) {
            unregister();
            register();
        }
        // The devices that know this one already learn its changed services from it.
        DeviceEventListener current = listener;
        // Only a DiscoveryManager listener can announce, and nothing is sent for a delta with no
        // changes.
        if (current instanceof DiscoveryManager && !(delta.added.isEmpty() && delta.removed.isEmpty())) {
            // Copied under the lock, so the asynchronous removal works on a fixed list.
            final List<Device> known = new ArrayList<Device>(devices.values());
            ((DiscoveryManager) current).announceDevices(known);
            if (!delta.removed.isEmpty()) {
                // Runs on the dispatcher, so reAnnounce does not wait for it.
                Dispatcher.execute("DefaultExplorer_remove",
                        () -> ServiceExchange.removeServices(known, CHANNEL, this, delta.removed));
            }
        }
    }

    @Override
    public synchronized void onNetworkEvent(NetworkEvent event) {
        // Ignored before start, and for a connected event on another channel. A disconnect on any
        // channel restarts mDNS.
        if (!started || (event.isConnected() && !event.affects(CHANNEL))) {
            return;
        }
        Logger.info(TAG, "Restarting mDNS on " + event);
        // Rebinding picks up the channel's current address. Registration and browsing come back as
        // the flags record them.
        close();
        try {
            bind();
            if (discoverable) {
                register();
            }
            if (searching) {
                jmdns.addServiceListener(SERVICE_TYPE, this);
            }
        } catch (Exception e) {
            // Stays started: the next network event tries again.
            Logger.warning(TAG, "Failed to restart mDNS", e);
        }
    }

    @Override
    public void clear() {
        devices.clear();
    }

    @Override
    public void setActive(boolean active) {
        if (!active) {
            // setActive(true) does nothing; only start binds mDNS again.
            stop(false);
        }
    }

    /** jmdns callback: asks for the new service's address and TXT record. */
    @Override
    public void serviceAdded(ServiceEvent event) {
        // Copied once, so the null check and the call use the same instance; it is null after
        // close.
        JmDNS dns = jmdns;
        if (dns != null) {
            // The answer arrives through serviceResolved.
            dns.requestServiceInfo(event.getType(), event.getName());
        }
    }

    /** jmdns callback. */
    @Override
    public void serviceRemoved(ServiceEvent event) {
        onServiceRemoved(event.getInfo());
    }

    /** jmdns callback. */
    @Override
    public void serviceResolved(ServiceEvent event) {
        onServiceResolved(event.getInfo());
    }

    /** Reports a resolved service at its first IPv4 address. */
    void onServiceResolved(ServiceInfo info) {
        Inet4Address[] addresses = info.getInet4Addresses();
        // Services with only IPv6 addresses are skipped.
        if (addresses.length == 0) {
            Logger.debug(TAG, "No IPv4 address for " + info.getName());
            return;
        }
        onServiceResolved(info, addresses[0].getHostAddress());
    }

    /**
     * Reports the device behind a resolved service reached at host, then exchanges services with it
     * when the listener took it.
     *
     * @return the device reported, or null if the service is ours, has no TXT record yet (jmdns
     *         resolves once without it) or there is no listener
     */
    Device onServiceResolved(ServiceInfo info, String host) {
        DeviceEventListener current = listener;
        String uuid = info.getPropertyString(TXT_UUID);
        // This device's own announcement is recognised by its UUID and ignored.
        if (current == null || uuid == null || uuid.equals(DeviceUtils.getLocalDevice(false).getUuid())) {
            return null;
        }
        Device device = new Device();
        device.setUuid(uuid);
        device.setFriendlyName(info.getPropertyString(TXT_NAME));
        // A missing or non-numeric type becomes 0. The version below is left unset when absent.
        device.setDeviceType(parseInt(info.getPropertyString(TXT_TYPE)));
        String version = info.getPropertyString(TXT_VERSION);
        if (version != null) {
            device.setVersion(parseInt(version));
        }
        device.putToRoutes(CHANNEL, new Address(host, info.getPort()));
        // Replaces any earlier record for the same UUID, and is stored before the listener is
        // told.
        devices.put(uuid, device);
        Logger.debug(TAG, "Resolved " + uuid + " at " + host + ":" + info.getPort());

        // Services are exchanged only when the listener accepted the device and is a
        // DiscoveryManager. The exchange runs on the dispatcher, off this thread.
        if (current.onDeviceFound(this, device) && current instanceof DiscoveryManager) {
            final DiscoveryManager manager = (DiscoveryManager) current;
            Dispatcher.execute("DefaultExplorer_exchange",
                    () -> ServiceExchange.exchange(device, manager, CHANNEL, this, manager.getRegistry()));
        }
        return device;
    }

    /**
     * Reports a known device as lost.
     *
     * @return the device lost, or null if it was not known
     */
    Device onServiceRemoved(ServiceInfo info) {
        // A removal carries no TXT record; the instance name is the UUID.
        String uuid = info.getPropertyString(TXT_UUID);
        if (uuid == null) {
            uuid = info.getName();
        }
        // An unknown UUID reports nothing. A known one is removed even when there is no listener
        // to tell.
        Device device = uuid == null ? null : devices.remove(uuid);
        DeviceEventListener current = listener;
        if (device != null && current != null) {
            Logger.debug(TAG, "Lost " + uuid);
            current.onDeviceLost(this, device);
        }
        return device;
    }

    /** Sets the listener without starting mDNS, so the handlers above can run alone. */
    void setListener(DeviceEventListener listener) {
        this.listener = listener;
    }

    /** The devices found and not lost since the last clear, by UUID. */
    Map<String, Device> getDevices() {
        return devices;
    }

    private static int parseInt(String value) {
        try {
            // null or malformed text gives 0: "12a" gives 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** This device's current route on the channel. */
    private static Address getRoute() throws TTransportException {
        // Read fresh on each call, not cached.
        return c.a.a.platform.PlatformManager.peekInstance().getChannel(CHANNEL).getRoute();
    }

    private void bind() throws ExplorerStartException {
        try {
            Address route = getRoute();
            // Bound to the channel's host address, so mDNS uses that interface.
            jmdns = JmDNS.create(InetAddress.getByName(route.getHost()));
            holdMulticastLock(true);
            Logger.info(TAG, "mDNS bound to " + route.getHost());
        } catch (Exception e) {
            // Any failure, the multicast lock excepted, is reported as ExplorerStartException.
            throw new ExplorerStartException("Cannot start mDNS on the " + CHANNEL + " channel", e);
        }
    }

    private void close() {
        // Closing jmdns ends the registration, so none is remembered.
        registered = null;
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException e) {
                Logger.warning(TAG, "Failed to close mDNS", e);
            }
            // Set to null even if close failed, so the next bind creates a new instance.
            jmdns = null;
        }
        holdMulticastLock(false);
    }

    private void register() {
        checkStarted();
        Device local = DeviceUtils.getLocalDevice(false);
        Map<String, String> txt = new HashMap<String, String>();
        // The UUID is also the instance name below, which onServiceRemoved relies on when a
        // removal carries no TXT record.
        txt.put(TXT_UUID, local.getUuid());
        txt.put(TXT_NAME, local.getFriendlyName());
        txt.put(TXT_TYPE, String.valueOf(local.getDeviceType()));
        txt.put(TXT_VERSION, String.valueOf(local.getVersion()));
        try {
            // The port is read at each registration: the router may have moved to another one.
            ServiceInfo info = ServiceInfo.create(SERVICE_TYPE, local.getUuid(), getRoute().getPort(), 0, 0, txt);
            jmdns.registerService(info);
            // Kept only after success; unregister and the port check use it.
            registered = info;
        } catch (IOException | TTransportException e) {
            // Failures surface unchecked, so callers set no flag.
            throw new IllegalStateException("Cannot register the local device", e);
        }
    }

    /** Whether mDNS advertises the port that the channel listens on now. */
    private boolean advertisesCurrentPort() {
        try {
            // No registration, or a route that cannot be read, counts as stale and leads to a new
            // registration.
            return registered != null && registered.getPort() == getRoute().getPort();
        } catch (TTransportException e) {
            return false;
        }
    }

    private void unregister() {
        if (registered != null && jmdns != null) {
            jmdns.unregisterService(registered);
        }
        // Cleared even when jmdns is already gone.
        registered = null;
    }

    private void checkStarted() {
        if (jmdns == null) {
            throw new IllegalStateException("mDNS explorer is not started");
        }
    }

    /** Android drops multicast on Wi-Fi unless a lock is held. */
    private void holdMulticastLock(boolean hold) {
        // Without a context no lock is taken, as when the handlers run alone.
        if (context == null) {
            return;
        }
        try {
            // At most one lock is held at a time.
            if (hold && multicastLock == null) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                multicastLock = wifi.createMulticastLock(TAG);
                // Not reference-counted, so one release frees it however often it was acquired.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            } else if (!hold && multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }
        } catch (RuntimeException e) {
            // mDNS goes on without the lock, for example when the permission to take it is
            // missing.
            Logger.warning(TAG, "Multicast lock unavailable", e);
        }
    }
}
