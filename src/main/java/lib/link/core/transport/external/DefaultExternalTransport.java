package lib.link.core.transport.external;

import app.transport.ExternalTransport;
import app.transport.RouteParams;
import lib.link.core.data.Address;
import net.melroro.Logger;
import net.melroro.NetworkEvent;
import net.melroro.StringUtils;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * The "local" channel: TCP on the loopback address. The server listens on an ephemeral port, and
 * the route carries the host and port.
 */
public class DefaultExternalTransport implements ExternalTransport {
    /**
     * Volatile because getRoute, isListening and stop read it without the lock; only start, stop
     * and getServerTransport replace it.
     */
    private volatile TServerSocket serverSocket;

    @Override
    public String getChannelId() {
        return "local";
    }

    /** The address the server listens on and the route points at. */
    protected String getHost() {
        return "127.0.0.1";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // With the loopback host this is always true; a subclass whose getHost answers null
        // reports itself disconnected.
        return getHost() != null;
    }

    /** Listens again after a stop, so the route is there before the routers start. */
    @Override
    public synchronized void start() throws TTransportException {
        // Does nothing while a socket is already open on the current host, so calling it twice is
        // harmless.
        if (getHost() != null && !isListening()) {
            getServerTransport();
        }
    }

    @Override
    public void stop() {
        // The field is read once, so the socket closed is the one that was read even if another
        // thread replaces it meanwhile.
        TServerSocket s = serverSocket;
        if (s != null) {
            s.close();
        }
        serverSocket = null;
    }

    @Override
    public Address getRoute() throws TTransportException {
        if (!isListening()) {
            // No port exists until the server is bound, so there is no route to give.
            throw new TTransportException(TTransportException.NOT_OPEN, "Channel " + getChannelId() + " is not listening");
        }
        // The port is the ephemeral one the system chose when binding to port 0.
        return new Address(getHost(), serverSocket.getServerSocket().getLocalPort());
    }

    /** Whether the server socket is open on the channel's current address. */
    private boolean isListening() {
        TServerSocket s = serverSocket;
        ServerSocket socket = s == null ? null : s.getServerSocket();
        // A socket still open but bound to an earlier host counts as not listening, which makes
        // getServerTransport replace it.
        return socket != null && !socket.isClosed() && socket.getInetAddress().getHostAddress().equals(getHost());
    }

    @Override
    public String getAddressId(Address address) {
        return address == null ? null : address.getHost() + ":" + address.getPort();
    }

    /** Reads "host:port"; a missing host is taken from the peer of the connection. */
    @Override
    public Address parseRoute(String metadata, TTransport transport) {
        if (StringUtils.isBlank(metadata) || metadata.lastIndexOf(':') < 0) {
            return null;
        }
        // The last colon is used, so any colons in the host part stay in the host.
        int colon = metadata.lastIndexOf(':');
        String host = metadata.substring(0, colon);
        // For a null or non-socket transport, an empty host stays empty.
        if (host.isEmpty() && transport instanceof TSocket) {
            host = ((TSocket) transport).getSocket().getInetAddress().getHostAddress();
        }
        try {
            // A port that is not a number makes the route null; its range is not checked here.
            return new Address(host, Integer.parseInt(metadata.substring(colon + 1)));
        } catch (NumberFormatException e) {
            Logger.warning("DefaultExternalTransport", "Bad route: " + metadata);
            return null;
        }
    }

    @Override
    public Address getAddress(String connectionInfo) {
        // With no connection there is no peer, so an empty host stays empty.
        return parseRoute(connectionInfo, null);
    }

    @Override
    public String getConnectionInfo(TTransport transport) {
        if (transport instanceof TSocket) {
            // Pairs the channel host with this side's local port of the connection.
            return getHost() + ":" + ((TSocket) transport).getSocket().getLocalPort();
        }
        return null;
    }

    @Override
    public synchronized TServerTransport getServerTransport() throws TTransportException {
        if (isListening()) {
            return serverSocket;
        }
        // Drops a stale socket before a new one is bound.
        stop();
        if (getHost() == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Channel " + getChannelId() + " has no address");
        }
        try {
            ServerSocket socket = new ServerSocket();
            // Must be set before bind to take effect; it lets a rebind succeed while earlier
            // connections are still closing.
            socket.setReuseAddress(true);
            // Port 0 lets the system choose a free port.
            socket.bind(new InetSocketAddress(getHost(), 0));
            serverSocket = new TServerSocket(socket);
        } catch (java.io.IOException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Could not listen on " + getHost(), e);
        }
        return serverSocket;
    }

    @Override
    public TServerTransport getSecureServerTransport() throws TTransportException {
        throw new TTransportException("Channel " + getChannelId() + " has no secure server transport");
    }

    @Override
    public TTransport getPlainFactory(RouteParams params) throws TTransportException {
        // Without an address the client connects to this device's own route, which throws while
        // not listening.
        Address address = params.address != null ? params.address : getRoute();
        // TSocket takes the timeout in milliseconds.
        return new TSocket(address.getHost(), address.getPort(), params.timeout);
    }

    @Override
    public TTransport getSecureFactory(RouteParams params) throws TTransportException {
        throw new TTransportException("Channel " + getChannelId() + " has no secure client transport");
    }

    /**
     * A socket bound to an address the device no longer has is let go, and one is opened on the
     * current address; the router, whose accept then fails, takes the new one when it recreates.
     */
    @Override
    public synchronized void onNetworkEvent(NetworkEvent event) {
        Logger.debug("DefaultExternalTransport", getChannelId() + " " + event);
        // Only a socket that exists but has gone stale is replaced; a stopped transport stays
        // stopped.
        if (serverSocket != null && !isListening()) {
            stop();
            try {
                // A failure is logged rather than thrown, so the event handler always returns.
                start();
            } catch (TTransportException e) {
                Logger.warning("DefaultExternalTransport", "Could not listen on " + getChannelId(), e);
            }
        }
    }
}
