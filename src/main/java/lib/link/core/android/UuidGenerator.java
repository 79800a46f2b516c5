package lib.link.core.android;

import android.content.Context;

import java.util.UUID;

/**
 * Creates the identifiers that name this installation of the application.
 */
public class UuidGenerator {

    /**
     * Returns a new random UUID as 32 hex digits without dashes.
     */
    public static String generate(Context context) {
        // Each call gives a new value, so a caller needing a stable id must store it.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
