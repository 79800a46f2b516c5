package app.transport;

import org.apache.thrift.transport.TTransport;

/**
 * Told when a WhisperLinkTransport has finished its handshake.
 */
public interface ConnectionListener {
    /**
     * Called once the handshake is complete, with the transport that completed it.
     */
    void onOpened(TTransport transport);
}
