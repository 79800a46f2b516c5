package c.a.a.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.platform.services.PlatformCoreManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * Creates and starts the platform for a test, and tears it down so the next test can create it
 * again (the platform is a process-wide singleton).
 */
public class PlatformTestSupport {
    /**
     * create throws while an instance exists, so tearDown must run between tests.
     */
    public static PlatformManager startPlatform() throws Exception {
        PlatformManager manager = PlatformManager.create(new PlatformContext(RuntimeEnvironment.getApplication()));
        manager.start();
        return manager;
    }

    /** Points the Wi-Fi address, and so the "inet" channel, at 127.0.0.1; call before create. */
    public static void pointWifiAtLoopback() throws Exception {
        pointWifiAt("127.0.0.1");
    }

    public static void pointWifiAt(String address) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A shadow WifiInfo with the given address becomes the connection info the platform reads.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /**
     * Starts the platform with "inet" on 127.0.0.1 but without the mDNS explorer, which would send
     * multicast; tests drive discovery without it.
     */
    public static PlatformManager startOnLoopback() throws Exception {
        pointWifiAtLoopback();
        PlatformManager manager = PlatformManager.create(new PlatformContext(RuntimeEnvironment.getApplication()));
        // Must come between create and start, so the mDNS explorer is never started.
        PlatformCoreManager.getInstance().removeExplorer("mdns");
        manager.start();
        return manager;
    }

    public static void tearDown() {
        PlatformManager manager = PlatformManager.peekInstance();
        if (manager != null) {
            // Stops once for every counted start, so nested starts are all undone.
            while (PlatformManager.startCounter.get() > 0) {
                manager.stop();
            }
        }
        PlatformManager.startCounter.set(0);
        // Resetting the counter and instance lets the next test's create go through.
        PlatformManager.instance = null;
    }
}
