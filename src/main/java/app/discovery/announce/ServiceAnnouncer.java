package app.discovery.announce;

import app.discovery.DiscoveryManager;
import app.discovery.Provider;
import app.discovery.RecordDelta;
import app.discovery.exchange.ServiceExchange;
import lib.link.core.data.Device;
import net.melroro.Dispatcher;
import net.melroro.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Announces this device's records again: to the explorers of a channel, or straight to devices by
 * a service exchange. Announcements run in order on one thread between start and stop.
 */
public class ServiceAnnouncer {
    private final DiscoveryManager manager;
    /**
     * Null while stopped. It is used only under this object's lock.
     */
    private ExecutorService executor;

    public ServiceAnnouncer(DiscoveryManager manager) {
        this.manager = manager;
    }

    public synchronized void start() {
        if (executor == null) {
            // Repeated starts keep the same executor, so announcements stay in order.
            executor = Dispatcher.newExecutor("ServiceAnnouncer");
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            // Interrupts the running announcement and drops those still queued.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Announcements made while stopped are dropped, not kept for a later start.
     */
    private synchronized void submit(Runnable task) {
        if (executor == null) {
            Logger.debug("ServiceAnnouncer", "Not started; announcement dropped");
            return;
        }
        executor.execute(task);
    }

    /** Every explorer on the channel re-announces the current records. */
    public void announce(final String channel) {
        // The explorers are looked up when the task runs, not when announce is called.
        submit(() -> {
            for (Provider explorer : manager.getExplorersByChannel(channel)) {
                explorer.reAnnounce(new RecordDelta(), true);
            }
        });
    }

    /** Sends this device's records to each device over its first route. */
    public void announce(final List<Device> devices) {
        // The list is read later on the announcer thread, so it must not change after the call.
        submit(() -> {
            for (Device device : devices) {
                if (device.getRoutesSize() == 0) {
                    continue;
                }
                // Which route is first depends on the iteration order of the routes map.
                String channel = device.getRoutes().keySet().iterator().next();
                // Only the first explorer on that channel exchanges; a device whose channel has no
                // explorer is skipped.
                for (Provider explorer : manager.getExplorersByChannel(channel)) {
                    ServiceExchange.exchange(device, manager, channel, explorer, manager.getRegistry());
                    break;
                }
            }
        });
    }
}
