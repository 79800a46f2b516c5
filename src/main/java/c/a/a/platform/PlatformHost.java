package c.a.a.platform;

import app.transport.ExternalTransport;
import app.transport.InternalTransport;

import java.util.Map;

/**
 * A helper for managing the lifecycle of a host for the current platform.
 */
public interface PlatformHost<T extends Platform<?>> {

    /**
     * Shuts down the host.
     */
    void shutdown();

    /**
     * Creates the platform.
     *
     * @return Platform
     */
    T getPlatform();

    /**
     * Returns <code>true</code> if it is safe to interact with the platform.
     *
     * @return Readyness status.
     */
    boolean isReady();

    /**
     * Returns <code>true</code> if the platform is secure.
     *
     * @return <code>true</code> if the platform security is guaranteed, otherwise <code>false</code>
     */
    boolean isSecure();

    /**
     * Returns the available internal channels.
     */
    Map<String, InternalTransport> getInternalChannels(T platform);


    /**
     * Returns the available external channels given the specified platform.
     */
    Map<String, ExternalTransport> getChannels(T platform);

    /**
     * Returns the platform name.
     */
    String getPlatformName();

    /**
     * Returns whether the platform is supported.
     */
    boolean isSupported();

    /**
     * Factory method for creating the Platform registry container.
     */
    PlatformManager createRegistry();

    /**
     * Returns the setting object used to configure the host.
     */
    DataStore getSettings();

    /**
     * Returns the component registry container.
     */
    ComponentRegistry getStorage();

    /**
     * Returns a feature given the specified type.
     *
     * @return the feature instance
     */
    <F extends ServiceFeature> F getFeature(Class<F> clazz);

    /**
     * Returns <code>true</code> if the feature is available, otherwise <code>false</code>
     *
     * @return <code>true</code> if the feature is available, otherwise <code>false</code>
     */
    <F extends ServiceFeature> boolean hasFeature(Class<F> clazz);
}
