/*
 * Builds a service group bound to a discovery context; PlatformCoreManager passes its registrar
 * and skips null results.
 */
package app.platform.services;

import com.app.core.service.DiscoveryContext;

public interface ServiceGroupFactory
{
    public ServiceGroup createGroup(DiscoveryContext.Iface context);
}
