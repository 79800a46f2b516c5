/*
 * Carries the Android context that platform hosts and GenericPlatform read during setup.
 */
package c.a.a.platform;

import android.content.Context;

public class PlatformContext implements Settings {
    public interface Callback {
    }

    public Context context;

    public PlatformContext(Context context) {
        this.context = context;
    }
}
