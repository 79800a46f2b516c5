package c.a.a.f.listeners;

/**
 * Listener for peer events.
 */
public interface PeerListener extends EventListener {
}
