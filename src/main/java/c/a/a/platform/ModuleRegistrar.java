/*
 * One callback receiving feature instances keyed by their feature type.
 */
package c.a.a.platform;

import java.util.Map;

public interface ModuleRegistrar {
    void registerModules(Map<Class<? extends ServiceFeature>, ServiceFeature> mods);
}
