package c.a.a.f.listeners;

/**
 * Listener for storage events.
 */
public interface StorageListener extends EventListener {
}
