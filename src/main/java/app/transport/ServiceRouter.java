/*
 * Server transport decorator. listen, close and interrupt go straight to the wrapped server
 * transport, while accept wraps each accepted connection in a WhisperLinkTransport tagged with
 * this router's channel.
 */
package app.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Server transport that hands out each accepted connection as a server-side WhisperLinkTransport,
 * which reads the connection headers when it is opened.
 */
public class ServiceRouter extends TServerTransport {
    private final TServerTransport serverTransport;
    private final String channel;

    public ServiceRouter(TServerTransport serverTransport, String channel) {
        this(serverTransport, channel, false, false);
    }

    public ServiceRouter(TServerTransport serverTransport, String channel, boolean internal, boolean serviceSide) {
        this.serverTransport = serverTransport;
        this.channel = channel;
    }

    @Override
    public void listen() throws TTransportException {
        serverTransport.listen();
    }

    @Override
    public TTransport accept() throws TTransportException {
        // Blocks until the wrapped transport accepts, and any TTransportException from that accept
        // propagates; each connection gets its own new wrapper.
        return new WhisperLinkTransport(serverTransport.accept(), null, channel, true);
    }

    @Override
    public void close() {
        serverTransport.close();
    }

    @Override
    public void interrupt() {
        serverTransport.interrupt();
    }
}
