/*
 * Checks the hashed network name NetworkIdentity reads from a Robolectric-shadowed Wi-Fi
 * connection. It must be stable for the same name and address, differ when either one changes, not
 * contain the name itself, be null for an unnamed network, and equal IdentityHelper.hashSsid over
 * the address and the unquoted name.
 */
package wifi.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import lib.link.core.data.Address;
import net.melroro.IdentityHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkIdentityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The route takes part in the hash: changing only its port to 4001 gives a different value
     * below.
     */
    private final Address route = new Address("127.0.0.1", 4000);

    @Test
    public void namesTheNetworkWithoutRevealingIt() {
        String hash = identityOn("HomeNet", route);
        assertNotNull(hash);
        assertFalse(hash.contains("HomeNet"));
        // A new but equal Address gives the same hash, so the hash depends on the address's
        // values, not on the object.
        assertEquals(hash, identityOn("HomeNet", new Address("127.0.0.1", 4000)));
        assertNotEquals(hash, identityOn("OtherNet", route));
        assertNotEquals(hash, identityOn("HomeNet", new Address("127.0.0.1", 4001)));
    }

    @Test
    public void unnamedNetworkHasNoIdentityAndQuotesAreNotInTheName() {
        // Android reports a network without a readable name as "<unknown ssid>".
        assertNull(identityOn(null, route));
        // The quotes Android puts around the name are not part of it.
        assertEquals(IdentityHelper.hashSsid(route, "HomeNet"), identityOn("HomeNet", route));
    }

    /**
     * Installs a fresh WifiInfo as the shadow WifiManager's connection info and sets the name only
     * when one is given, then builds a NetworkIdentity that reads it.
     */
    private String identityOn(String ssid, Address address) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return new NetworkIdentity(address, app).getHashedSsid();
    }
}
