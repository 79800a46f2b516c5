/*
 * Tests DefaultExplorer without multicast: mDNS ServiceInfo objects are passed straight to
 * onServiceResolved and onServiceRemoved, and a LoopbackPeer plays the device found. One test
 * checks that services started and stopped locally are pushed to a peer the platform has already
 * exchanged with; the other follows a peer from discovery through service exchange and registry
 * queries to its removal.
 */
package lib.link.core.host.impl.explorer;

import static org.junit.Assert.*;

import app.discovery.DeviceEventListener;
import app.discovery.DiscoveryTestSupport;
import app.discovery.LoopbackPeer;
import app.discovery.PlatformManager;
import app.discovery.RecordDelta;
import app.discovery.Registrar;
import app.server.BaseServer;
import app.server.ServiceRegistry;
import com.app.core.service.DiscoveryContext;
import lib.link.core.data.Address;
import lib.link.core.data.Device;
import net.melroro.DeviceUtils;
import org.apache.thrift.TProcessor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class DefaultExplorerTest {
    private LoopbackPeer peer;

    @After
    public void tearDown() throws Exception {
        // peer stays null if a test failed before creating it; its router is closed before the
        // platform is torn down.
        if (peer != null) {
            peer.close();
        }
        DiscoveryTestSupport.tearDown();
    }

    /** Services started or stopped here reach the devices that already know this one. */
    @Test
    public void servicesStartedAndStoppedHereReachTheDevicesThatKnowThisOne() throws Exception {
        // An mDNS explorer that starts no mDNS.
        DefaultExplorer explorer = new DefaultExplorer(RuntimeEnvironment.getApplication()) {
            // Overriding start to keep only the listener means no mDNS is opened, while the
            // explorer still reports devices to the platform.
            @Override
            public synchronized void start(DeviceEventListener listener, PlatformManager platform, RecordDelta records) {
                setListener(listener);
            }
        };
        // The StubExplorer lets startPlatform wait for the announcement at start before the test
        // goes on.
        DiscoveryTestSupport.startPlatform(new DiscoveryTestSupport.StubExplorer("extra"), explorer);
        peer = new LoopbackPeer("peer-1");
        explorer.onServiceResolved(resolved("peer-1", peer.getDevice().getRoutes().get("inet").getPort()), "127.0.0.1");
        DiscoveryTestSupport.waitFor("the first exchange", () -> peer.received != null);

        BaseServer server = new BaseServer(null) {
            {
                // The instance initializer sets the description the registry publishes;
                // createProcessor returns null, as no call to it is made in this test.
                discoveredService = DiscoveryTestSupport.service("test.started");
            }

            @Override
            public TProcessor createProcessor() {
                return null;
            }
        };
        ServiceRegistry registry = new ServiceRegistry(new ServiceRegistry.Builder(Collections.singletonList(server)));
        // Starting the registry publishes test.started; it reaches the peer on another thread,
        // hence the wait.
        registry.start();
        DiscoveryTestSupport.waitFor("the started service to reach the peer",
                () -> peer.received.getServices().contains(server.getDescription()));
        registry.stop();
        // Stopping the registry makes the platform send removeServices, whose sid the peer
        // records.
        DiscoveryTestSupport.waitFor("the stopped service to reach the peer", () -> peer.removed.contains("test.started"));
    }

    private static ServiceInfo resolved(String uuid, int port) {
        // TXT entries the explorer reads: uuid, name "Peer", type "0" and version "3"; the asserts
        // below see name and version come through.
        Map<String, String> txt = new HashMap<String, String>();
        txt.put(DefaultExplorer.TXT_UUID, uuid);
        txt.put(DefaultExplorer.TXT_NAME, "Peer");
        txt.put(DefaultExplorer.TXT_TYPE, "0");
        txt.put(DefaultExplorer.TXT_VERSION, "3");
        return ServiceInfo.create(DefaultExplorer.SERVICE_TYPE, uuid, port, 0, 0, txt);
    }

    /** A peer found by mDNS is recorded, services are exchanged with it, and it is lost. */
    @Test
    public void discoversAPeerAndItsServicesThenLosesIt() throws Exception {
        // A StubExplorer with id "mdns" replaces the real mDNS explorer, and a separate
        // DefaultExplorer is wired by hand to the registrar's device manager.
        Registrar registrar = DiscoveryTestSupport.startPlatform(new DiscoveryTestSupport.StubExplorer("mdns"));
        peer = new LoopbackPeer("peer-1", "peer.echo");
        int port = peer.getDevice().getRoutes().get("inet").getPort();
        DefaultExplorer explorer = new DefaultExplorer(RuntimeEnvironment.getApplication());
        explorer.setListener(registrar.getDeviceManager());

        Device found = explorer.onServiceResolved(resolved("peer-1", port), "127.0.0.1");
        assertEquals("Peer", found.getFriendlyName());
        assertEquals(3, found.getVersion());
        // The exchange with the peer runs on another thread, so the peer's services are polled
        // for.
        DiscoveryTestSupport.waitFor("the peer's services", () -> !registrar.getServices(found).isEmpty());
        // The peer got this device's records in the exchange.
        assertEquals(DeviceUtils.getLocalDeviceUuid(), peer.received.getDevice().getUuid());
        assertTrue(peer.received.getServices().contains(DeviceUtils.getRegistrarDescription()));

        // Queries go through the platform's own registry connection, which finally closes even if
        // an assert fails.
        var connection = DeviceUtils.getRegistryConnection();
        try {
            DiscoveryContext.Iface rpc = connection.getClient();
            assertEquals("peer.echo", rpc.getServices(found).get(0).getSid());
            assertEquals(new Address("127.0.0.1", port), rpc.getDevice("peer-1").getRoutes().get("inet"));
            assertEquals("peer-1", rpc.getConnectionInfo("peer-1").getDevice().getUuid());

            // A removal carries no TXT record: the instance name is the UUID.
            assertNotNull(explorer.onServiceRemoved(ServiceInfo.create(DefaultExplorer.SERVICE_TYPE, "peer-1", port, "")));
            assertNull(rpc.getDevice("peer-1"));
            assertTrue(rpc.getServices(found).isEmpty());
            assertTrue(explorer.getDevices().isEmpty());
        } finally {
            connection.close();
        }
    }
}
