package c.a.a.platform.events;

import c.a.a.f.listeners.EventListener;
import c.a.a.f.listeners.HeartbeatListener;
import c.a.a.f.listeners.LifecycleListener;
import c.a.a.f.listeners.NetworkListener;
import c.a.a.f.listeners.PeerListener;
import c.a.a.f.listeners.ResumeListener;
import c.a.a.f.listeners.ServiceListener;
import c.a.a.f.listeners.StorageListener;

import net.melroro.Logger;
import net.melroro.NetworkEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The EventManager is used to locate and notify all registered listeners.
 */
public class EventManager {
	/**
	 * Each listener type has its own synchronized set, so a listener that implements several
	 * interfaces is added to each matching set.
	 */
	private final Set<ServiceListener> serviceListeners = Collections.synchronizedSet(new HashSet<ServiceListener>());
	private final Set<HeartbeatListener> heartbeatListeners = Collections.synchronizedSet(new HashSet<HeartbeatListener>());
	private final Set<NetworkListener> networkListeners = Collections.synchronizedSet(new HashSet<NetworkListener>());
	private final Set<LifecycleListener> lifecycleListeners = Collections.synchronizedSet(new HashSet<LifecycleListener>());
	private final Set<ResumeListener> resumeListeners = Collections.synchronizedSet(new HashSet<ResumeListener>());
	private final Set<StorageListener> storageListeners = Collections.synchronizedSet(new HashSet<StorageListener>());
	private final Set<PeerListener> peerListeners = Collections.synchronizedSet(new HashSet<PeerListener>());
	
	/**
	 * notify consumers that start was called
	 * called by PlatformManager.start()
	 */
	public void notifyStart() {
		// Iteration holds the set's own lock, as Collections.synchronizedSet requires, and runs over
		// a copy: a listener may register another listener from inside its callback.
		synchronized (lifecycleListeners) {
			for (LifecycleListener l : new ArrayList<LifecycleListener>(lifecycleListeners)) {
				// A failing listener is logged and skipped, so one bad listener cannot stop the
				// others from being notified.
				try {
					l.onStart();
				} catch (Exception e) {
					// Ignore, continue to the next listener, note error
					Logger.error("EventManager", "Exception when calling listener :" + l);
				}
			}
		}
	}

	public void addListener(EventListener listener) {
		// Only logs; a null passes none of the instanceof checks below, so nothing is added.
		if (listener == null) {
			Logger.error("EventManager", "Cannot register a null listener");
		}
		// These are separate ifs, not else-ifs, so one object can join every set whose type it
		// implements.
		if (listener instanceof ServiceListener) {
			serviceListeners.add((ServiceListener) listener);
		} 
		if (listener instanceof HeartbeatListener) {
		    heartbeatListeners.add((HeartbeatListener) listener);
		}
		if (listener instanceof NetworkListener) {
			networkListeners.add((NetworkListener) listener);
		} 
		if (listener instanceof LifecycleListener) {
			lifecycleListeners.add((LifecycleListener) listener);
		}
		if (listener instanceof ResumeListener) {
			resumeListeners.add((ResumeListener) listener);
		}
		if (listener instanceof StorageListener) {
			storageListeners.add((StorageListener) listener);
		}
		if (listener instanceof PeerListener) {
			peerListeners.add((PeerListener) listener);
		}
	}

	public void notifyNetworkEvent(NetworkEvent evt) {
		synchronized (networkListeners) {
			for (NetworkListener listener : new ArrayList<NetworkListener>(networkListeners)) {
				try {
					listener.onNetworkEvent(evt);
				} catch (Exception e) {
					// Ignore, continue to the next listener, note error
					Logger.error("EventManager", "Exception when calling listener :" + listener);
				}
			}
		}
	}

	/**
	 * notify consumers that stop was called
	 * called by PlatformManager.stop()
	 */
	public void notifyStop() {
		synchronized (lifecycleListeners) {
			for (LifecycleListener l : new ArrayList<LifecycleListener>(lifecycleListeners)) {
				try {
					l.onStop();
				} catch (Exception e) {
					// Ignore, continue to the next listener, note error
					Logger.error("EventManager", "Exception when calling listener :" + l);
				}
			}
		}
	}
	
	/**
	 * notify registered heartbeat listeners that a foreground operation has been requested
	 */
	public void notifyResume() {
		// Resume is delivered to heartbeat listeners; the resumeListeners set is never notified
		// here.
		synchronized (heartbeatListeners) {
			for (HeartbeatListener l : new ArrayList<HeartbeatListener>(heartbeatListeners)) {
				try {
					l.onResume();
				} catch (Exception e) {
					// Ignore, continue to the next listener, note error
					Logger.error("EventManager", "Exception when calling listener :" + l);
				}
			}
		}
	}

}
