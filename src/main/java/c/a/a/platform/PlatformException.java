/*
 * Unchecked exception with no message, thrown by MemoryPlatform.getFeature for missing features.
 */
package c.a.a.platform;

public class PlatformException extends RuntimeException {
    public PlatformException() {
    }
}
