package lib.link.core.host.impl.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.melroro.Logger;

/**
 * Receiver that logs changes of the system clock and time zone.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    /**
     * @return a filter for clock and time zone changes.
     */
    public IntentFilter getIntentFilter() {
        // Only clock and time zone changes; both log the same line.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs; the time shown is read after the change.
        Logger.info("TimeChangeReceiver", "Time changed: action=" + intent.getAction()
                + " now=" + System.currentTimeMillis());
    }
}
