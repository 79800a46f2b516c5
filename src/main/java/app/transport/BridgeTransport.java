package app.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Server side of a bridge service: accepts on its delegate and hands back the connections as
 * routed transports.
 */
public class BridgeTransport extends TServerTransport implements ProxyTransport {
    private final TServerTransport delegate;

    public BridgeTransport(TServerTransport delegate) {
        this.delegate = delegate;
    }

    @Override
    public void listen() throws TTransportException {
        // Listening, closing and interrupting all go straight to the delegate.
        delegate.listen();
    }

    @Override
    public TTransport accept() throws TTransportException {
        // Each accepted connection becomes a RoutedTransport with no device. Because this class is
        // a ProxyTransport, TransportManager does not wrap it again.
        return new RoutedTransport(delegate.accept(), null);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void interrupt() {
        delegate.interrupt();
    }
}
