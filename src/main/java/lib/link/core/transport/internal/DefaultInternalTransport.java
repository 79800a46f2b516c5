package lib.link.core.transport.internal;

import app.transport.InternalTransport;
import net.sdk.core.transport.TWpObjectCacheTransport;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "cache" channel: local callers take the service object itself from the object cache, so
 * no bytes are carried and nothing listens.
 */
public class DefaultInternalTransport implements InternalTransport {

    @Override
    public String getChannelId() {
        return "cache";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * The cache channel has no socket, so there is nothing to open or close.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public TTransport getClientTransport(String sid, int timeout) {
        // The transport holds only the sid; open fails until an object is cached under it.
        return new TWpObjectCacheTransport(sid);
    }

    @Override
    public TServerTransport getServerTransport(String sid, int timeout) throws TTransportException {
        // Always throws.
        throw new TTransportException("The cache channel has no server transport; services are cached by the registry");
    }
}
