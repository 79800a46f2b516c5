package app.transport;

import org.apache.thrift.transport.TTransportException;

/**
 * A communication channel, ordered by its id.
 */
public interface Transport extends Comparable<Transport> {
    String getChannelId();

    boolean isEnabled();

    void start() throws TTransportException;

    void stop();

    /** Matches a channel type given in the connect options against this channel. */
    default ChannelFilter getFilter() {
        // The match is exact and case-sensitive.
        return getChannelId()::equals;
    }

    @Override
    default int compareTo(Transport other) {
        // Ordering uses the channel id alone, so two transports with the same id compare as equal.
        return getChannelId().compareTo(other.getChannelId());
    }
}
