package c.a.a.platform;

/**
 * Represents a component that can start and stop.
 */

public interface Lifecycle {
    /**
     * Starts the component
     */
    void start();

    /**
     * Stops the component.
     */
    void stop();

    /**
     * Returns true if the component is started.
     *
     * @return true if the component is started.
     */
    boolean isActive();
}
