/*
 * Keeps the app's private preferences file named FILE_NAME open only while started, and isActive
 * reports whether it is held. All three methods synchronize on the instance, and repeated start or
 * stop calls do nothing.
 */
package c.a.a.descriptor.android;

import android.content.Context;
import android.content.SharedPreferences;

import c.a.a.platform.Lifecycle;
import net.melroro.Logger;

/**
 * The application's private platform storage, a preferences file that is open between start and
 * stop.
 */
public class AndroidStorage implements Lifecycle {
    static final String FILE_NAME = "WhisperLinkPlatformStorage";

    private final Context context;
    private SharedPreferences preferences;

    public AndroidStorage(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (preferences == null) {
            preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            Logger.debug("AndroidStorage", "Opened " + FILE_NAME);
        }
    }

    @Override
    public synchronized void stop() {
        if (preferences != null) {
            // Only the reference is cleared; stored values persist and are seen again after the
            // next start.
            preferences = null;
            Logger.debug("AndroidStorage", "Closed " + FILE_NAME);
        }
    }

    @Override
    public synchronized boolean isActive() {
        return preferences != null;
    }
}
