package app.discovery;

import lib.link.core.data.ServiceRecords;
import net.melroro.Logger;
import net.melroro.NetworkEvent;

import java.util.Map;

/**
 * The service records learnt from service exchanges while discovery runs; each is reported
 * through the passive explorer of its channel.
 */
public class DiscoveryStore {
    private final Map<String, ServiceRecords> records;
    /**
     * Read without a lock by addRecords, which may run on another thread than start and stop.
     */
    private volatile boolean active;

    public DiscoveryStore(StoreFactory factory) {
        this.records = factory.createStore();
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
        // Stopping empties the store, so a restart begins with no records.
        reset();
    }

    public void reset() {
        records.clear();
    }

    /** Records learnt on a network that went away are forgotten. */
    public void onNetworkEvent(NetworkEvent event) {
        if (!event.isConnected()) {
            reset();
        }
    }

    public void addRecords(InternalExplorer explorer, ServiceRecords serviceRecords) {
        // Records that arrive before start, after stop, or without an explorer are dropped and
        // only logged.
        if (!active || explorer == null) {
            Logger.debug("DiscoveryStore", "Records not stored, active=" + active + ", explorer=" + explorer);
            return;
        }
        // A later exchange from the same device replaces its earlier records.
        records.put(serviceRecords.getDevice().getUuid(), serviceRecords);
        explorer.addRecords(serviceRecords);
    }
}
