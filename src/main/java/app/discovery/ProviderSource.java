package app.discovery;

/**
 * Plugin component that adds explorers to the platform.
 */
public interface ProviderSource {
    Provider[] getProviders();
}
