/*
 * A service feature that supplies a ChannelSession descriptor through getDescriptor.
 */
package app.platform.services;

import c.a.a.platform.ChannelSession;
import c.a.a.platform.ServiceFeature;

public interface ServiceDescriptorSource extends ServiceFeature
{

    public ChannelSession getDescriptor();
}
