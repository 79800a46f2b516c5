package app.discovery;

import net.melroro.ExplorerStartException;
import net.melroro.NetworkEvent;

/**
 * An explorer: finds devices on one channel and makes this device discoverable there.
 */
public interface Provider {
    String getId();

    /** The external channel the explorer works on. */
    String getChannel();

    /**
     * The explorer reports devices and services to the listener. It throws ExplorerStartException
     * when it cannot start.
     */
    void start(DeviceEventListener listener, PlatformManager platform, RecordDelta records) throws ExplorerStartException;

    void stop(boolean isNetwork);

    void enableDiscoverable();

    void disableDiscoverable();

    void search(boolean foreground);

    void stopSearch();

    /**
     * An empty delta with force=true asks for the current records as a whole.
     */
    void reAnnounce(RecordDelta delta, boolean force);

    void onNetworkEvent(NetworkEvent event);

    /** Forgets the devices found so far. */
    void clear();

    void setActive(boolean active);
}
