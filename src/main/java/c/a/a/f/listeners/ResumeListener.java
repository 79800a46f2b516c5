package c.a.a.f.listeners;

/**
 * Listener for resume events.
 */
public interface ResumeListener extends EventListener {
}
