/*
 * Describes a session that schedules lists of discovered services on a channel and answers device
 * lookups by identifier.
 */
package c.a.a.platform;

import lib.link.core.data.DiscoveredService;

import java.util.List;

public interface ChannelSession {
    long scheduleMessage(String channel, List<DiscoveredService> message);

    void setPriority(int priority);

    boolean hasDevice(String deviceId);

    List<DiscoveredService> getDevices(String deviceId);
}
