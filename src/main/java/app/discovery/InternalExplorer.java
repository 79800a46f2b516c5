package app.discovery;

import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.ServiceRecords;
import net.melroro.Logger;
import net.melroro.NetworkEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The passive explorer of a channel: it advertises nothing and searches nothing, and reports the
 * devices learnt from incoming connections and service exchanges on its channel.
 */
public class InternalExplorer implements Provider {
    private final String id;
    private final String channel;
    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
    /**
     * Null means not started. Readers copy it to a local first, so a concurrent stop cannot null
     * it between the check and the use.
     */
    private volatile DeviceEventListener listener;

    private InternalExplorer(String id, String channel) {
        this.id = id;
        this.channel = channel;
    }

    /** The passive explorer of an external channel, or null when the channel has none. */
    public static InternalExplorer forChannel(String channel) {
        // Only "inet" has a passive explorer, with id "tclocal". Any other channel, including
        // null, gives null, and callers must check for it.
        return "inet".equals(channel) ? new InternalExplorer("tclocal", channel) : null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public void start(DeviceEventListener listener, PlatformManager platform, RecordDelta records) {
        // Only the listener is kept; the platform and the records are not used.
        this.listener = listener;
    }

    @Override
    public void stop(boolean isNetwork) {
        // Forgets its devices without reporting them lost, unlike a disconnect seen in
        // onNetworkEvent.
        listener = null;
        devices.clear();
    }

    // A passive explorer is discoverable through the connections it receives, so it has nothing
    // to advertise or search.
    @Override
    public void enableDiscoverable() {
    }

    @Override
    public void disableDiscoverable() {
    }

    @Override
    public void search(boolean foreground) {
    }

    @Override
    public void stopSearch() {
    }

    @Override
    public void reAnnounce(RecordDelta delta, boolean force) {
    }

    /** Devices reached over a channel that went down are reported lost. */
    @Override
    public void onNetworkEvent(NetworkEvent event) {
        DeviceEventListener current = listener;
        // Reacts only to a disconnect that affects this explorer's own channel. Each device is
        // reported lost, then forgotten.
        if (current != null && !event.isConnected() && event.affects(channel)) {
            for (Device device : devices.values()) {
                current.onDeviceLost(this, device);
            }
            devices.clear();
        }
    }

    @Override
    public void clear() {
        devices.clear();
    }

    @Override
    public void setActive(boolean active) {
        // setActive(true) does nothing. The explorer reports again only after start sets a
        // listener.
        if (!active) {
            stop(false);
        }
    }

    /** Reports the device of the records and its services. */
    public void addRecords(ServiceRecords records) {
        DeviceEventListener current = listener;
        if (current == null) {
            Logger.debug("InternalExplorer", id + " is not started; records dropped");
            return;
        }
        Device device = records.getDevice();
        // Stored before it is reported, so a later disconnect reports it lost. A repeat UUID
        // replaces the earlier device.
        devices.put(device.getUuid(), device);
        current.onDeviceFound(this, device);
        for (DiscoveredService service : records.getServices()) {
            // Each service is reported on its own, after the device itself.
            current.onServicesAdded(this, service, device);
        }
    }
}
