/*
 * Supplies the pieces a service manager needs to stand up a GenericPlatform: discovery providers,
 * external and internal transport maps, and the platform itself. configure must run first, since
 * it stores the settings and context that getPlatform, getProviders and getChannels read, and it
 * loads plugins from that context. Each getter builds a new map or platform on every call, seeding
 * built-in entries before the inherited add methods contribute the rest.
 */
package c.a.a.platform;

import android.content.Context;

import lib.link.core.android.network.transport.AndroidNetworkTransport;
import plugin.registry.TransportRegistry;
import lib.link.core.host.impl.explorer.DefaultExplorer;
import app.platform.services.PlatformCoreManager;
import app.platform.services.ServiceManagerConfig;
import app.discovery.Provider;
import app.discovery.InternalExplorer;
import app.transport.ExternalTransport;
import app.transport.InternalTransport;
import lib.link.core.transport.MemoryTransport;
import lib.link.core.transport.external.DefaultExternalTransport;
import lib.link.core.transport.internal.DefaultInternalTransport;
import net.melroro.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper for managing the lifecycle of a platform.
 */
public abstract class BasePlatformHost extends TransportRegistry implements ServiceManagerConfig<GenericPlatform> {

    private PlatformContext settings;
    
    protected Context context;

    @Override
    public Map<String, Provider> getProviders() {
        HashMap<String, Provider> map = new HashMap<>();
        // Uses the context stored by configure, so this must not be called before configure.
        addService(map, new DefaultExplorer(this.context));

        for (ExternalTransport externalTransport : PlatformManager.peekInstance().getChannels()) {
            // Channels with no matching explorer yield null and are skipped.
            InternalExplorer discoveryService = InternalExplorer.forChannel(externalTransport.getChannelId());
            if (discoveryService != null) {
                addService(map, discoveryService);
            }
        }
        return map;
    }

    @Override
    public Map<String, ExternalTransport> getChannels(GenericPlatform platform) {
        ConcurrentHashMap<String, ExternalTransport> map = new ConcurrentHashMap<>();
        // The network transport receives the platform's retry policy, which sets a three-hour
        // interval.
        addExternalTransport(map, new AndroidNetworkTransport(this.context, platform.createRetryPolicy()));
        addExternalTransport(map, new DefaultExternalTransport());
        addExternalTransports(map);
        return map;
    }

    protected void configure(PlatformContext settings) {
        this.settings = settings;
        this.context = this.settings.context;
        loadPlugins(this.context);
    }

    protected void addService(Map<String, Provider> map, Provider service) {
        // Keys by the provider's own id, so a later provider with a duplicate id overwrites the
        // earlier one.
        map.put(service.getId(), service);
    }

    @Override
    public GenericPlatform getPlatform() {
        // Each call yields a separate, newly initialized platform; nothing is cached here, so
        // callers must keep the instance they start.
        GenericPlatform platform = new GenericPlatform();
        platform.initialize(settings);
        return platform;
    }

    @Override
    public Map<String, InternalTransport> getInternalChannels(GenericPlatform platform) {
        // Internal transports also go into a concurrent map, with the memory transport added
        // first.
        ConcurrentHashMap<String, InternalTransport> map = new ConcurrentHashMap<>();
        addInternalTransport(map, new MemoryTransport());
        Logger.info("PlatformOptionsImpl", "Added memory channel as internal channel");
        addInternalTransport(map, new DefaultInternalTransport());
        addInternalTransports(map);
        return map;
    }


    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    @Override
    public void shutdown() {
        initializePlugins();
    }

    @Override
    public String getPlatformName() {
        return "memory";
    }

    @Override
    public String getAppKey() {
        return "AOSP";
    }

    @Override
    public PlatformManager createRegistry() {
        return new PlatformCoreManager();
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
