/*
 * Stands up a second device inside the test process: a Thrift server socket on a free loopback
 * port, a ServiceRouter that accepts connections on it, and a dynamic proxy that plays the peer's
 * device manager. Each incoming connection goes from router.accept through the transport's open
 * and flush to the processor and then the proxy, which stores what it is sent in received and
 * removed so a test thread can poll them. The constructor starts serving at once, and close shuts
 * the router.
 */
package app.discovery;

import app.transport.ServiceRouter;
import app.transport.WhisperLinkTransport;
import com.app.core.service.DiscoveryState;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.ServiceRecords;
import net.melroro.Dispatcher;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TServerSocket;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another device on 127.0.0.1: its device manager answers exchangeServices with its own records
 * and keeps the records it was sent, and keeps the ids that removeServices hands it. It serves
 * connections the way a platform's router does.
 */
public class LoopbackPeer {
    /**
     * The peer's own records, returned from every exchangeServices call; their device carries an
     * "inet" route to the server socket's real port.
     */
    public final ServiceRecords records;
    /**
     * Volatile because the serving thread writes it while the test thread polls it; null until the
     * first exchangeServices arrives, and each later exchange replaces it.
     */
    public volatile ServiceRecords received;
    /**
     * Copy-on-write so the test thread can read while the serving thread appends; sids are kept in
     * arrival order, duplicates included.
     */
    public final List<String> removed = new CopyOnWriteArrayList<String>();
    private final ServiceRouter router;

    public LoopbackPeer(String uuid, String... sids) throws TException {
        // Port 0 lets the OS pick a free port, which the next line reads back into the device's
        // route, so several peers never clash.
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        Device device = DiscoveryTestSupport.peer(uuid, socket.getServerSocket().getLocalPort());
        // Starts with an empty services list; each sid given becomes a public service built by
        // DiscoveryTestSupport.service.
        records = new ServiceRecords(device, new java.util.ArrayList<>());
        for (String sid : sids) {
            records.addToServices(DiscoveryTestSupport.service(sid));
        }
        router = new ServiceRouter(socket, "inet");
        router.listen();
        // The proxy stands in for the whole Iface but answers only removeServices and
        // exchangeServices; any other method throws UnsupportedOperationException.
        DiscoveryState.Iface manager = (DiscoveryState.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DiscoveryState.Iface.class }, (proxy, method, args) -> {
                    if (method.getName().equals("removeServices")) {
                        // The second argument of removeServices is the list of removed services;
                        // only their sids are kept.
                        for (DiscoveredService service : (List<DiscoveredService>) args[1]) {
                            removed.add(service.getSid());
                        }
                        return null;
                    }
                    if (!method.getName().equals("exchangeServices")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    // The caller's records are stored unchanged and the peer's fixed records are
                    // the reply.
                    received = (ServiceRecords) args[0];
                    return records;
                });
        TProcessor processor = new DiscoveryState.Processor<DiscoveryState.Iface>(manager);
        // One background loop serves connections one at a time, so a second caller waits until the
        // first connection closes.
        Dispatcher.execute("LoopbackPeer", () -> {
            try {
                while (true) {
                    WhisperLinkTransport transport = (WhisperLinkTransport) router.accept();
                    try {
                        // The server side's open followed by flush completes the connection
                        // exchange that the caller's open waits for, before any Thrift call is
                        // processed.
                        transport.open();
                        transport.flush();
                        TProtocol protocol = transport.getProtocol();
                        // Calls are processed until the caller closes; the TException that ends
                        // this is swallowed and finally closes the transport so the loop can
                        // accept again.
                        while (transport.isOpen()) {
                            processor.process(protocol, protocol);
                        }
                    } catch (TException e) {
                        // the caller closed the connection
                    } finally {
                        transport.close();
                    }
                }
            } catch (TException e) {
                // closed
            }
        });
    }

    /**
     * Read from the records, so the "inet" route holds the port the server socket actually bound.
     */
    public Device getDevice() {
        return records.getDevice();
    }

    public void close() {
        router.close();
    }
}
