/*
 * Base for transports stacked on another transport. Every TTransport operation is forwarded
 * unchanged, including the configuration and Thrift's message-size checks, so a subclass overrides
 * only what its layer changes.
 */
package app.transport;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A transport over a delegate transport; by default every call goes to the delegate.
 */
public abstract class LayeredTransport extends TTransport {
    /**
     * Protected and not final, so a subclass may replace it after construction; each forwarded
     * call uses whatever it holds at that moment.
     */
    protected TTransport delegate;

    protected LayeredTransport(TTransport delegate) {
        this.delegate = delegate;
    }

    /** Where the delegate connects to. */
    public String getEndpoint() {
        // Walks down nested layers to the innermost transport and returns its string form. For
        // example, a layer over a layer over a socket yields the socket's toString, and a null
        // delegate gives "null" through String.valueOf.
        return delegate instanceof LayeredTransport ? ((LayeredTransport) delegate).getEndpoint() : String.valueOf(delegate);
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        delegate.open();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return delegate.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        delegate.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        delegate.flush();
    }

    @Override
    public TConfiguration getConfiguration() {
        return delegate.getConfiguration();
    }

    @Override
    public void updateKnownMessageSize(long size) throws TTransportException {
        delegate.updateKnownMessageSize(size);
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) throws TTransportException {
        delegate.checkReadBytesAvailable(numBytes);
    }
}
