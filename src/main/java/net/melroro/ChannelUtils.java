package net.melroro;

import c.a.a.platform.PlatformManager;

public class ChannelUtils {
    /**
     * The channel on which a peer can look this device up: the channel itself when this device
     * has it as an external channel, otherwise null.
     */
    public static String toProbeChannel(String channel) {
        // With no manager available, no probe channel is reported.
        PlatformManager manager = PlatformManager.peekInstance();
        return manager != null && manager.getChannel(channel) != null ? channel : null;
    }
}
