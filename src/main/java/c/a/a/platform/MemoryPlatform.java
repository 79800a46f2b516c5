/*
 * A concrete host whose constructors call configure with the given settings, whose getFeature
 * throws PlatformException for an absent feature, and whose getServices returns a new empty map on
 * each call.
 */
package c.a.a.platform;

import app.platform.services.AbstractCacheService;

import java.util.HashMap;
import java.util.Map;

public class MemoryPlatform extends BasePlatformHost {

    public MemoryPlatform(Settings settings) {
        // A Settings object that is not a PlatformContext fails this cast with ClassCastException.
        this((PlatformContext) settings);
    }


    public MemoryPlatform(PlatformContext settings) {
        configure(settings);
    }

    @Override
    public <F extends ServiceFeature> F getFeature(Class<F> clazz) {
        if (!super.hasFeature(clazz)) {
            // Unlike super.getFeature, this throws for a missing feature instead of returning null.
            throw new PlatformException();
        } else {
            return super.getFeature(clazz);
        }
    }

    @Override
    public <F extends ServiceFeature> boolean hasFeature(Class<F> clazz) {
        return super.hasFeature(clazz);
    }

    @Override
    public Map<String, AbstractCacheService> getServices() {
        return new HashMap<String, AbstractCacheService>();
    }
}
