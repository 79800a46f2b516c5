package c.a.a.f.listeners;

import net.melroro.NetworkEvent;

/**
 * Listener told about network connectivity changes.
 */
public interface NetworkListener extends EventListener {
    /**
     * Called on each connectivity change, with the event describing it.
     */
    void onNetworkEvent(NetworkEvent event);
}
