package c.a.a.f.listeners;

/**
 * Listener told when the platform starts and stops.
 */
public interface LifecycleListener extends EventListener {
    /**
     * onStart is called when the platform starts, and onStop when it stops.
     */
    void onStart();

    void onStop();
}
