/*
 * Runs the service side of the platform. initPlatform sizes the external thread pool, loads the
 * system services and the groups built by factories, collects explorers, and builds a secure and a
 * plain router transport for each external channel. start then starts the groups and hands each
 * router to the pool, where startRouter serves it and, when serving fails, rebuilds its server
 * transport and tries again. stop clears the started flag, then stops the routers, discovery, the
 * superclass and the groups. The registrar is looked up in systemServices on each call, so it is
 * null until initPlatform has loaded them.
 */
package app.platform.services;

import c.a.a.platform.Platform;
import c.a.a.platform.PlatformHost;
import c.a.a.platform.PlatformManager;
import lib.link.core.data.DiscoveredService;
import app.discovery.DeviceManagerService;
import app.discovery.Provider;
import app.discovery.ProviderSource;
import app.discovery.Registrar;
import app.discovery.RouterTransport;
import app.server.BaseServer;
import app.transport.ExternalTransport;
import app.transport.InternalTransport;
import app.transport.SecureTransportModule;
import app.transport.ServiceRouter;
import app.util.ConnectionPool;
import net.melroro.DeviceUtils;
import net.melroro.Logger;
import net.melroro.NetworkEvent;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PlatformCoreManager extends PlatformManager
{
    /**
     * Holds the registrar, its discovery service, the device manager and the configured services;
     * set by loadSystemServices and needed by start, stop, isCachedService and getRegistrar.
     */
    private ServiceGroup systemServices;
    /**
     * Created and sized in initPlatform; runs each router's serve loop and is also handed to every
     * RouterTransport.
     */
    private ConnectionPool externalPool;
    /**
     * The host passed to initPlatform, cast to this config type; null until then.
     */
    private ServiceManagerConfig<?> config;

    /**
     * Groups built by the ServiceGroupFactory entries in storage; started and stopped together
     * with systemServices.
     */
    private List<ServiceGroup> serviceGroups = new LinkedList<>();

    /*
     * Map of the explorers by id.
     */
    private Map<String, Provider> explorers;
    /**
     * Read through the synchronized isStarted from pool threads, so a startRouter loop ends once
     * stop has cleared it.
     */
    private volatile boolean started;
    /**
     * Up to two router transports per channel, one secure and one plain. startRouters builds them,
     * start serves them and stop stops them.
     */
    private ArrayList<RouterTransport> transports;

    /**
     * Creates the server transport (with retries) and wraps it first in a ServiceRouter, then in a
     * RouterTransport that shares the registrar and the external pool. Returns null after logging
     * when no server transport could be made or when an exception occurs.
     */
    private RouterTransport createRouterTransport(ExternalTransport transport, boolean secure)
    {
        String channelName = transport.getChannelId();
        RouterTransport serviceRouter = null;
        try
        {
            TServerTransport serverTransport = createTransport(transport, secure);

            // Registrar handed to the router transport
            Registrar registrar = getRegistrar();
            // In initPlatform, loadSystemServices runs before startRouters, so the registrar
            // fetched above is already present when routers are built there.
            if ( serverTransport != null )
            {
                // Launch service router on given server transport and optionally allow for secure
                // connections
                ServiceRouter router = createServiceRouter(serverTransport, channelName, secure);
                // Wrap the router in a router transport
                serviceRouter = new RouterTransport(router, registrar, secure, externalPool, channelName);

                Logger.info("PlatformCoreManager",
                        "Loaded Service router for external transport=" + channelName + ", secure=" + secure);
                return serviceRouter;
            }
            Logger.error("PlatformCoreManager", "Failed to create ServerTransport");
        }
        catch ( Exception e )
        {
            // Non-null only when the exception came after the RouterTransport was built. It is
            // stopped, and the method falls through to the failure log and the null return.
            if ( serviceRouter != null )
            {
                serviceRouter.stop();
            }
        }
        Logger.error("PlatformCoreManager",
                "Failed to start service router for " + channelName + ", secure=" + secure);
        return null;
    }

    private ServiceRouter createServiceRouter(TServerTransport serverTransport, String channelName,
            boolean secure)
    {
        // Secure routers come from the SecureTransportModule wrapping the server transport, so
        // that module must be loaded. startRouters checks for it before asking for a secure
        // router, and recreateServerTransport reuses the flag of a router built that way.
        if ( secure )
        {
            return this.getModule(SecureTransportModule.class)
                    .wrapServerTransport(serverTransport, null, channelName, false, false);
        }
        else
        {
            return new ServiceRouter(serverTransport, channelName);
        }
    }

    /**
     * Asks each ServiceGroupFactory in storage for a group bound to the registrar and skips null
     * results. Because the try surrounds the whole loop, one failing factory ends it: groups added
     * before the failure stay, and later factories are not asked.
     */
    @SuppressWarnings("rawtypes")
    private void loadFactoryServices(Registrar registrar)
    {
        Logger.info("PlatformCoreManager", "Loading factory system services:");
        // A raw list; each entry is cast to ServiceGroupFactory, so a wrong entry type throws
        // ClassCastException, which the catch below logs.
        List features = config.getStorage().getAll(ServiceGroupFactory.class);

        if ( features != null )
        {

            try
            {
                for ( Object featureObject : features )
                {
                    ServiceGroupFactory factory = (ServiceGroupFactory) featureObject;
                    ServiceGroup group = factory.createGroup(registrar);
                    if ( group != null )
                    {
                        serviceGroups.add(group);
                    }
                }
            }
            catch ( Exception e )
            {
                Logger.warning("PlatformCoreManager", "Failed to load factory services", e);
            }
        }
    }

    /**
     * Recreate server transport of the router transport.
     */
    private boolean recreateServerTransport(RouterTransport routerTransport)
    {
        // Returns true only when the router still has a valid server transport, its channel is
        // still registered and a new server transport could be made. In that case the new router
        // is swapped in, the external transport is started again and the registrar refreshes its
        // registration. Every other branch, and any TException, logs and returns false.
        try
        {
            if ( routerTransport.hasValidServerTransport() )
            {
                String channelName = routerTransport.getChannelName();
                // The router keeps only the channel name, so the external transport is looked up
                // again in the superclass's channels map.
                ExternalTransport transport = channels.get(channelName);
                if ( transport != null )
                {
                    boolean secure = routerTransport.isSecure();
                    TServerTransport serverTransport = createTransport(transport, secure);
                    if ( serverTransport != null )
                    {
                        ServiceRouter router = createServiceRouter(serverTransport, channelName, secure);
                        routerTransport.setRouter(router);
                        transport.start();
                        Registrar registrar = getRegistrar();
                        registrar.refreshRegistration(false);
                        return true;
                    }
                    // If the server transport is still null after retries, just log failure result &
                    // return
                    Logger.error("PlatformCoreManager",
                            "Fail to get a delegate server transport after retries. ");
                    return false;
                }
                else
                {
                    // No external transport is registered for this channel
                    Logger.error("PlatformCoreManager", "Invalid external communication channel factory");
                }
            }
            else
            {
                Logger.error("PlatformCoreManager",
                        "The server transport is not a valid TWhisperLinkServerTransport");
            }
        }
        catch ( TException e )
        {
            Logger.error("PlatformCoreManager", "Could not re-create server transport:" + e.getMessage());
        }
        return false;
    }

    /**
     * Makes at most three attempts. An attempt that throws is logged with its count, and a null
     * result also leads to another try. retries is raised in finally, so it goes up even when an
     * attempt throws. Example: attempt 0 throws (retries becomes 1), attempt 1 returns null (2),
     * attempt 2 succeeds (3); the loop ends and returns that transport. If all three attempts
     * fail, the result is null.
     */
    private TServerTransport createTransport(ExternalTransport transport, boolean secure)
    {
        // Try up to 3 times to create the server transport
        int retries = 0;
        TServerTransport serverTransport = null;
        try
        {
            while ( (serverTransport == null) && (retries < 3) )
            {
                try
                {
                    if ( secure )
                    {
                        serverTransport = transport.getSecureServerTransport();
                        Logger.info("PlatformCoreManager", "Created secure transport:" + serverTransport);
                        if ( serverTransport instanceof TServerSocket )
                        {
                            Logger.debug("PlatformCoreManager",
                                    "  A ServerSocket with non-null content?" + (((TServerSocket) serverTransport).getServerSocket() != null));
                        }
                    }
                    else
                    {
                        serverTransport = transport.getServerTransport();
                    }
                }
                catch ( Exception e )
                {
                    Logger.warning("PlatformCoreManager",
                            "Exception when creating server transport for channel :" + transport.getChannelId()
                                    + ": is secure? :" + secure + ", retries=" + retries,
                            e);
                }
                finally
                {
                    retries++;
                }
            }
        }
        catch ( Throwable e )
        {
            throw e;
        }
        return serverTransport;
    }

    private void startRouter(final RouterTransport routerTransport)
    {
        // Serving runs as a task on the external pool, so start does not wait on any router.
        externalPool.execute("startRouter", new Runnable()
        {
            /**
             * Attempt to serve the router transport up to 4 times, recreating its server transport
             * before each retry. If it still could not be served, just give up.
             */
            @Override
            public void run()
            {
                // Pass 0 serves the existing server transport. Passes 1 to 3 first rebuild it, and
                // a failed rebuild moves straight to the next pass. For example, if the rebuilds
                // in passes 1 and 2 fail and the one in pass 3 succeeds, pass 3 still serves once,
                // and after that the task ends whatever the outcome.
                for ( int i = 0; i < 4; i++ )
                {
                    // Checked at the top of each pass, so after a platform stop no further
                    // transports are rebuilt or served.
                    if ( !isStarted() )
                    {
                        // If the platform is stopped we need to stop any future attempts.
                        Logger.info("PlatformCoreManager",
                                "Platform is not started, no need to serve thread pool router anymore");
                        return;
                    }

                    // If first time, just serve thread pool router
                    // Otherwise, try to re-create a server transport for the
                    // thread pool router & try to start again.
                    if ( i != 0 )
                    {
                        boolean ret = recreateServerTransport(routerTransport);
                        // Log result of attempt to re-create server transport
                        Logger.info("PlatformCoreManager",
                                "Result of re-initializing router :" + ret + ", on channel :"
                                        + routerTransport.getChannelName() + ", isSecure :" + routerTransport.isSecure());
                        if ( !ret )
                        {
                            Logger.info("PlatformCoreManager",
                                    "Fail to recreate thread pool router, try again");
                            // A failed rebuild uses up one of the four passes without serving.
                            continue;
                        }
                    }
                    try
                    {
                        routerTransport.start();
                        // Log the actual fact of starting the router.
                        Logger.info("PlatformCoreManager",
                                "Started router on channel :" + routerTransport.getChannelName()
                                        + ", isSecure :" + routerTransport.isSecure() + ". Attempting to serve");
                        routerTransport.serve();
                    }
                    catch ( TTransportException e )
                    {
                        Logger.warning("PlatformCoreManager",
                                "Thread pool serve failed, retry=" + i + ", channel="
                                        + routerTransport.getChannelName() + ", isSecure=" + routerTransport.isSecure(),
                                e);
                    }
                    // Reached when serve returns or throws. A stopped router ends the task;
                    // otherwise the router is stopped before the next pass rebuilds its transport.
                    if ( routerTransport.isStopped() )
                    {
                        Logger.info("PlatformCoreManager",
                                "Thread pool is stopped normally, don't need to retry anymore");
                        return;
                    }
                    else
                    {
                        routerTransport.stop();
                    }
                }
            }
        });
    }

    /**
     * Both accessors return the static PlatformManager.instance cast to this class; the cast
     * throws ClassCastException if a different PlatformManager subtype is installed.
     */
    public static synchronized PlatformCoreManager getInstance()
    {
        return peekInstance();
    }
    
    public static synchronized PlatformCoreManager peekInstance()
    {
        
        return ((PlatformCoreManager) PlatformManager.instance);
    }

    /**
     * Synchronized on the same monitor as start and stop, so a router thread reads the flag as
     * those methods left it.
     */
    private synchronized boolean isStarted()
    {
        return started;
    }

    /**
     * Adds each provider of each ProviderSource in storage, keyed by its id, to the map that
     * initPlatform took from config.getProviders. A later provider with an id already present
     * replaces the earlier one. explorers must be assigned before this runs.
     */
    @SuppressWarnings("rawtypes")
    private void loadExplorers()
    {
        List features = config.getStorage().getAll(ProviderSource.class);
        if ( features != null )
        {

            for ( Object featureObject : features )
            {
                ProviderSource source = (ProviderSource) featureObject;
                Provider[] providers = source.getProviders();
                if ( providers != null )
                {
                    for ( Provider provider : providers )
                    {
                        explorers.put(provider.getId(), provider);
                    }
                }
            }
        }
    }

    /**
     * For each channel, a secure router is tried when the SecureTransportModule is present, and a
     * plain router is tried every time. A channel that gets neither is stopped. Routers are only
     * built here; start serves them later.
     */
    private void startRouters()
    {
        Logger.info("PlatformCoreManager", "loading routers");
        // Two slots per channel, for the secure and the plain router.
        transports = new ArrayList<RouterTransport>(channels.size() * 2);
        boolean hasSecureModule = hasModule(SecureTransportModule.class);

        RouterTransport serviceRouter = null;
        RouterTransport secureServiceRouter;
        for ( ExternalTransport transport : channels.values() )
        {
            serviceRouter = null;
            secureServiceRouter = null;

            if ( hasSecureModule )
            {
                // Launch a service router for secure connections
                secureServiceRouter = createRouterTransport(transport, true);
                if ( secureServiceRouter != null )
                {
                    transports.add(secureServiceRouter);
                }
            }

            serviceRouter = createRouterTransport(transport, false);
            if ( serviceRouter != null )
            {
                transports.add(serviceRouter);
            }
            if ( serviceRouter == null && secureServiceRouter == null && transport != null )
            {
                // No router could be created for this channel.
                transport.stop();
            }
        }
    }

    /**
     * Keys each system service by its sid. The configured services are added last, so a config
     * entry using the sid of the registrar, the discovery service or the device manager replaces
     * that entry. The group uses a registration timeout of 30 seconds. systemServices is assigned
     * before loadFactoryServices runs, so getRegistrar works from then on.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void loadSystemServices()
    {
        Logger.info("PlatformCoreManager", "Loading system services:");
        // Map of all system service.
        Map system = new HashMap<>();

        // Load the Registrar
        Registrar registrar = new Registrar();
        system.put(registrar.getDescription()
                .getSid(), registrar);
        Logger.info("PlatformCoreManager", "Registrar loaded.");

        // Service discovery, provided by the registrar
        BaseServer explorer = registrar.getDiscoveryService();
        system.put(explorer.getDescription()
                .getSid(), explorer);
        Logger.info("PlatformCoreManager", "ServiceDiscovery loaded.");

        // Add Device Manager
        BaseServer deviceManagerService = new DeviceManagerService(registrar.getDeviceManager());
        // Reads the public sid field where the lines above call getSid; both give the key in the
        // same map.
        system.put(deviceManagerService.getDescription().sid, deviceManagerService);
        Logger.info("PlatformCoreManager", "DeviceManagerService loaded");
        
        // Add services from the config
        system.putAll(config.getServices());

        // Service Group for all the system services.
        systemServices = new ServiceGroup(system, 30, registrar);

        // Load services from the registered service group factories
        loadFactoryServices(registrar);
    }

    private void startAllRouters()
    {
        for ( RouterTransport serviceRouter : transports )
        {
            // startRouter only queues a task on the pool, so this loop returns without waiting for
            // any router to serve.
            startRouter(serviceRouter);
        }
    }

    private void stopRouters()
    {
        for ( RouterTransport serviceRouter : transports )
        {
            // Stop the operating thread pool serve so that the underlying
            // server socket gets closed.
            serviceRouter.stop();
        }
    }

    /**
     * Services held in systemServices or in any factory group are routed through the "cache"
     * channel, which AbstractCacheService allows. A null service or one not held here keeps the
     * requested channel. Needs systemServices to be loaded.
     */
    @Override
    public InternalTransport getChannelFactory(DiscoveredService service, String channelName)
    {
        channelName = (service != null && this.isCachedService(service.sid)) ? "cache" : channelName;
        return super.getChannelFactory(service, channelName);
    }

    @Override
    protected void initConsumer()
    {
        // Nothing to initialize here.
    }
    
    /**
     * The order matters. The config and the pool are set first, and the system services, and with
     * them the registrar, are loaded before startRouters hands the registrar and the pool to each
     * RouterTransport. explorers is assigned before loadExplorers adds to it.
     */
    @Override
    public synchronized <T extends Platform<?>> void initPlatform(PlatformHost<T> hoster)
    {
        this.config = (ServiceManagerConfig<?>) hoster;
        externalPool = new ConnectionPool("ExternalConnectionPool");
        // A single specific app key gets a 300-thread pool; every other key gets 100 threads.
        if ("7763bbf211541885529dc077eeccfb605496fe89c1cc864c67af640e2122db1c".equals(config.getAppKey()))
        {
            Logger.info("PlatformCoreManager", "Creating externalConnectionPool with 300 threads.");
            externalPool.init(300, null, true);
        }
        else
        {
            externalPool.init(100, null, true);
        }
        super.initPlatform(hoster);
        
        loadSystemServices();
        explorers = config.getProviders();
        loadExplorers();
        startRouters();

    }

    @Override
    public void onNetworkEvent(NetworkEvent nce)
    {
        // The superclass handles the event first; the registrar gets it only once the system
        // services are loaded.
        super.onNetworkEvent(nce);
        Registrar registrar = getRegistrar();
        if ( registrar != null )
        {
            registrar.onNetworkEvent(nce);
        }
        else
        {
            Logger.warning("PlatformCoreManager", "Explorer onNetworkEvent change ignored since registrar is null");
        }
    }

    public Provider getExplorer(String explorerId)
    {
        // Null when no explorer has that id.
        return explorers.get(explorerId);
    }

    public boolean isCachedService(String sid)
    {
        // True when the sid belongs to the system group or to any factory group. The system group
        // is checked first, so it must be loaded before this is called.
        if ( systemServices.hasService(sid) )
        {
            return true;
        }
        for ( ServiceGroup group : serviceGroups )
        {
            if ( group.hasService(sid) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getVersion()
    {
        // Reports the platform name from the config as the version.
        return config.getPlatformName();
    }

    public void removeExplorer(String explorerId)
    {
        // Removes the explorer from the map and also marks it inactive.
        Provider explorer = explorers.remove(explorerId);
        explorer.setActive(false);
    }

    @Override
    public synchronized void start() throws TException
    {
        // The flag is set before anything is started, under the monitor, so a second call returns
        // at once.
        if ( started )
        {
            Logger.info("PlatformCoreManager", "Start request ignored; already started.");
            return;
        }
        started = true;

        super.start();

        Logger.info("PlatformCoreManager", "Starting system servers...");

        // Factory groups start before the system group, and routers are started last, after every
        // service group has started.
        if ( serviceGroups != null )
        {
            for ( ServiceGroup group : serviceGroups )
            {
                group.start();
            }
        }
        systemServices.start();

        Logger.debug("PlatformCoreManager", "Start listening on external connections");
        // Start a router for every external channel
        startAllRouters();

        Logger.info("PlatformCoreManager", "Started.");
    }

    @Override
    public synchronized void stop()
    {
        // Cleared first so that running startRouter tasks exit instead of rebuilding transports.
        // Routers are stopped before discovery and the services so that no new external
        // connections arrive while they shut down.
        started = false;
        // Stop the routers first of all to prevent further incoming connections to all servers
        Logger.debug("PlatformCoreManager", "Stopping routers.");
        stopRouters();
        Logger.debug("PlatformCoreManager", "Stopping discovery.");
        Registrar registrar = getRegistrar();
        if ( registrar != null )
        {
            registrar.stopDiscovery();
        }
        super.stop();
        Logger.debug("PlatformCoreManager", "Stopping system servers.");
        if ( serviceGroups != null )
        {
            for ( ServiceGroup group : serviceGroups )
            {
                group.stop();
            }
        }
        systemServices.stop();
        Logger.debug("PlatformCoreManager", "Stopped.");
    }

    /** The store of the local services: the registrar. */
    public Registrar getServiceStore()
    {
        return getRegistrar();
    }

    public Collection<Provider> getExplorers()
    {
        return explorers.values();
    }

    /**
     * Finds the registrar by its sid in systemServices and casts it; null before
     * loadSystemServices. Synchronized on the same monitor as start and stop.
     */
    public synchronized Registrar getRegistrar()
    {
        if ( systemServices != null )
        {
            return (Registrar) systemServices.getService(DeviceUtils.getRegistrarDescription().sid);
        }
        return (null);
    }
}
