package lib.device.sdk.platform.plugin;

import android.content.Context;

import java.util.Map;

/**
 * A plugin: supplies components keyed by the type they are registered under.
 */
public interface PluginFactory {
    /**
     * @param context Application context.
     * @return the components of this plugin, each value an instance of its key.
     */
    Map<Class<?>, Object> getComponents(Context context);
}
