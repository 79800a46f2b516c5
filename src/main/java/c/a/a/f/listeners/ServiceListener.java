package c.a.a.f.listeners;

/**
 * Listener for hosted service events.
 */
public interface ServiceListener extends EventListener {
}
