/*
 * Serves as the "inet" channel, giving the base transport the device's current Wi-Fi IPv4 address
 * as its host, or null when Wi-Fi reports none.
 */
package lib.link.core.android.network.transport;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import lib.link.core.retry.RetryPolicy;
import lib.link.core.transport.external.DefaultExternalTransport;

/**
 * The "inet" channel: TCP on the Wi-Fi address that Android reports.
 */
public class AndroidNetworkTransport extends DefaultExternalTransport {
    private final Context context;
    private final RetryPolicy retryPolicy;

    public AndroidNetworkTransport(Context context, RetryPolicy retryPolicy) {
        this.context = context;
        this.retryPolicy = retryPolicy;
    }

    @Override
    public String getChannelId() {
        return "inet";
    }

    /** The Wi-Fi IPv4 address, or null while there is none. */
    @Override
    protected String getHost() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Zero stands for no address, which also covers a missing Wi-Fi service or connection
        // info.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // The int holds the first octet in its lowest byte, so 0x0101A8C0 gives 192.168.1.1.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
