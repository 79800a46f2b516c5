package c.a.a.platform;

import java.util.Set;

/**
 * Keyed string storage where the visibility of each value depends on its Scope.
 */
public interface DataStore {
    /**
     * Scope enum
     * 
     * Simple scope enum to indicate scoping for
     * data store methods
     */
    public enum Scope {
        /** Application */
        AppLocal,
        /** The entire platform, all applications */
        DeviceGlobal,
        /** Default scope */
        Default;
    }

    /**
     * Options are parameters to be used with get/put.
     */
    public interface Options {
    }

    /**
     * Gets value of requested key
     * 
     * @param scope
     * @param key
     * @param defaultVal
     * @param options
     * @return
     */
    public String get(Scope scope, String key, String defaultVal,
            Options options);

    /**
     * Puts key
     * 
     * @param scope
     * @param key
     * @param options
     */
    public void put(Scope scope, String key, Options options);

    /**
     * 
     * Gets keys for given scope
     * 
     * @param scope
     * @return
     */
    public Set<String> getKeys(String scope);
}
