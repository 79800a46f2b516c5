package c.a.a.plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the extra plugin classes named in the device's configuration, for the plugin loader to
 * try beside the built-in ones.
 */
public class PluginLoader {
    private static final List<String> extraPlugins = new ArrayList<String>();

    /**
     * Replaces the extra plugins by those in the config.
     *
     * @param config Comma-separated plugin class names; null or blank names none.
     */
    public static synchronized void load(String config) {
        // Cleared first, so each call replaces the list instead of adding to it; a null config
        // leaves it empty.
        extraPlugins.clear();
        if (config != null) {
            for (String name : config.split(",")) {
                // Blank entries are skipped and names are stored trimmed, so " a, ,b," gives [a,
                // b]. Duplicates are kept.
                if (!name.trim().isEmpty()) {
                    extraPlugins.add(name.trim());
                }
            }
        }
    }

    /**
     * @return a copy of the recorded extra plugin class names.
     */
    public static synchronized List<String> getExtraPlugins() {
        return Collections.unmodifiableList(new ArrayList<String>(extraPlugins));
    }
}
