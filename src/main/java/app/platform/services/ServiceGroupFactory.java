package app.platform.services;

import app.data.DiscoveryContext;

/**
 * Plug-in feature that builds an extra service group for a discovery context; returning null adds
 * no group.
 */
public interface ServiceGroupFactory
{
    public ServiceGroup createGroup(DiscoveryContext context);
}
