package app.transport;

/**
 * Plugin component that adds transports to the platform.
 */
public interface ConfigModule {
    /**
     * Returns the transports this module adds to the platform.
     */
    Transport[] getTransports();
}
