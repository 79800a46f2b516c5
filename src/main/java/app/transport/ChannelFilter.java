/*
 * Predicate on a channel type name; Transport's default is an equality check against its channel
 * id.
 */
package app.transport;

public interface ChannelFilter {
    boolean matches(String channelType);
}
