/*
 * Marker feature type adding no methods beyond ServiceFeature.
 */
package c.a.a.platform.android;

import c.a.a.platform.ServiceFeature;

public interface ModuleListener extends ServiceFeature {
    
}
