/*
 * Collects plugin components into a ComponentRegistry and derives transports and feature providers
 * from them. loadPlugins has to run first: it instantiates each configured plugin class by
 * reflection and registers its components. After that, addExternalTransports and
 * addInternalTransports copy the transports of every ConfigModule into caller maps keyed by
 * channel id, and initializePlugins lets each ModuleRegistrar fill the providers map that
 * getFeature and hasFeature read. The registry is static, so every instance sees components loaded
 * by any other, while providers and the settings store belong to one instance.
 */
package plugin.registry;

import android.content.Context;

import c.a.a.platform.ComponentRegistry;
import c.a.a.platform.DataStore;
import c.a.a.platform.ModuleRegistrar;
import c.a.a.platform.ServiceFeature;
import lib.device.sdk.platform.plugin.PluginFactory;
import app.transport.ConfigModule;
import app.transport.ExternalTransport;
import app.transport.InternalTransport;
import app.transport.Transport;
import net.melroro.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransportRegistry {
  protected static ComponentRegistry registry = new ComponentRegistry();
  protected Map<Class<? extends ServiceFeature>, ServiceFeature> providers =
      new HashMap<Class<? extends ServiceFeature>, ServiceFeature>();
  private DataStore monitor = new RemoteSettingsMonitorImpl();
  private <F extends ServiceFeature> boolean containsProvider(Class<F> cls) {
    return providers.containsKey(cls);
  }
  public <F extends ServiceFeature> F getFeature(Class<F> feature) {
    // Unchecked cast; returns null when no registrar put a provider under this class.
    return (F) providers.get(feature);
  }
  protected void loadPlugins(Context context) {
    PluginLoader.activatePlugins(context, registry);
  }
  protected void addExternalTransports(Map<String, ExternalTransport> transports) {
    // A null module list or a null transport array from a module counts as nothing to add.
    List<ConfigModule> configs = registry.getAll(ConfigModule.class);
    if(configs != null) {
      for(ConfigModule config : configs) {
        Transport[] ts = config.getTransports();
        if(ts != null) {
          for(Transport t : ts) {
            if(t instanceof ExternalTransport) {
              addExternalTransport(transports, (ExternalTransport)t);
            }
          }
        }
      }
    }
  }
  protected void addExternalTransport(Map<String, ExternalTransport> transports, ExternalTransport
      transport) {
    try {
      // A later transport with the same channel id replaces the earlier one; an exception here,
      // for instance from getChannelId, is logged, and only that transport is skipped.
      transports.put(transport.getChannelId(), transport);
    } catch (Exception e) {
      Logger.error("PlatformInitializerAndroidBase", "Failed to load external transport: " + transport + "message=" +
          e.getMessage());
    }
  }
  protected void addInternalTransport(Map<String, InternalTransport> transports, InternalTransport
      t) {
    // Unlike the external path, an exception here propagates out of addInternalTransports and
    // stops the remaining modules.
    transports.put(t.getChannelId(), t);
  }
  protected void addInternalTransports(Map<String, InternalTransport> transports) {
    List<ConfigModule> configs = registry.getAll(ConfigModule.class);
    if(configs != null) {
      for(ConfigModule config : configs) {
        Transport[] ts = config.getTransports();
        if(ts != null) {
          for(Transport t : ts) {
            if(t instanceof InternalTransport) {
              addInternalTransport(transports, (InternalTransport)t);
            }
          }
        }
      }
    }
  }
  public <F extends ServiceFeature> boolean hasFeature(Class<F> cls) {
    return containsProvider(cls);
  }

  public DataStore getSettings() {
    return monitor;
  }

  public ComponentRegistry getStorage() {
    return registry;
  }
  protected void initializePlugins() {
    List<ModuleRegistrar> registries = registry.getAll(ModuleRegistrar.class);
    if(registries != null) {
      for(ModuleRegistrar registrar : registries) {
        // Every registrar gets the same live map, so a registrar later in the list overwrites a
        // provider stored earlier under the same class.
        registrar.registerModules(providers);
      }
    }
  }
  static class PluginLoader {
    /**
     * Arrays.asList gives a fixed-size list, which is why activatePlugins copies it before
     * appending the extras.
     */
    private static final List<String> pluginClassNames =
        Arrays.asList("com.amazon.whisperlink.plugin.config.CloudTransportConfig",
            "com.amazon.whisperlink.plugin.config.SecurityConfig",
            "com.amazon.whisperlink.plugin.config.CloudExplorerConfig",
            "com.amazon.whisperlink.plugin.config.CoreExtendedWpConfig",
            "com.amazon.whisperlink.plugin.config.CoreSecurityConfig");
    static void activatePlugins(Context context, ComponentRegistry registry) {
      Logger.debug("PluginResolver", "ENTER Activate Plugins");
      // The extra plugins named in the device configuration are tried after the built-in ones.
      List<String> names = new ArrayList<String>(pluginClassNames);
      names.addAll(c.a.a.plugins.PluginLoader.getExtraPlugins());
      // Plugins receive the application context rather than the caller's context.
      configurePlugins(context.getApplicationContext(), names, registry);
      Logger.debug("PluginResolver", "EXIT Activate Plugins");
    }
    private static void configurePlugins(Context context, List<String> pluginClassNames,
                                         ComponentRegistry registry) {
      for (String className : pluginClassNames) {
        try {
          Logger.debug("PluginResolver", "Loading class:" + className);
          // Requires an accessible no-argument constructor; each failure is caught per class, so
          // one bad plugin does not stop the rest.
          Class<?> c = Class.forName(className);
          Object obj = c.newInstance();
          if (obj instanceof PluginFactory) {
            registry.register(((PluginFactory)obj).getComponents(context));
            Logger.debug("PluginResolver", className + " Loaded and configured");
          } else {
            Logger.warning("PluginResolver", "Not a Plug In:" + className);
            // The generic handler below catches this, so a class that is not a plugin is logged
            // twice and then skipped.
            throw new RuntimeException("Not a Plugin:" + className);
          }
        } catch (ClassNotFoundException e) {
          // A missing class is skipped with an info log rather than a warning.
          Logger.info("PluginResolver", "Plugin ClassNotFoundException; ignore; class=" + className);
        } catch (InstantiationException e) {
          Logger.warning("PluginResolver", "Cannot create plugin.", e);
        } catch (IllegalAccessException e) {
          Logger.warning("PluginResolver", "Exception loading plugin.", e);
        } catch (Exception e) {
          Logger.warning("PluginResolver", "Exception configuring plugin.", e);
        }
      }
    }
  }
}
