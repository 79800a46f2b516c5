/*
 * A service registry for services hosted in this process. It reports itself as local, creates no
 * connection manager and releases nothing. It always answers with the discovery context given at
 * construction, which PlatformCoreManager sets to the registrar.
 */
package app.platform.services;

import com.app.core.service.DiscoveryContext;
import app.server.ServiceRegistry;
import net.melroro.ConnectionManager;

public class SystemServiceGroup extends ServiceRegistry
{

    private DiscoveryContext.Iface context;
    
    public SystemServiceGroup(Builder builder, DiscoveryContext.Iface context)
    {
        super(builder);
        this.context = context;
    }
    
    @Override
    protected void releaseConnectionManager(ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager)
    {
        
    }
    @Override
    protected DiscoveryContext.Iface getDiscoveryContext(ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager)
    {
        // Ignores the manager argument, so the null manager from createConnectionManager is never
        // used here.
        return context;
    }
    
    @Override
    protected ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> createConnectionManager()
    {
        // No connection manager is created; the group talks to its discovery context directly.
        return null;
    }
    @Override
    protected boolean isLocal()
    {
       return true;
    }

}
