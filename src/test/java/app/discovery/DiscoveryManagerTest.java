/*
 * Robolectric tests of DiscoveryManager and the code around it: calls fanned out to the stub
 * explorers "mdns" and "extra", found and lost devices updating a DeviceRegistry, a
 * DeviceServicesRecord merging the routes that explorers report, the DiscoveryState service
 * reached over the inet channel, re-announcement of service changes, devices first seen on a
 * connection, and platform restart and Wi-Fi changes. Most tests run against the platform started
 * in setUp; one builds its own DiscoveryManager over a stub PlatformManager that logs each event
 * as a string. Each StubExplorer keeps the names of calls it got in calls and the deltas it was
 * handed in deltas.
 */
package app.discovery;

import static app.discovery.DiscoveryTestSupport.peer;
import static app.discovery.DiscoveryTestSupport.service;
import static app.discovery.DiscoveryTestSupport.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;

import app.discovery.DiscoveryTestSupport.StubExplorer;
import c.a.a.platform.PlatformTestSupport;
import com.app.core.service.DiscoveryState;
import lib.link.core.data.Address;
import lib.link.core.data.Device;
import lib.link.core.data.DeviceType;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.ServiceRecords;
import net.melroro.ConnectionManager;
import net.melroro.DeviceUtils;
import net.melroro.NetworkEvent;
import org.apache.thrift.TException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {
    private final StubExplorer mdns = new StubExplorer("mdns");
    private final StubExplorer extra = new StubExplorer("extra");
    private Registrar registrar;
    private LoopbackPeer peer;

    @Before
    public void setUp() throws Exception {
        registrar = DiscoveryTestSupport.startPlatform(mdns, extra);
        // Drops the deltas the explorers received during startup, so each test indexes its own
        // deltas from zero.
        mdns.deltas.clear();
        extra.deltas.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Only the test that opens a LoopbackPeer sets it.
        if (peer != null) {
            peer.close();
        }
        DiscoveryTestSupport.tearDown();
    }

    @Test
    public void explorerCallsReachEveryExplorerAndNameTheOnesThatFail() {
        DiscoveryManager discovery = registrar.getDeviceManager();
        // With null arguments each call reaches both explorers, in the order made.
        discovery.startDiscoverable(0, null);
        discovery.startSearch(null, null, true);
        discovery.stopSearch(null);
        discovery.stopDiscoverable(null);
        List<String> all = Arrays.asList("enableDiscoverable", "search", "stopSearch", "disableDiscoverable");
        assertEquals(all, mdns.calls);
        assertEquals(all, extra.calls);

        // Once extra fails, startSearch still reaches mdns, as its fifth call, but throws
        // IllegalStateException whose message ends with the ids that failed.
        extra.failing = true;
        try {
            discovery.startSearch(null, null, true);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("ids=[extra]"));
        }
        assertEquals("search", mdns.calls.get(4));
        try {
            // An id with no explorer is a failure too and is listed the same way, while mdns
            // succeeds.
            discovery.stopDiscoverable(Arrays.asList("mdns", "gone"));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("ids=[gone]"));
        }
    }

    @Test
    public void aDisplayFoundAgainIsLostThenFoundWithItsServicesAndTheLocalDeviceIsRejected() {
        List<String> events = new ArrayList<String>();
        DeviceRegistry registry = new DeviceRegistry();
        // A manager independent of the running platform, over a stub PlatformManager that logs
        // each event; the second argument is the map factory it is given.
        DiscoveryManager manager = new DiscoveryManager(new PlatformManager() {
            public DeviceRegistry getRegistry() { return registry; }
            public ServiceDelta getServiceDelta() { return new ServiceDelta(); }
            public void onDeviceFound(Provider e, Device d) { events.add("found " + d.getUuid()); }
            public void onDeviceLost(Provider e, Device d) { events.add("lost " + d.getUuid()); }
            public void onServicesAdded(Provider e, DiscoveredService s, Device d) { events.add("added " + s.getSid()); }
            public void onServicesRemoved(Provider e, DiscoveredService s, Device d) { events.add("removed " + s.getSid()); }
            public void register(Provider e) { }
            public void deregister(Provider e) { }
        }, ConcurrentHashMap::new);

        Device display = peer("display", 1000);
        // Found again, even unchanged, a display is expected to be reported lost and found, with
        // its services removed and added back.
        display.setDeviceType(DeviceType.WHISPERCAST_DISPLAY.getValue());
        assertTrue(manager.onDeviceFound(mdns, display));
        manager.onServicesAdded(mdns, service("cast"), display);
        events.clear();
        assertTrue(manager.onDeviceFound(mdns, display.deepCopy()));
        assertEquals(Arrays.asList("removed cast", "lost display", "found display", "added cast"), events);
        // The registry still holds the display's service afterwards.
        assertEquals("cast", registry.getServices("display").get(0).getSid());

        // Another device found again is only updated when its record changed.
        Device box = peer("box", 1000);
        manager.onDeviceFound(mdns, box);
        events.clear();
        // An unchanged copy returns false with no event, a new port returns true and is reported
        // found again, and the local device is refused, so exactly one event is logged.
        assertFalse(manager.onDeviceFound(mdns, box.deepCopy()));
        assertTrue(manager.onDeviceFound(mdns, peer("box", 2000)));
        assertFalse(manager.onDeviceFound(mdns, DeviceUtils.getLocalDevice(false)));
        assertEquals(2000, registry.getDevice("box", true).getRoutes().get("inet").getPort());
        assertEquals(Collections.singletonList("found box"), events);
    }

    @Test
    public void aRecordTakesItsRouteFromTheExplorersItEnables() {
        // A record for "peer" built from a device on port 1000, with no explorer enabled yet, so
        // getRecord(true) gives null.
        StubExplorer tclocal = new StubExplorer("tclocal");
        Address route1000 = new Address("127.0.0.1", 1000);
        DeviceServicesRecord record = new DeviceServicesRecord(peer("peer", 1000));
        assertNull(record.getRecord(true));
        // enable returns true for an explorer not yet enabled, and false when the same explorer is
        // enabled again with the same route.
        assertTrue(record.enable(tclocal, peer("peer", 2000)));
        assertTrue(record.enable(mdns, peer("peer", 1000)));
        assertFalse(record.enable(mdns, peer("peer", 1000)));
        // mdns comes first for the inet route; every explorer's route is kept under its id.
        assertEquals(route1000, record.getRecord(true).getRoutes().get("inet"));
        assertEquals(2000, record.getAllRoutes().getRoutes().get("tclocal").getPort());
        // With these explorers the filtered record carries no routes.
        assertTrue(record.buildFilteredRecord().getRoutes().isEmpty());

        // Disabling mdns disables the explorers whose inet route disagrees with its own.
        assertTrue(record.disable(mdns));
        assertFalse(record.disable(mdns));
        assertFalse(record.isEnabled("tclocal"));
        // With no explorer enabled getRecord(true) is null, while getRecord(false) still gives the
        // last inet route.
        assertNull(record.getRecord(true));
        assertEquals(route1000, record.getRecord(false).getRoutes().get("inet"));
        record.enable(mdns, peer("peer", 1000));
        // With agreeing routes tclocal stays enabled when mdns is disabled and supplies the inet
        // route.
        record.enable(tclocal, peer("peer", 1000));
        record.disable(mdns);
        assertEquals(route1000, record.getRecord(true).getRoutes().get("inet"));

        // Routes A, A, B: each explorer gets the index of the first earlier one whose route differs.
        record.enable(extra, peer("peer", 1000));
        record.enable(tclocal, peer("peer", 2000));
        assertEquals("INET_EXPLORERS_extra_mdns_tclocal_0.1.0",
                record.explorersKey(new TreeSet<String>(Arrays.asList("extra", "mdns", "tclocal"))));
    }

    @Test
    public void deviceManagerServiceAnswersFromTheRegistry() throws Exception {
        // Reached over the inet channel, as another device reaches it.
        Device overInet = peer("this-device-over-inet", DeviceUtils.getLocalDevice(false).getRoutes().get("inet").getPort());
        var connection = new ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client>(overInet,
                DeviceUtils.getDeviceManagerDescription(), new DiscoveryState.Client.Factory());
        try {
            DiscoveryState.Iface manager = connection.connect();
            assertEquals("inet", connection.getChannel());
            String local = DeviceUtils.getLocalDeviceUuid();
            assertEquals(local, manager.getLocalDevice().getUuid());
            assertEquals(sids(registrar.getLocalServices()), sids(manager.getAllServices().getServices()));
            // The same service is looked up by id through three different calls, each expected to
            // give capability flags 3.
            assertEquals(3, manager.getServiceById("example.echo").getCapabilityFlags());
            assertEquals(3, manager.getServicesById("example.echo").getServices().get(0).getCapabilityFlags());
            assertEquals(3, manager.getDeviceById("example.echo").getCallbackService().getCapabilityFlags());
            // Only public services are offered to other devices.
            assertFalse(sids(registrar.getServices(DeviceUtils.getLocalDevice(false))).contains("example.echo"));

            Device other = peer("peer", 1000);
            // Sending a peer's records returns this device's records; the peer's services are
            // stored afterwards, which is why the test waits for them.
            ServiceRecords reply = manager.exchangeServices(
                    new ServiceRecords(other, Collections.singletonList(service("peer.echo"))), "mdns");
            assertEquals(local, reply.getDevice().getUuid());
            waitFor("the peer's services", () -> !registrar.getServices(other).isEmpty());
            // addServices and removeServices are checked at once, with no wait.
            manager.addServices(other, Collections.singletonList(service("peer.more")), "mdns");
            assertEquals(sids(Arrays.asList(service("peer.echo"), service("peer.more"))), sids(registrar.getServices(other)));
            manager.removeServices(other, Collections.singletonList(service("peer.echo")), "mdns");
            assertEquals(sids(Arrays.asList(service("peer.more"))), sids(registrar.getServices(other)));

            // Forgetting the external devices keeps this one, and clears every explorer.
            registrar.getDeviceManager().clearExternalDevices();
            assertNull(registrar.getDevice("peer"));
            // Only this device remains in the registry.
            assertEquals(1, registrar.getRegistry().getDevices(true).size());
            assertEquals(Collections.singletonList("clear"), extra.calls);
        } finally {
            connection.close();
        }
    }

    @Test
    public void reAnnounceHandsOneDeltaToEveryExplorerAndNetworkEventsReAnnounceTheirChannels()
            throws Exception {
        // Each change after the explorers took the records is handed to them at once.
        registrar.deregisterService("example.clock");
        registrar.registerService(service("example.extra"));
        assertSame(mdns.deltas.get(0), extra.deltas.get(0));
        assertEquals(Collections.singleton("example.clock"), mdns.deltas.get(0).removed);
        assertEquals("example.extra", mdns.deltas.get(1).added.get(0).getSid());
        // A refresh with false still hands a delta, with nothing added.
        registrar.refreshRegistration(false);
        assertTrue(mdns.deltas.get(2).added.isEmpty());

        // A network event re-announces the channels it affects: "local" is none of the explorers'.
        mdns.deltas.clear();
        extra.deltas.clear();
        // Two of the three events concern inet, so two re-announcements per explorer are awaited.
        registrar.onNetworkEvent(new NetworkEvent(false, "inet"));
        registrar.onNetworkEvent(new NetworkEvent(true, "local"));
        registrar.onNetworkEvent(new NetworkEvent(true, "inet"));
        waitFor("two re-announces", () -> mdns.deltas.size() == 2 && extra.deltas.size() == 2);
    }

    @Test
    public void aDeviceFirstSeenOnAConnectionIsExchangedWithAndReportedByThePassiveExplorer() throws Exception {
        peer = new LoopbackPeer("peer", "peer.clock");
        Device device = peer.getDevice();
        // Found with no explorer: the device is exchanged with over its connection, and the peer
        // receives this device's records.
        registrar.getDeviceManager().processFoundDevice(device, null);
        waitFor("the peer's services", () -> !registrar.getServices(device).isEmpty());
        assertEquals(DeviceUtils.getLocalDeviceUuid(), peer.received.getDevice().getUuid());

        // Still known through the passive explorer once mdns loses it, until its channel goes down.
        registrar.getDeviceManager().onDeviceLost(mdns, device);
        assertNotNull(registrar.getDevice("peer"));
        registrar.onNetworkEvent(new NetworkEvent(false, "inet"));
        assertNull(registrar.getDevice("peer"));
    }

    /** The explorers start again after a restart, on the route that the router serves. */
    @Test
    public void aRestartedPlatformKeepsItsExplorers() throws Exception {
        // Stops and restarts the same platform instance; the stub explorer is expected to be the
        // same object afterwards.
        c.a.a.platform.PlatformManager platform = c.a.a.platform.PlatformManager.peekInstance();
        platform.stop();
        platform.start();
        assertSame(mdns, registrar.getDeviceManager().findExplorer("mdns"));
        // The test polls until DiscoveryState answers on the explorer's route, then checks that
        // the platform reports that route as its inet route.
        waitFor("the router on the explorer's route", () -> answersOn(mdns.route));
        assertEquals(mdns.route, platform.getStatus(false).getRoutes().get("inet"));
    }

    /** When the Wi-Fi address changes, the "inet" route and its router move to it. */
    @Test
    public void theInetRouteFollowsTheWifiAddress() throws Exception {
        // Points Wi-Fi at a second loopback address and broadcasts a connectivity change so the
        // platform picks it up.
        PlatformTestSupport.pointWifiAt("127.0.0.2");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        c.a.a.platform.PlatformManager platform = c.a.a.platform.PlatformManager.peekInstance();
        waitFor("the router on the new address", () -> {
            Address route = platform.getStatus(false).getRoutes().get("inet");
            return route.getHost().equals("127.0.0.2") && answersOn(route);
        });
        // The recreated router has the explorers announce the route again.
        waitFor("a re-announcement", () -> !mdns.deltas.isEmpty());
    }

    /**
     * True only when a DiscoveryState client on the given inet route gets this device's UUID back;
     * any TException, such as nothing listening there yet, counts as false.
     */
    private static boolean answersOn(Address route) {
        Device overInet = new Device("this device", "this-device-over-inet", 0);
        overInet.putToRoutes("inet", route);
        var connection = new ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client>(overInet,
                DeviceUtils.getDeviceManagerDescription(), new DiscoveryState.Client.Factory());
        try {
            return DeviceUtils.getLocalDeviceUuid().equals(connection.connect().getLocalDevice().getUuid());
        } catch (TException e) {
            return false;
        } finally {
            connection.close();
        }
    }

    /**
     * A sorted set of sids, so comparisons ignore order and duplicates.
     */
    private static TreeSet<String> sids(List<DiscoveredService> services) {
        TreeSet<String> sids = new TreeSet<String>();
        for (DiscoveredService service : services) {
            sids.add(service.getSid());
        }
        return sids;
    }
}
