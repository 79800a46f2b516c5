/*
 * Exercises ConnectionManager against a platform started on loopback. It checks which channel each
 * connection takes ("cache", "memory", "local", "inet") and what client, transport or error type
 * comes back. Hosted servers are registered through a ServiceRegistry and called in-process.
 * Remote devices are built by hand with only the routes a test wants, pointing either at the
 * platform's own router or at a scripted Peer socket. Peer answers each accepted connection with
 * the next status from its script and records the request headers, so tests can check service id
 * order, retry headers and probe channels. Managers are closed in finally or try-with-resources,
 * and tearDown stops the platform that setUp starts.
 */
package net.melroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.platform.services.PlatformCoreManager;
import app.server.BaseServer;
import app.server.ServiceRegistry;
import app.transport.RoutedTransport;
import app.transport.WhisperLinkTransport;
import c.a.a.exception.WptException;
import c.a.a.platform.PlatformManager;
import c.a.a.platform.PlatformTestSupport;
import com.app.core.service.DiscoveryCallbackService;
import com.app.core.service.DiscoveryContext;
import com.app.core.service.DiscoveryState;
import com.app.core.service.SymmetricDiscoveryService;
import lib.link.core.data.Address;
import lib.link.core.data.ChannelType;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.ServiceRecords;
import lib.link.core.data.ServiceType;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    /**
     * Started fresh for every test; local is the platform's own device record, and its "local" and
     * "inet" routes lead to its router, which makes them reachable targets.
     */
    private PlatformManager platform;
    private Device local;

    @Before
    public void setUp() throws Exception {
        platform = PlatformTestSupport.startOnLoopback();
        local = platform.getStatus(false);
    }

    @After
    public void tearDown() {
        PlatformTestSupport.tearDown();
    }

    @Test
    public void cacheChannelGivesTheRegistrarItself() throws Exception {
        ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager = DeviceUtils.getRegistryConnection();
        try {
            // On the cache channel the client is the registrar object itself rather than a Thrift
            // client, so assertSame holds and the two getLocalServices calls below read the same
            // object.
            assertSame(PlatformCoreManager.getInstance().getRegistrar(), manager.getClient());
            assertEquals("cache", manager.getChannel());
            assertEquals(PlatformCoreManager.getInstance().getRegistrar().getLocalServices(),
                    manager.getClient().getLocalServices());
        } finally {
            manager.close();
        }
    }

    /** A local service that is not cached: the memory channel carries its calls to its processor. */
    static class CallbackServer extends BaseServer implements DiscoveryCallbackService.Iface {
        /**
         * Copy-on-write so the test can read the list while serviceAdded appends from whichever
         * thread runs the processor.
         */
        final List<String> added = new CopyOnWriteArrayList<String>();

        CallbackServer(String sid) {
            super(null);
            // This description decides how ConnectionManager reaches the server; the bridge test
            // changes its service and channel types after construction.
            discoveredService = new DiscoveredService(sid, sid, DeviceUtils.ACCESS_PUBLIC, 0, 0, (short) 1);
        }

        @Override
        public TProcessor createProcessor() {
            // The processor decodes incoming Thrift calls and dispatches them back to this object,
            // so a call made through the client ends in serviceAdded below.
            return new DiscoveryCallbackService.Processor<DiscoveryCallbackService.Iface>(this);
        }

        @Override
        public void serviceAdded(Device device, DiscoveredService description, String explorerId) {
            // Stores "sid@explorerId", e.g. "some.service@test" for the call made in callHosted.
            added.add(description.getSid() + "@" + explorerId);
        }

        @Override
        public void serviceRemoved(Device device, DiscoveredService description, String explorerId) {
        }
    }

    @Test
    public void memoryChannelRunsTheServersProcessor() throws Exception {
        // A plain hosted service reached over memory uses a WhisperLinkTransport; the bridge case
        // below expects a RoutedTransport on the same "memory" channel.
        assertTrue(callHosted(new CallbackServer("test.callback")) instanceof WhisperLinkTransport);
    }

    /** A bridge service is served without connection headers, as its client speaks. */
    @Test(timeout = 30000)
    public void bridgeServiceAnswersItsCalls() throws Exception {
        CallbackServer server = new CallbackServer("test.bridge");
        // Both types are set to BRIDGE; callHosted still asserts the "memory" channel, so only the
        // transport class differs.
        server.getDescription().setServiceType(ServiceType.BRIDGE);
        server.getDescription().setChannelType(ChannelType.BRIDGE);
        assertTrue(callHosted(server) instanceof RoutedTransport);
    }

    /** Hosts the server, calls it through a ConnectionManager and returns the client's transport. */
    private static TTransport callHosted(CallbackServer server) throws Exception {
        // The registry owns the server's lifetime: it is started before connect and stopped in
        // finally, after the manager is closed.
        ServiceRegistry registry = new ServiceRegistry(new ServiceRegistry.Builder(Collections.<BaseServer>singletonList(server)));
        registry.start();
        // Built from the service description alone, with no device, so the target is a service
        // hosted in this process.
        ConnectionManager<DiscoveryCallbackService.Iface, DiscoveryCallbackService.Client> manager =
                new ConnectionManager<DiscoveryCallbackService.Iface, DiscoveryCallbackService.Client>(
                        server.getDescription(), new DiscoveryCallbackService.Client.Factory());
        try {
            DiscoveryCallbackService.Iface client = manager.connect();
            assertEquals("memory", manager.getChannel());
            // The assertion right after expects the processor to have run by the time this call
            // returns; a single entry shows it ran exactly once.
            client.serviceAdded(new Device(), new DiscoveredService("some.service", null, 0, 0, 0, (short) 1), "test");
            assertEquals(Collections.singletonList("some.service@test"), server.added);
            // Read from the client's output protocol so each caller can check the transport's
            // class; it is used after close, so only its type matters.
            return ((DiscoveryCallbackService.Client) client).getOutputProtocol().getTransport();
        } finally {
            manager.close();
            registry.stop();
        }
    }

    @Test
    public void externalChannelsReachTheRouter() throws Exception {
        // Each channel is tried on a device that has only that one route, pointing at the
        // platform's own router.
        for (String channel : new String[] { "local", "inet" }) {
            ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client> manager =
                    deviceManager(remote(channel, local.getRoutes().get(channel)));
            try {
                // The router answers with the platform's own device, so the uuid matches local
                // even though the remote record carries a random uuid.
                assertEquals(local.getUuid(), manager.connect().getLocalDevice().getUuid());
                assertEquals(channel, manager.getChannel());
            } finally {
                manager.close();
            }
        }
    }

    @Test
    public void failuresGiveTheirErrorTypes() throws Exception {
        // A registered service without a running server: the router answers 404.
        DiscoveredService unserved = new DiscoveredService("test.unserved", null, DeviceUtils.ACCESS_PUBLIC, 0, 0, (short) 1);
        // Registering makes the service known to the router with no server behind it, which the
        // next assertion expects to surface as type 1003.
        PlatformCoreManager.getInstance().getRegistrar().registerService(unserved);
        assertConnectFails(1003, new ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client>(
                remote("local", local.getRoutes().get("local")), unserved, new DiscoveryState.Client.Factory()));
        // A server that could not parse the request answers 400.
        try (Peer peer = new Peer("400 Fail")) {
            // Peer writes the 400 status and closes the socket at once, because only a 200 keeps
            // its processing loop running.
            assertConnectFails(650, deviceManager(remote("local", peer.route())));
        }
        // A device without routes.
        assertConnectFails(1, deviceManager(remote(null, null)));
    }

    @Test
    public void retriesAfter505And501() throws Exception {
        // 505: the peer does not know this device; it is probed over symmetric discovery, then retried.
        try (Peer peer = new Peer("505 Fail", "200 OK", "200 OK")) {
            // Peer's script for this case: connection one gets 505, connection two gets 200 and
            // serves the probe, and connection three gets 200 for the retry.
            ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client> manager = deviceManager(remote("local", peer.route()));
            manager.connect();
            manager.close();
            // The ids come from each request's x-amzn-svc-uuid header in connection order: device
            // manager, symmetric discovery, then device manager again.
            assertEquals(Arrays.asList(DeviceUtils.DEVICE_MANAGER_SID, DeviceUtils.SYMMETRIC_DISCOVERY_SID,
                    DeviceUtils.DEVICE_MANAGER_SID), peer.sids());
            assertEquals(Collections.singletonList("local"), peer.probes);
        }
        // 501 with the protocols the peer offers: retried with the first other supported one.
        try (Peer peer = new Peer("501 Fail\r\nx-amzn-avail-prots:xp, cp", "200 OK")) {
            ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client> manager = deviceManager(remote("local", peer.route()));
            manager.connect();
            manager.close();
            // Index 0 is the request of the first attempt and index 1 the retry sent after the 501
            // response.
            assertFalse(peer.requests.get(0).contains("x-amzn-protocol"));
            assertTrue(peer.requests.get(1).contains("x-amzn-protocol:cp\r\n"));
        }
    }

    @Test
    public void unreachableChannelsAreSkipped() throws Exception {
        // A port that was bound and then released, so a connection to it is refused.
        Address closed = closedPort();
        // Without a channel asked for, a failed channel is excluded and the next one ("local") tried.
        Device peer = remote("inet", closed);
        peer.putToRoutes("local", local.getRoutes().get("local"));
        // With routes "inet" (refused) and "local" (router) and no channel asked for, connect has
        // to end on "local".
        ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client> manager = deviceManager(peer);
        assertEquals(local.getUuid(), manager.connect().getLocalDevice().getUuid());
        assertEquals("local", manager.getChannel());
        manager.close();

        // FILTERED_CHANNELS tries the listed channels in the list's order, going on after any error.
        try (Peer refusing = new Peer("404 Fail")) {
            // The "local" route leads to a Peer answering 404 and the "inet" route to the router,
            // while the list passed to the manager orders "local" first.
            peer = remote("local", refusing.route());
            peer.putToRoutes("inet", local.getRoutes().get("inet"));
            manager = new ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client>(peer,
                    DeviceUtils.getDeviceManagerDescription(), new DiscoveryState.Client.Factory(), Arrays.asList("local", "inet"));
            ConnectOptions options = new ConnectOptions.ConnectOptionsBuilder().setChannelType("FILTERED_CHANNELS").build();
            assertEquals(local.getUuid(), manager.connectWithOptions(options).getLocalDevice().getUuid());
            assertEquals("inet", manager.getChannel());
            // Exactly one request reached the refusing peer, so "local" was tried once and its 404
            // did not stop the attempt on "inet".
            assertEquals(1, refusing.requests.size());
            manager.close();
        }
    }

    /**
     * Builds a remote device record with a fresh random uuid and at most one route; a null channel
     * leaves it without routes, the case asserted as type 1 above.
     */
    private static Device remote(String channel, Address route) {
        Device device = new Device();
        device.setUuid(UUID.randomUUID().toString());
        device.setFriendlyName("peer");
        if (channel != null) {
            device.putToRoutes(channel, route);
        }
        return device;
    }

    /**
     * Targets the device manager service on the given device and leaves the choice of channel to
     * ConnectionManager.
     */
    private static ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client> deviceManager(Device device) {
        return new ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client>(device,
                DeviceUtils.getDeviceManagerDescription(), new DiscoveryState.Client.Factory());
    }

    /**
     * Passes only when connect throws a WptException of the given type; any other exception
     * propagates and fails the test, and close runs either way.
     */
    private static void assertConnectFails(int type, ConnectionManager<?, ?> manager) throws Exception {
        try {
            manager.connect();
            fail("connected");
        } catch (WptException e) {
            assertEquals(type, e.getType());
        } finally {
            manager.close();
        }
    }

    private static Address closedPort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes when the block ends, so
        // nothing listens at the returned address unless another process binds it meanwhile.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return new Address("127.0.0.1", socket.getLocalPort());
        }
    }

    /**
     * A peer device on a loopback socket: it answers each connection with the next status (and
     * headers), records the request headers, and after a 200 serves symmetric discovery calls.
     */
    static class Peer implements Closeable, SymmetricDiscoveryService.Iface {
        /**
         * Bound in the field initializer, so it is listening before the serving thread starts and
         * before route() is read.
         */
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final List<String> requests = new CopyOnWriteArrayList<String>();
        final List<String> probes = new CopyOnWriteArrayList<String>();

        Peer(final String... statuses) throws IOException {
            // Daemon thread, so a peer still blocked in accept does not keep the JVM alive; it
            // handles exactly statuses.length connections, then ends.
            Thread thread = new Thread(() -> serve(statuses), "peer");
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(String[] statuses) {
            // One processor serves every connection and dispatches probe calls to this Peer.
            TProcessor processor = new SymmetricDiscoveryService.Processor<SymmetricDiscoveryService.Iface>(this);
            for (String status : statuses) {
                try (Socket socket = server.accept()) {
                    requests.add(readHeaders(socket.getInputStream()));
                    // A status may carry extra header lines, as in "501
                    // Fail\r\nx-amzn-avail-prots:xp, cp"; the blank line appended ends the
                    // headers, and any Thrift data follows on the same socket.
                    socket.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    TProtocol protocol = new TBinaryProtocol(new TSocket(socket));
                    // This loop only ends when an exception is thrown, usually because the client
                    // closed the socket; a non-200 status skips it, and the socket is closed right
                    // after the reply.
                    while (status.startsWith("200")) {
                        processor.process(protocol, protocol);
                    }
                } catch (Exception e) {
                    // The caller closed the connection.
                }
            }
        }

        /**
         * Reads one byte at a time until the text ends with CRLF CRLF, so no byte after the
         * headers is consumed and Thrift can read from the stream next; a stream that ends first
         * throws.
         */
        private static String readHeaders(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (!out.toString("UTF-8").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("closed");
                }
                out.write(b);
            }
            return out.toString("UTF-8");
        }

        /**
         * Pulls the x-amzn-svc-uuid value out of each recorded request: (?s) lets .* span line
         * breaks, and [^\r]* stops at the end of the header line. A request without the header
         * does not match and is returned whole.
         */
        List<String> sids() {
            List<String> sids = new CopyOnWriteArrayList<String>();
            for (String request : requests) {
                sids.add(request.replaceAll("(?s).*x-amzn-svc-uuid:([^\r]*).*", "$1"));
            }
            return sids;
        }

        Address route() {
            return new Address("127.0.0.1", server.getLocalPort());
        }

        @Override
        public void probe(ServiceRecords records, String channel) {
            // Records the channel the probe names, "local" in the 505 case.
            probes.add(channel);
        }

        @Override
        public void close() throws IOException {
            // Closing the socket makes a pending accept throw; serve catches it, each remaining
            // turn then fails at once, and the thread ends.
            server.close();
        }
    }
}
