package net.melroro;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A change of network connectivity and the channels it concerns.
 */
public class NetworkEvent {
    private final boolean connected;
    private final Set<String> channels;

    public NetworkEvent(boolean connected, String... channels) {
        this.connected = connected;
        // Copying into a set keeps later changes to the caller's array out and collapses
        // duplicates; with no channels, affects is false for every channel.
        this.channels = new HashSet<String>(Arrays.asList(channels));
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean affects(String channel) {
        return channels.contains(channel);
    }

    @Override
    public String toString() {
        return "NetworkEvent[connected=" + connected + ", channels=" + channels + "]";
    }
}
