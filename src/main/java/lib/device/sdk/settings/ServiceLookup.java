package lib.device.sdk.settings;

import c.a.a.platform.DataStore;
import net.melroro.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Answers platform settings from the platform-settings.properties file on the class path, which is
 * read once, on the first lookup.
 */
public class ServiceLookup {
    static final String RESOURCE = "/platform-settings.properties";

    private static Properties settings;

    /**
     * Returns the value of "scope.key", else of "key", else the default value.
     *
     * @param platformVersion Version of the platform asking; the file ships with this version of
     *                        the code, so it holds that version's settings only.
     * @param scope           Scope of the setting, or null for the unscoped key only.
     * @param key             Name of the setting.
     * @param defaultValue    Value returned when the setting is not listed.
     */
    public static String lookup(String platformVersion, DataStore.Scope scope, String key,
            String defaultValue) {
        Properties props = load();
        // The scoped key wins: for scope X and key "port", "X.port" is used before "port".
        String value = scope != null ? props.getProperty(scope.name() + "." + key) : null;
        if (value == null) {
            value = props.getProperty(key);
        }
        // Values are trimmed. A key listed with an empty value returns the empty string, not the
        // default.
        return value != null ? value.trim() : defaultValue;
    }

    /**
     * synchronized, so concurrent first lookups read the file only once.
     */
    private static synchronized Properties load() {
        if (settings == null) {
            Properties props = new Properties();
            try (InputStream in = ServiceLookup.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    props.load(in);
                } else {
                    Logger.warning("ServiceLookup", "No " + RESOURCE + " on the class path");
                }
            } catch (IOException e) {
                Logger.warning("ServiceLookup", "Could not read " + RESOURCE, e);
            }
            // Kept even when the file is missing or unreadable, holding whatever was read. The
            // read is never retried, and unlisted keys fall back to their defaults.
            settings = props;
        }
        return settings;
    }
}
