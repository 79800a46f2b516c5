/*
 * Builds the Android storage and cache once, in the constructor, and returns them as the
 * descriptor source and the factory; the cache gets the user id back through a callback into this
 * object.
 */
package c.a.a.platform.android;

import android.content.Context;

import c.a.a.descriptor.android.AndroidCache;
import c.a.a.descriptor.android.AndroidStorage;
import app.platform.services.ServiceProvider;
import c.a.a.platform.Lifecycle;
import c.a.a.platform.NamedEntity;
import lib.link.core.data.Device;
import c.a.a.plugins.PluginLoader;

/**
 * Android implementation of the sdk wide module.
 */
public class AndroidPlatform implements SdkModule, ServiceProvider {
    private String userId = null;
    private final Lifecycle storage;
    private final NamedEntity cache;

    public AndroidPlatform(Context context, Device localPeer) {
        storage = new AndroidStorage(context);

        // The anonymous provider reaches the private getter through the enclosing instance.
        cache = new AndroidCache(context, new AndroidCache.UserIdProvider() {
            @Override
            public String getUserId() {
                return AndroidPlatform.this.getUserId();
            }
        });
        
        // A null description or extended info from the local peer makes the constructor throw
        // here.
        PluginLoader.load(localPeer.getDescription().getExtendedInfo().config);
    }

    private String getUserId() {
        return userId;
    }

    @Override
    public Lifecycle getDescriptorSource() {
        return this.storage;
    }

    @Override
    public NamedEntity getFactory() {
        return this.cache;
    }
}
