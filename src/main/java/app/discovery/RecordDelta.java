package app.discovery;

import lib.link.core.data.DiscoveredService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The local services added, and the ids of those removed, since the last delta was taken.
 */
public class RecordDelta {
    /**
     * An empty delta means nothing changed. Paired with force, it announces everything.
     */
    public final List<DiscoveredService> added = new ArrayList<DiscoveredService>();
    public final Set<String> removed = new HashSet<String>();

    @Override
    public String toString() {
        // Prints the number of services added but the ids removed.
        return "RecordDelta[added=" + added.size() + ", removed=" + removed + "]";
    }
}
