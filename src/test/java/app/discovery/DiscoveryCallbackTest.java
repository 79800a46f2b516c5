package app.discovery;

import static app.discovery.DiscoveryTestSupport.peer;
import static app.discovery.DiscoveryTestSupport.service;
import static app.discovery.DiscoveryTestSupport.waitFor;
import static org.junit.Assert.*;

import app.discovery.CallbackConnectionCache.InvokeResult;
import app.discovery.DiscoveryTestSupport.StubExplorer;
import app.server.BaseServer;
import app.server.ServiceRegistry;
import c.a.a.exception.WptException;
import com.app.core.service.DiscoveryCallbackService;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.DiscoveryFilter;
import lib.link.core.data.ServiceRecords;
import net.melroro.ConnectionManager;
import net.melroro.DeviceUtils;
import net.melroro.NetworkEvent;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryCallbackTest {
    private final List<ServiceRegistry> hosted = new ArrayList<ServiceRegistry>();
    private Registrar registrar;

    @Before
    public void setUp() throws Exception {
        registrar = DiscoveryTestSupport.startPlatform(new StubExplorer("mdns"));
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceRegistry registry : hosted) {
            registry.stop();
        }
        DiscoveryTestSupport.tearDown();
    }

    /** Issue 6: a callback added through the registrar hears of the services of its type. */
    @Test
    public void aCallbackAddedThroughTheRegistrarHearsOfServicesOfItsTypeComingAndGoing() throws Exception {
        Callback callback = host("test.callback");
        var connection = DeviceUtils.getRegistryConnection();
        try {
            connection.getClient().addDiscoveryCallback(callback.filter(), "peer.echo");
            assertTrue(registrar.getFilterRegistry().anyTypeUnmatched());

            InternalExplorer passive = (InternalExplorer) registrar.getDeviceManager().findExplorer("tclocal");
            registrar.getDeviceManager().getStore().addRecords(passive, new ServiceRecords(peer("peer", 1000),
                    Arrays.asList(service("peer.clock"), service("peer.echo"))));
            assertEquals("added peer peer.echo tclocal", callback.calls.poll(5, TimeUnit.SECONDS));
            assertFalse(registrar.getFilterRegistry().anyTypeUnmatched());

            // The peer's channel goes down: the passive explorer loses it with its services.
            registrar.onNetworkEvent(new NetworkEvent(false, "inet"));
            assertEquals("removed peer peer.echo tclocal", callback.calls.poll(5, TimeUnit.SECONDS));

            connection.getClient().removeDiscoveryCallback(callback.filter(), "peer.echo");
            waitFor("the callback's connection to close", () -> callback.closed.get() == 1);
            assertTrue(registrar.getCallbackCache().getCallbacks(DiscoveryCallbackService.Iface.class).isEmpty());
            assertTrue(callback.calls.isEmpty());
        } finally {
            connection.close();
        }
    }

    /**
     * Issues 11 and 15: the callback of a service that has stopped is dropped at the next matching
     * event, also when its connection was already open, and hears nothing more.
     */
    @Test
    public void theCallbackOfAStoppedServiceIsDropped() throws Exception {
        Callback callback = host("test.callback");
        registrar.addDiscoveryCallback(callback.filter(), "peer.echo");
        InternalExplorer passive = (InternalExplorer) registrar.getDeviceManager().findExplorer("tclocal");
        registrar.getDeviceManager().getStore().addRecords(passive,
                new ServiceRecords(peer("peer", 1000), Arrays.asList(service("peer.echo"))));
        assertEquals("added peer peer.echo tclocal", callback.calls.poll(5, TimeUnit.SECONDS));
        hosted.remove(0).stop();
        registrar.getDeviceManager().getStore().addRecords(passive,
                new ServiceRecords(peer("second", 1000), Arrays.asList(service("peer.echo"))));
        waitFor("the callback to be dropped",
                () -> registrar.getCallbackCache().getCallbacks(DiscoveryCallbackService.Iface.class).isEmpty());
        assertTrue(callback.calls.isEmpty());
    }

    @Test
    public void theCacheDropsCallbacksByDeviceAndOnSomeFailuresAndTakesOnlyLocalOnes() throws Exception {
        Callback mine = host("callback." + DeviceUtils.getLocalDeviceUuid());
        Callback other = host("callback.other");
        CallbackConnectionCache cache = registrar.getCallbackCache();
        for (Callback callback : Arrays.asList(mine, other)) {
            register(cache, callback);
            cache.invokeDiscoveryCallback(callback.filter(), new Listener(null));
            assertEquals("added peer peer.echo mdns", callback.calls.poll(5, TimeUnit.SECONDS));
        }
        // The callbacks of a device are those whose service id contains its UUID.
        cache.removeDeviceCallbacks("");
        cache.removeDeviceCallbacks(DeviceUtils.getLocalDeviceUuid());
        waitFor("the connection of the device's callback to close", () -> mine.closed.get() == 1);
        assertEquals(InvokeResult.NO_CALLBACK_DATA, cache.invokeDiscoveryCallback(mine.filter(), new Listener(null)));
        assertEquals(0, other.closed.get());

        // A failed call drops the callback for 1006 or a transport error of type 1; a WptException
        // is judged by its code alone, although it is a transport exception of type 1 as well.
        Object[][] cases = { { new WptException(1006), true }, { new TTransportException(1), true },
                { new WptException(1), false } };
        for (Object[] c : cases) {
            TTransportException failure = (TTransportException) c[0];
            register(cache, other);
            Listener listener = new Listener(failure);
            assertEquals(InvokeResult.SUCCESS, cache.invokeDiscoveryCallback(other.filter(), listener));
            assertEquals(Integer.valueOf(failure.getType()), listener.attempts.poll(5, TimeUnit.SECONDS));
            assertEquals("CallbackConnectionCache_Data", listener.thread);
            assertEquals(failure.toString(), c[1], cache.getCallbacks(DiscoveryCallbackService.Iface.class).isEmpty());
        }

        DiscoveryFilter remote = new DiscoveryFilter(peer("peer", 1000), service("remote.callback"));
        try {
            registrar.addDiscoveryCallback(remote, "peer.echo");
            fail();
        } catch (IllegalArgumentException expected) {
            assertFalse(registrar.getFilterRegistry().hasFilter(remote));
        }
    }

    private Callback host(String sid) throws TException {
        Callback callback = new Callback(sid);
        ServiceRegistry registry = new ServiceRegistry(new ServiceRegistry.Builder(Arrays.<BaseServer>asList(callback)));
        registry.start();
        hosted.add(registry);
        return callback;
    }

    private static void register(CallbackConnectionCache cache, Callback callback) {
        cache.registerCallback(callback.filter(), new DiscoveryCallbackService.Client.Factory(),
                DiscoveryCallbackService.Iface.class);
    }

    /** A discovery callback service hosted on this device; it counts the connections that ended. */
    static class Callback extends BaseServer implements DiscoveryCallbackService.Iface {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        final AtomicInteger closed = new AtomicInteger();

        Callback(String sid) {
            super(null);
            discoveredService = service(sid);
        }

        DiscoveryFilter filter() {
            return new DiscoveryFilter(DeviceUtils.getLocalDevice(false), getDescription());
        }

        public void serviceAdded(Device device, DiscoveredService service, String explorerId) {
            calls.add("added " + device.getUuid() + " " + service.getSid() + " " + explorerId);
        }

        public void serviceRemoved(Device device, DiscoveredService service, String explorerId) {
            calls.add("removed " + device.getUuid() + " " + service.getSid() + " " + explorerId);
        }

        @Override
        public TProcessor createIface() {
            TProcessor processor = new DiscoveryCallbackService.Processor<DiscoveryCallbackService.Iface>(this);
            return (in, out) -> {
                try {
                    processor.process(in, out);
                } catch (TTransportException e) {
                    closed.incrementAndGet();
                    throw e;
                }
            };
        }
    }

    /** Tells the callback of a service added, or fails with the given exception. */
    static class Listener implements ConnectionManager.ConnectionListener<DiscoveryCallbackService.Iface> {
        final BlockingQueue<Integer> attempts = new LinkedBlockingQueue<Integer>();
        private final TException failure;
        volatile String thread;

        Listener(TException failure) {
            this.failure = failure;
        }

        public boolean accept(DiscoveryCallbackService.Iface client) throws TException {
            thread = Thread.currentThread().getName();
            if (failure != null) {
                throw failure;
            }
            client.serviceAdded(peer("peer", 1000), service("peer.echo"), "mdns");
            return true;
        }

        public void onAttempt(int code) {
            attempts.add(code);
        }
    }
}
