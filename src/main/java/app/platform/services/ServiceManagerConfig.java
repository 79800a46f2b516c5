/*
 * A platform host that also supplies the explorer providers by id, the app key that sizes the
 * connection pool, and extra system services keyed by sid.
 */
package app.platform.services;

import c.a.a.platform.Platform;
import c.a.a.platform.PlatformHost;
import app.discovery.Provider;

import java.util.Map;

public interface ServiceManagerConfig<T extends Platform<?>> extends PlatformHost<T> 
{
    public Map<String, Provider> getProviders();
    
    public String getAppKey();
    
    public Map<String, AbstractCacheService> getServices();
}
