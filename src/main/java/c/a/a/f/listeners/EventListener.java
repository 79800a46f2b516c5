package c.a.a.f.listeners;

/**
 * Marker for every listener the event manager accepts.
 */
public interface EventListener {
}
