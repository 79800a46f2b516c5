/*
 * A service feature that exposes a descriptor source lifecycle and a named factory.
 */
package app.platform.services;

import c.a.a.platform.Lifecycle;
import c.a.a.platform.NamedEntity;
import c.a.a.platform.ServiceFeature;

public interface ServiceProvider extends ServiceFeature
{

    public Lifecycle getDescriptorSource();
    
    public NamedEntity getFactory();
}
