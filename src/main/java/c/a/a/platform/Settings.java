package c.a.a.platform;

/**
 * Marker for platform settings passed when initialing the platform library.
 */
public interface Settings {
}
