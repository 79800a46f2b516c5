package app.transport;

import lib.link.core.data.Device;
import org.apache.thrift.transport.TTransport;

/**
 * A bridge connection: an internal transport that carries traffic for another device.
 */
public class RoutedTransport extends LayeredTransport {
    private final Device device;

    /**
     * The device may be null, and BridgeTransport always passes null.
     */
    public RoutedTransport(TTransport transport, Device device) {
        super(transport);
        this.device = device;
    }
}
