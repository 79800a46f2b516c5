package c.a.a.f.listeners;

/**
 * Listener told when a foreground operation has been requested.
 */
public interface HeartbeatListener extends EventListener {
    /**
     * Called when a foreground operation has been requested.
     */
    void onResume();
}
