/*
 * Base class for services hosted inside the platform and reached over the "cache" channel. The
 * constructor fills discoveredService from the subclass's createCache. Transports on that channel
 * are allowed outright. Discovery changes refresh that description through the platform registrar.
 */
package app.platform.services;

import lib.link.core.data.DiscoveredService;
import com.app.core.service.DiscoveryContext;
import app.discovery.Registrar;
import app.server.AccessPolicy;
import app.server.BaseServer;
import app.transport.InternalTransport;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class AbstractCacheService extends BaseServer
{
    /**
     * 10 seconds, that is 10000 ms, returned by getTimeoutMillis.
     */
    private final static int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);

    protected AbstractCacheService()
    {
        super(null);
        // createCache is a subclass method called from this constructor, so it runs before the
        // subclass's own field initializers and must not rely on them.
        discoveredService = createCache();
    }

    @Override
    public AccessPolicy.Decision getAccessDecision(InternalTransport transport)
    {
        // "cache" is the same name PlatformCoreManager.getChannelFactory substitutes for services
        // it holds, so those routes get ALLOW and any other channel falls back to DEFAULT.
        if ( transport.getChannelId()
                .equals("cache") )
        {
            return AccessPolicy.Decision.ALLOW;
        }
        return AccessPolicy.Decision.DEFAULT;
    }
    
    @Override
    public int getTimeoutMillis()
    {
        return TIMEOUT_MILLIS;
    }
    
    @Override
    public void onServicesChanged(DiscoveryContext.Iface c, List<String> sinceChangeSet)
    {
        // Needs the manager singleton and its system services loaded, or getRegistrar yields null.
        Registrar registrar = PlatformCoreManager.getInstance()
                .getRegistrar();
        registrar.refreshServices(discoveredService, sinceChangeSet);
    }

    public abstract DiscoveredService createCache();
}
