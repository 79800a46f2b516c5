/*
 * Creates client and server transports between services on this device, addressed by service id
 * and given a timeout. The bridge variants fall back to the plain ones unless an implementation
 * overrides them, so by default a bridge gets the same transport as any other service.
 */
package app.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel between the services of this device, keyed by service id.
 */
public interface InternalTransport extends Transport {
    TTransport getClientTransport(String sid, int timeout);

    TServerTransport getServerTransport(String sid, int timeout) throws TTransportException;

    default TTransport getBridgeClientTransport(String sid, int timeout) {
        return getClientTransport(sid, timeout);
    }

    default TServerTransport getBridgeServerTransport(String sid, int timeout) throws TTransportException {
        return getServerTransport(sid, timeout);
    }
}
