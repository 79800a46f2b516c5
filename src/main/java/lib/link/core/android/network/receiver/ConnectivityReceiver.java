package lib.link.core.android.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import c.a.a.platform.PlatformManager;
import net.melroro.Logger;
import net.melroro.NetworkEvent;

/**
 * Receiver that reads the connectivity state on each broadcast it is registered for and reports
 * it to the platform as a network event of the "inet" channel.
 */
public abstract class ConnectivityReceiver extends BroadcastReceiver {
    private final Context context;

    /**
     * @param context Application context.
     * @param handler Handler the receiver is registered with; broadcasts already arrive on its
     *                thread, so it is not kept.
     */
    public ConnectivityReceiver(Context context, Handler handler) {
        this.context = context;
    }

    /**
     * @return the broadcasts this receiver is registered for.
     */
    public abstract IntentFilter getIntentFilter();

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Uses the context kept at construction, not the one the broadcast passes.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity manager or no active network counts as disconnected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        Logger.debug("ConnectivityReceiver", "action=" + intent.getAction()
                + " connected=" + connected);

        // A broadcast may arrive before the platform exists or after it is gone. The change is
        // then logged and dropped, not kept for later.
        PlatformManager platform = PlatformManager.peekInstance();
        if (platform == null) {
            Logger.warning("ConnectivityReceiver", "No platform to notify of the network change");
            return;
        }
        // Reported on every broadcast, even when the state has not changed since the last one.
        platform.onNetworkEvent(new NetworkEvent(connected, "inet"));
    }
}
