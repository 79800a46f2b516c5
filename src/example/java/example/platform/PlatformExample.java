/*
 * A JUnit test run by Robolectric that hosts the platform end to end. Before the platform is
 * created, it gives the shadowed Wi-Fi manager a connection whose address comes from the
 * example.address property, or loopback by default. It then starts the platform, prints the local
 * device and the registrar's local services, and makes the device discoverable while a search runs
 * for a set time. After stopping both, it prints every other enabled device in the registry with
 * its reachable services, and stops the platform.
 */
package example.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.discovery.DiscoveryManager;
import app.discovery.Registrar;
import app.platform.services.PlatformCoreManager;
import c.a.a.platform.PlatformContext;
import c.a.a.platform.PlatformManager;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The smallest app that hosts the platform: it starts it, prints the local device, its routes and
 * the registrar's local services, looks for other devices for a few seconds, prints them with
 * their services, and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformExample {
    /**
     * Integer.getInteger falls back to 5 when the property is unset or not a valid integer.
     */
    private static final int SEARCH_SECONDS = Integer.getInteger("example.search.seconds", 5);

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The "inet" channel uses the Wi-Fi address; here it is the loopback address.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A literal IP such as the default is parsed without a lookup; a host name is resolved,
        // and an unknown one throws UnknownHostException, failing the test.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(System.getProperty("example.address", "127.0.0.1")));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        PlatformManager platform = PlatformManager.create(new PlatformContext(context));
        platform.start();
        Device local = platform.getStatus(false);
        System.out.println("Local device: " + local.getFriendlyName() + " uuid=" + local.getUuid());
        System.out.println("Routes: " + local.getRoutes());
        Registrar registrar = PlatformCoreManager.getInstance().getRegistrar();
        // The list comes from the registry record of the local UUID, with every access level; it
        // is empty when no local service has been registered.
        for (DiscoveredService service : registrar.getLocalServices()) {
            System.out.println("Local service: " + service.getSid());
        }

        DiscoveryManager discovery = registrar.getDeviceManager();
        discovery.startDiscoverable(0, null);
        discovery.startSearch(null, null, true);
        // The long literal makes the product a long, so large values do not overflow int; the
        // default 5 gives 5000 ms.
        Thread.sleep(SEARCH_SECONDS * 1000L);
        discovery.stopSearch(null);
        discovery.stopDiscoverable(null);
        // The list is read only after search and advertising stop. The local device has a registry
        // record of its own, since its services are stored under it, so it is skipped below.
        for (Device device : discovery.getRegistry().getDevices(true)) {
            if (device.getUuid().equals(local.getUuid())) {
                continue;
            }
            System.out.println("Found device: uuid=" + device.getUuid() + " routes=" + device.getRoutes());
            // An empty list is returned rather than null when the registry has no record for the
            // device.
            for (DiscoveredService service : registrar.getServices(device)) {
                System.out.println("  service: " + service.getSid());
            }
        }
        platform.stop();
    }
}
