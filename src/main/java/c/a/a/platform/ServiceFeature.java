package c.a.a.platform;

/**
 * Marker interface representing a module feature
 */
public interface ServiceFeature {
}
