package app.platform.services;

import app.data.ConnectionInfo;
import app.data.DiscoveryContext;
import app.server.ServiceRegistry;
import net.melroro.ConnectionManager;

/**
 * Registry for local system services that always reports the discovery context it was built with.
 */
public class SystemServiceGroup extends ServiceRegistry
{

    private DiscoveryContext context;
    
    public SystemServiceGroup(Builder builder, DiscoveryContext context)
    {
        super(builder);
        this.context = context;
    }
    
    @Override
    protected void releaseConnectionManager(ConnectionManager<DiscoveryContext, ConnectionInfo> manager)
    {
        
    }
    @Override
    protected DiscoveryContext getDiscoveryContext(ConnectionManager<DiscoveryContext, ConnectionInfo> manager)
    {
        return context;
    }
    
    @Override
    protected ConnectionManager<DiscoveryContext, ConnectionInfo> createConnectionManager()
    {
        // No connection manager is created for these local services.
        return null;
    }
    @Override
    protected boolean isLocal()
    {
       return true;
    }

}
