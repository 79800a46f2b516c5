package c.a.a.platform;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import lib.link.core.android.network.receiver.ConnectivityReceiver;

/**
 * Receiver for custom listening for Network Connectivity changes.
 */
public class NetworkChangeReceiver extends ConnectivityReceiver {

    /**
     * Public constructor.
     *
     * @param context  Application context.
     * @param handler  Handler for the receiver.
     * @param platform Instance of platform in context.
     */
    public NetworkChangeReceiver(Context context, Handler handler, GenericPlatform platform) {
        // The platform argument is accepted but not kept.
        super(context, handler);
    }

    @Override
    public IntentFilter getIntentFilter() {
        // Listens for the custom broadcast action as well as the standard connectivity change.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.amazon.whisperplay.intent.mobile");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }
}
