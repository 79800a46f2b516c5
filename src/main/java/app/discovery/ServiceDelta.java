package app.discovery;

import lib.link.core.data.DiscoveredService;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the services added and removed since the delta was last taken.
 * A service whose key is in the removed set cancels that removal; any other
 * service is added to the added list.
 */
public class ServiceDelta {
    private boolean taken;
    
    private RecordDelta delta;
    
    public ServiceDelta() {
        reset();
    }
    
    /**
     * Starts a new, empty delta and clears the taken flag.
     */
    public synchronized void reset() {
        delta = new RecordDelta();
        taken = false;
    }

    /**
     * Adds the service to the current set of delta changes.<p>
     * If its key exists in the remove set, the key is removed from it.
     * Otherwise the service is added to the added list.
     * @param service
     * @return whether the delta was taken since the last change
     */
    public synchronized boolean addChange(DiscoveredService service) {
        List<DiscoveredService> services = new ArrayList<DiscoveredService>();
        services.add(service);
        return applyChanges(services);
    }

    /**
     * Records the removal of the service; a pending add of the same key is dropped.
     * @return whether the delta was taken since the last change
     */
    public synchronized boolean removeChange(String sid) {
        delta.added.removeIf(service -> sid.equals(service.sid));
        delta.removed.add(sid);
        boolean wasTaken = taken;
        taken = false;
        return wasTaken;
    }

    public synchronized boolean applyChanges(List<DiscoveredService> services) {
        for (DiscoveredService srv: services) {
            // A service whose key was removed earlier in this delta only cancels that removal and
            // is not listed as added.
            if (delta.removed.contains(srv.sid)) {
                delta.removed.remove(srv.sid);
            } else {
                delta.added.add(srv);
            }
        }
        
        // taken is set only by takeDelta, so this reports true once for the first change after a
        // take, then false until the next take.
        if (taken) {
            taken = false;
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Hands back the collected delta and starts an empty one, so no change is ever reported in two
     * deltas.
     */
    public synchronized RecordDelta takeDelta() {
        RecordDelta ret = delta;
        delta = new RecordDelta();
        // Marks the delta as taken so the next applyChanges call can report it.
        taken = true;                  
        return ret;
    }
}
