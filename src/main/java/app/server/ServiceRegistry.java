/*
 * Runs a fixed list of hosted servers through their lifecycle. Start opens one registrar
 * connection and handles each server in turn: it starts the server, records it in a static map
 * shared by every instance, and exposes it through the object cache (local registries) or a
 * listening transport. It then registers the server's description, and at the end tells every
 * server the ids registered in that pass. Stop first halts the listeners this instance created,
 * then for each server drops it from the map and the cache, deregisters it and destroys it. Both
 * are synchronized on the instance, and the protected connection helpers let subclasses change how
 * the registrar is reached.
 */
package app.server;

import app.discovery.RouterTransport;
import app.platform.services.PlatformCoreManager;
import app.transport.InternalTransport;
import app.transport.ServiceRouter;
import app.transport.TransportManager;
import app.util.ConnectionPool;
import com.app.core.service.DiscoveryContext;
import lib.link.core.data.DiscoveredService;
import net.melroro.ConnectionManager;
import net.melroro.DeviceUtils;
import net.melroro.Dispatcher;
import net.melroro.Logger;
import net.sdk.core.transport.TWpObjectCacheTransport;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Starts a set of servers, registers them with the registrar and serves them on this device.
 * A local registry (the platform's own services) puts each service object in the object cache;
 * any other registry serves its services on the default internal channel.
 */
public class ServiceRegistry {
    /**
     * Static and keyed by service id, so a lookup finds servers started by any registry in the
     * process; a second start with the same id replaces the earlier entry.
     */
    private static final Map<String, BaseServer> running = new ConcurrentHashMap<String, BaseServer>();

    /**
     * Copied from the builder at construction, so later changes to the caller's list affect
     * neither start nor stop.
     */
    private final List<BaseServer> servers;
    /**
     * Zero or less, which is the builder's default, means each server's own timeout is used
     * instead.
     */
    private final int timeoutSeconds;
    private final String name;
    /**
     * Filled by serve and emptied by stop; these listeners keep running on dispatcher threads
     * until stop halts them.
     */
    private final List<RouterTransport> routers = new ArrayList<RouterTransport>();
    private final List<TServer> plainServers = new ArrayList<TServer>();
    /**
     * Created by the first routed service and passed to every RouterTransport of this registry;
     * its threads are capped at 20, and extra tasks are refused because no handler is given.
     */
    private ConnectionPool pool;

    public static class Builder {
        private final List<BaseServer> servers;
        private int timeoutSeconds;
        private String name = "ServiceRegistry";

        public Builder(List<BaseServer> servers) {
            this.servers = servers;
        }

        public void setTimeout(int seconds) {
            this.timeoutSeconds = seconds;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public ServiceRegistry(Builder builder) {
        this.servers = new ArrayList<BaseServer>(builder.servers);
        this.timeoutSeconds = builder.timeoutSeconds;
        this.name = builder.name;
    }

    /** The started server of a service id, or null. */
    public static BaseServer getRunningServer(String sid) {
        // Null is answered directly because a ConcurrentHashMap throws on a null key.
        return sid == null ? null : running.get(sid);
    }

    /**
     * Every server needs a description with an sid. A TException partway through leaves the
     * earlier servers started, mapped and registered, and the finally block still closes the
     * registrar connection.
     */
    public synchronized void start() throws TException {
        Logger.info("ServiceRegistry", name + ": starting " + servers.size() + " servers");
        ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager = createConnectionManager();
        try {
            DiscoveryContext.Iface context = getDiscoveryContext(manager);
            List<String> sids = new ArrayList<String>();
            for (BaseServer server : servers) {
                DiscoveredService description = server.getDescription();
                // Each server is started and exposed before registerService, so once the registrar
                // holds the description, the cached object or listener already exists.
                server.start();
                running.put(description.getSid(), server);
                if (isLocal()) {
                    TWpObjectCacheTransport.putCachedObject(description.getSid(), server.asBinder());
                } else {
                    serve(server);
                }
                context.registerService(description);
                sids.add(description.getSid());
            }
            // Runs only after all registrations, so with three servers each one receives all three
            // ids.
            for (BaseServer server : servers) {
                server.onServicesChanged(context, sids);
            }
        } finally {
            releaseConnectionManager(manager);
        }
    }

    public synchronized void stop() {
        for (RouterTransport router : routers) {
            router.stop();
        }
        routers.clear();
        for (TServer plainServer : plainServers) {
            plainServer.stop();
        }
        plainServers.clear();
        // Starts as null so that the finally block can still run when createConnectionManager
        // throws; releaseConnectionManager skips null.
        ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager = null;
        try {
            manager = createConnectionManager();
            DiscoveryContext.Iface context = getDiscoveryContext(manager);
            // A TException from deregisterService ends the loop and is only logged. Later servers
            // then stay in the map and are not destroyed.
            for (BaseServer server : servers) {
                String sid = server.getDescription().getSid();
                running.remove(sid);
                TWpObjectCacheTransport.removeCachedObject(sid);
                context.deregisterService(sid);
                server.onDestroy();
            }
        } catch (TException e) {
            Logger.warning("ServiceRegistry", name + ": failed deregistering services", e);
        } finally {
            releaseConnectionManager(manager);
        }
    }

    // Listens for the service on the default internal channel.
    private void serve(BaseServer server) throws TException {
        TransportManager tm = TransportManager.getInstance();
        InternalTransport factory = tm.getInternalFactory(PlatformCoreManager.peekInstance().getVersion());
        // For example, 5 seconds becomes 5000 ms; with 0 the server's getTimeoutMillis is used,
        // which is 30000 unless the server overrides it.
        int timeout = timeoutSeconds > 0 ? (int) TimeUnit.SECONDS.toMillis(timeoutSeconds) : server.getTimeoutMillis();
        TServerTransport transport = tm.createTransport(server.getDescription(), factory, timeout);
        if (!(transport instanceof ServiceRouter)) {
            servePlain(server, transport);
            return;
        }
        ServiceRouter router = (ServiceRouter) transport;
        // Reached only from the synchronized start, so the lazy creation runs under the instance
        // lock.
        if (pool == null) {
            pool = new ConnectionPool(name);
            pool.init(20, null, true);
        }
        final RouterTransport routerTransport = new RouterTransport(router,
                PlatformCoreManager.peekInstance().getRegistrar(), false, pool, factory.getChannelId());
        routerTransport.start();
        routers.add(routerTransport);
        // serve blocks, so it runs on a dispatcher thread and start can return; a TException there
        // is only logged.
        Dispatcher.execute(name + "_serve", () -> {
            try {
                routerTransport.serve();
            } catch (TException e) {
                Logger.warning("ServiceRegistry", name + ": serving stopped", e);
            }
        });
    }

    // A transport that carries no connection headers (a bridge's) runs the server's processor as is.
    private void servePlain(final BaseServer server, TServerTransport transport) throws TException {
        transport.listen();
        final TServer plainServer = new TThreadPoolServer(new TThreadPoolServer.Args(transport)
                .processorFactory(new TProcessorFactory(null) {
                    @Override
                    public TProcessor getProcessor(TTransport connection) {
                        return server.createProcessor();
                    }
                }));
        plainServers.add(plainServer);
        // serve blocks until stop calls plainServer.stop, so it runs on a dispatcher thread.
        Dispatcher.execute(name + "_serve", plainServer::serve);
    }

    protected ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> createConnectionManager()
            throws TException {
        return DeviceUtils.getRegistryConnection();
    }

    protected DiscoveryContext.Iface getDiscoveryContext(ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager)
            throws TException {
        return manager.getClient();
    }

    protected void releaseConnectionManager(ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager) {
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * Subclasses that return true make start put service objects in the cache instead of
     * listening; stop removes cached objects either way.
     */
    protected boolean isLocal() {
        return false;
    }
}
