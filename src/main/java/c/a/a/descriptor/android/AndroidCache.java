package c.a.a.descriptor.android;

import android.content.Context;

import c.a.a.platform.NamedEntity;

/**
 * Names the cache of the application for the current user.
 */
public class AndroidCache implements NamedEntity {

    /**
     * Supplies the id of the current user, or null when no user is signed in.
     */
    public interface UserIdProvider {
        String getUserId();
    }

    private final Context context;
    private final UserIdProvider userIdProvider;

    public AndroidCache(Context context, UserIdProvider userIdProvider) {
        this.context = context;
        this.userIdProvider = userIdProvider;
    }

    /**
     * @return the package name, followed by the current user id when there is one.
     */
    @Override
    public String getName() {
        // The user id is asked for on every call, so the name follows sign-in changes.
        String userId = userIdProvider.getUserId();
        String name = context.getPackageName();
        // For example, package "pkg" with user "u1" gives "pkg.u1". An empty id is treated like
        // null and gives "pkg".
        return userId == null || userId.isEmpty() ? name : name + "." + userId;
    }
}
