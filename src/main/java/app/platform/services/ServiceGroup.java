/*
 * Wraps a map of services keyed by sid in a SystemServiceGroup registry named "SystemServices".
 * The registry is built once in the constructor with the given registration timeout and discovery
 * context. start and stop go to that registry, and lookups go to the map.
 */
package app.platform.services;

import com.app.core.service.DiscoveryContext;
import app.server.BaseServer;
import app.server.ServiceRegistry;
import org.apache.thrift.TException;

import java.util.ArrayList;
import java.util.Map;

public class ServiceGroup
{
    private ServiceRegistry container;
    private Map<String, AbstractCacheService> services;

    public ServiceGroup(Map<String, AbstractCacheService> services, int registrationTimeoutSeconds,
            DiscoveryContext.Iface context)
    {
        // The map is kept by reference; initialize reads it once.
        this.services = services;
        initialize(registrationTimeoutSeconds, context);
    }

    public void start() throws TException
    {
        container.start();
    }

    protected void initialize(int registrationTimeoutSeconds, DiscoveryContext.Iface context)
    {
        // The registry gets a copy of the values taken here, so entries added to the map later are
        // not registered, though hasService and getService still find them.
        ArrayList<BaseServer> l = new ArrayList<>(services.values());
        ServiceRegistry.Builder builder = new ServiceRegistry.Builder(l);
        builder.setTimeout(registrationTimeoutSeconds);
        builder.setName("SystemServices");
        // The context passed in is the one the registry later returns from getDiscoveryContext.
        container = new SystemServiceGroup(builder, context);
    }

    public boolean hasService(String identifier)
    {
        // Answers from the map alone, with no check on the registry's state.
        return services.containsKey(identifier);
    }

    public AbstractCacheService getService(String identifier)
    {
        return services.get(identifier);
    }

    public void stop()
    {
        container.stop();

    }

}
