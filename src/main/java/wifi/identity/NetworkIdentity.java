/*
 * Reads the current Wi-Fi SSID once at construction and stores it hashed with a network address,
 * so getHashedSsid keeps returning that captured value after the connection changes.
 */
package wifi.identity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import lib.link.core.data.Address;
import net.melroro.IdentityHelper;

public class NetworkIdentity {
  private final Context context;
  private final String hashedSsid;
  
  public NetworkIdentity(Address address, Context context) {
    this.context = context;
    hashedSsid = IdentityHelper.hashSsid(address, readSsid());
  }
  
  public String readSsid() {
    WifiInfo connectionInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).
        getConnectionInfo();
    if (connectionInfo != null) {
      return connectionInfo.getSSID();
    }
    // Without connection info, null is what the constructor passes to hashSsid.
    return null;
  }
  
  public String getHashedSsid() {
    return hashedSsid;
  }
}
