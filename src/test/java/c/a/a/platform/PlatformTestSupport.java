package c.a.a.platform;

import org.robolectric.RuntimeEnvironment;

/**
 * Creates and starts the platform for a test, and tears it down so the next test can create it
 * again (the platform is a process-wide singleton).
 */
public class PlatformTestSupport {
    public static PlatformManager startPlatform() throws Exception {
        PlatformManager manager = PlatformManager.create(new PlatformContext(RuntimeEnvironment.getApplication()));
        manager.start();
        return manager;
    }

    public static void tearDown() {
        PlatformManager manager = PlatformManager.peekInstance();
        if (manager != null) {
            while (PlatformManager.startCounter.get() > 0) {
                manager.stop();
            }
        }
        PlatformManager.startCounter.set(0);
        PlatformManager.instance = null;
    }
}
