package app.transport;

import lib.link.core.data.Address;
import net.melroro.NetworkEvent;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel that reaches other devices; its routes travel in the device records.
 */
public interface ExternalTransport extends Transport {
    boolean isConnected();

    /** This device's route on the channel. */
    Address getRoute() throws TTransportException;

    /** The route written into the connection metadata, read back by parseRoute. */
    String getAddressId(Address address);

    Address parseRoute(String metadata, TTransport transport);

    /**
     * Builds an address from connection info, as returned by getConnectionInfo.
     */
    Address getAddress(String connectionInfo);

    String getConnectionInfo(TTransport transport);

    TServerTransport getServerTransport() throws TTransportException;

    /**
     * This is the secure counterpart of getServerTransport.
     */
    TServerTransport getSecureServerTransport() throws TTransportException;

    /**
     * Builds the client transport for the address, timeout and retries in params.
     */
    TTransport getPlainFactory(RouteParams params) throws TTransportException;

    /**
     * This is the secure counterpart of getPlainFactory.
     */
    TTransport getSecureFactory(RouteParams params) throws TTransportException;

    void onNetworkEvent(NetworkEvent event);
}
