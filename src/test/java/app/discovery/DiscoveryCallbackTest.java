/*
 * Robolectric tests for discovery callbacks, which are services hosted on this device through
 * ServiceRegistry. They are registered either through the registrar or straight into a
 * CallbackConnectionCache, and the tests check what they hear as peers' services come and go and
 * when the cache drops them. Each Callback writes every serviceAdded and serviceRemoved call as a
 * string into its calls queue, and it counts the transport failures of its processor as closed
 * connections, which the tests poll to see a connection end. Listener drives one delivery through
 * the cache and records the attempt codes it is told of and the thread it ran on. Every registry
 * hosted during a test is stopped in tearDown before the platform is torn down.
 */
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
import c.a.a.platform.PlatformLogger;
import com.app.core.service.DiscoveryCallbackService;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.DiscoveryFilter;
import lib.link.core.data.ServiceRecords;
import net.melroro.ConnectionManager;
import net.melroro.DeviceUtils;
import net.melroro.Logger;
import net.melroro.NetworkEvent;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryCallbackTest {
    /**
     * Every ServiceRegistry started through host. A test that stops one early removes it from this
     * list first, so tearDown does not stop it a second time.
     */
    private final List<ServiceRegistry> hosted = new ArrayList<ServiceRegistry>();
    private Registrar registrar;

    @Before
    public void setUp() throws Exception {
        // Starts the platform with one stub explorer whose id is "mdns"; the tests below also look
        // up a "tclocal" explorer, which they cast to InternalExplorer.
        registrar = DiscoveryTestSupport.startPlatform(new StubExplorer("mdns"));
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceRegistry registry : hosted) {
            registry.stop();
        }
        // Runs after the hosted registries have stopped, so the platform is torn down last.
        DiscoveryTestSupport.tearDown();
    }

    /** A callback added through the registrar hears of the services of its type. */
    @Test
    public void aCallbackAddedThroughTheRegistrarHearsOfServicesOfItsTypeComingAndGoing() throws Exception {
        Callback callback = host("test.callback");
        // The callback is added over the registry connection, as another process would add it,
        // rather than on the registrar directly.
        var connection = DeviceUtils.getRegistryConnection();
        try {
            // Registers the callback's filter for the "peer.echo" service type; until a service of
            // that type is seen, the filter registry reports a type with no match.
            connection.getClient().addDiscoveryCallback(callback.filter(), "peer.echo");
            assertTrue(registrar.getFilterRegistry().anyTypeUnmatched());

            // Records added through the passive explorer stand for a peer reached on a connection.
            // Of its two services only "peer.echo" is of the callback's type, so exactly one
            // "added" call is expected.
            InternalExplorer passive = (InternalExplorer) registrar.getDeviceManager().findExplorer("tclocal");
            registrar.getDeviceManager().getStore().addRecords(passive, new ServiceRecords(peer("peer", 1000),
                    Arrays.asList(service("peer.clock"), service("peer.echo"))));
            assertEquals("added peer peer.echo tclocal", callback.calls.poll(5, TimeUnit.SECONDS));
            // Once a matching service has been seen, no registered type is left unmatched.
            assertFalse(registrar.getFilterRegistry().anyTypeUnmatched());

            // The peer's channel goes down: the passive explorer loses it with its services.
            registrar.onNetworkEvent(new NetworkEvent(false, "inet"));
            assertEquals("removed peer peer.echo tclocal", callback.calls.poll(5, TimeUnit.SECONDS));

            // Removing the only filter ends the callback's connection; the callback's processor
            // sees the transport end and counts it in closed.
            connection.getClient().removeDiscoveryCallback(callback.filter(), "peer.echo");
            waitFor("the callback's connection to close", () -> callback.closed.get() == 1);
            // The cache is left with no callbacks, and no further call reached the callback after
            // the removal.
            assertTrue(registrar.getCallbackCache().getCallbacks(DiscoveryCallbackService.Iface.class).isEmpty());
            assertTrue(callback.calls.isEmpty());
        } finally {
            connection.close();
        }
    }

    /**
     * The callback of a service that has stopped is dropped at the next matching
     * event, also when its connection was already open, and hears nothing more.
     */
    @Test
    public void theCallbackOfAStoppedServiceIsDropped() throws Exception {
        Callback callback = host("test.callback");
        // Added on the registrar directly, in the same process, unlike the first test.
        registrar.addDiscoveryCallback(callback.filter(), "peer.echo");
        InternalExplorer passive = (InternalExplorer) registrar.getDeviceManager().findExplorer("tclocal");
        registrar.getDeviceManager().getStore().addRecords(passive,
                new ServiceRecords(peer("peer", 1000), Arrays.asList(service("peer.echo"))));
        assertEquals("added peer peer.echo tclocal", callback.calls.poll(5, TimeUnit.SECONDS));
        // Stops the only hosted registry, so the callback's service no longer answers while its
        // filter is still registered.
        hosted.remove(0).stop();
        // A second peer with a matching service triggers another delivery, which the test expects
        // to fail against the stopped service and drop the callback.
        registrar.getDeviceManager().getStore().addRecords(passive,
                new ServiceRecords(peer("second", 1000), Arrays.asList(service("peer.echo"))));
        waitFor("the callback to be dropped",
                () -> registrar.getCallbackCache().getCallbacks(DiscoveryCallbackService.Iface.class).isEmpty());
        assertTrue(callback.calls.isEmpty());
    }

    @Test
    public void theCacheDropsCallbacksByDeviceAndOnSomeFailuresAndTakesOnlyLocalOnes() throws Exception {
        // One service id contains the local device UUID and the other does not, so removal by
        // device can tell them apart.
        Callback mine = host("callback." + DeviceUtils.getLocalDeviceUuid());
        Callback other = host("callback.other");
        CallbackConnectionCache cache = registrar.getCallbackCache();
        // Each callback is registered straight into the cache and gets one delivery first, which
        // proves its connection works before anything is removed.
        for (Callback callback : Arrays.asList(mine, other)) {
            register(cache, callback);
            cache.invokeDiscoveryCallback(callback.filter(), new Listener(null));
            assertEquals("added peer peer.echo mdns", callback.calls.poll(5, TimeUnit.SECONDS));
        }
        // The callbacks of a device are those whose service id contains its UUID.
        cache.removeDeviceCallbacks("");
        // Removing by the local UUID is expected to drop only the callback whose id contains it:
        // its connection closes, a later delivery finds no callback data, and the other callback's
        // connection stays open.
        cache.removeDeviceCallbacks(DeviceUtils.getLocalDeviceUuid());
        waitFor("the connection of the device's callback to close", () -> mine.closed.get() == 1);
        assertEquals(InvokeResult.NO_CALLBACK_DATA, cache.invokeDiscoveryCallback(mine.filter(), new Listener(null)));
        assertEquals(0, other.closed.get());

        // A failed call drops the callback for 1006 or a transport error of type 1; a WptException
        // is judged by its code alone, although it is a transport exception of type 1 as well.
        Object[][] cases = { { new WptException(1006), true }, { new TTransportException(1), true },
                { new WptException(1), false } };
        // Each case re-registers the other callback, since a case that drops it leaves the cache
        // empty, then delivers with a listener that throws the given exception.
        for (Object[] c : cases) {
            TTransportException failure = (TTransportException) c[0];
            register(cache, other);
            Listener listener = new Listener(failure);
            // The delivery itself reports SUCCESS; the failure only shows through onAttempt and
            // through the cache's contents afterwards.
            assertEquals(InvokeResult.SUCCESS, cache.invokeDiscoveryCallback(other.filter(), listener));
            // The listener is told the failure's type as the attempt code.
            assertEquals(Integer.valueOf(failure.getType()), listener.attempts.poll(5, TimeUnit.SECONDS));
            // The listener ran on the cache's own data thread, not on the test thread.
            assertEquals("CallbackConnectionCache_Data", listener.thread);
            // The exception's toString is the assertion message, so a failing case names which
            // exception it was.
            assertEquals(failure.toString(), c[1], cache.getCallbacks(DiscoveryCallbackService.Iface.class).isEmpty());
        }

        // A filter whose device is a peer rather than this device: the registrar must refuse it
        // with IllegalArgumentException and keep no filter for it.
        DiscoveryFilter remote = new DiscoveryFilter(peer("peer", 1000), service("remote.callback"));
        try {
            registrar.addDiscoveryCallback(remote, "peer.echo");
            fail();
        } catch (IllegalArgumentException expected) {
            assertFalse(registrar.getFilterRegistry().hasFilter(remote));
        }
    }

    /**
     * A delivery gives up after three calls that tell of no success, and a call that fails once
     * and then succeeds keeps the callback and tells of no failure.
     */
    @Test
    public void deliveryRetriesEndAndAFailureThatARetryMadeGoodIsNotReported() throws Exception {
        Callback callback = host("callback.retried");
        CallbackConnectionCache cache = registrar.getCallbackCache();
        register(cache, callback);
        // Counts the calls of a listener that always returns false, that is, one that never
        // reports success.
        AtomicInteger unsuccessful = new AtomicInteger();
        // This delivery is expected to call accept three times and then give up, without an
        // exception.
        cache.invokeDiscoveryCallback(callback.filter(), new Listener(null) {
            public boolean accept(DiscoveryCallbackService.Iface client) {
                unsuccessful.incrementAndGet();
                return false;
            }
        });
        // Throws WptException(1006) on its first call, a failure that on its own drops a callback,
        // then delivers normally on the retry.
        Listener failsOnce = new Listener(null) {
            boolean failed;
            public boolean accept(DiscoveryCallbackService.Iface client) throws TException {
                if (!failed) {
                    failed = true;
                    throw new WptException(1006);
                }
                return super.accept(client);
            }
        };
        cache.invokeDiscoveryCallback(callback.filter(), failsOnce);
        // The retry's serviceAdded reaches the callback.
        assertEquals("added peer peer.echo mdns", callback.calls.poll(5, TimeUnit.SECONDS));
        assertEquals(3, unsuccessful.get());
        // No attempt code arrives within a second, so the failure that the retry made good was
        // never passed to onAttempt.
        assertNull(failsOnce.attempts.poll(1, TimeUnit.SECONDS));
        // The callback survived the 1006 failure because the retry succeeded.
        assertFalse(cache.getCallbacks(DiscoveryCallbackService.Iface.class).isEmpty());
    }

    /**
     * Clearing the cache closes the connection that a second connect attempt made, and does not
     * wait forever on a task that is dropping its callback after its connects failed.
     */
    @Test
    public void clearingTheCacheClosesRetriedConnectionsAndFinishesBesideAFailingTask() throws Exception {
        // A cache of its own, which the platform does not clear again when it stops.
        CallbackConnectionCache cache = new CallbackConnectionCache(new Class<?>[] { DiscoveryCallbackService.Iface.class });
        // Not hosted yet, so the first connect attempt to it is refused.
        Callback late = new Callback("callback.late");
        register(cache, late);
        // Hosted once the first connect has failed, so the second attempt connects.
        onFirstConnectFailure(() -> host(late));
        cache.invokeDiscoveryCallback(late.filter(), new Listener(null));
        assertEquals("added peer peer.echo mdns", late.calls.poll(5, TimeUnit.SECONDS));
        // clearAll must close the connection that the retry opened; the callback's closed count
        // shows it.
        cache.clearAll();
        waitFor("the second attempt's connection to close", () -> late.closed.get() == 1);

        // Stopped: after its connects are refused the task drops the callback, while clearAll waits
        // for the task to let go of the connection.
        Callback gone = host("callback.gone");
        // Stops the registry just started, so every connect to this callback is refused.
        hosted.remove(hosted.size() - 1).stop();
        register(cache, gone);
        // clearAll runs on its own daemon thread, so the test can watch it block and still end if
        // it never returns.
        Thread clearing = new Thread(cache::clearAll);
        clearing.setDaemon(true);
        // On the first failed connect, clearAll is started and the cache thread holds inside the
        // log call until clearAll is BLOCKED with "deactivate" on its stack. This forces clearAll
        // to be waiting while the task goes on to drop the callback.
        onFirstConnectFailure(() -> {
            clearing.start();
            waitFor("clearAll to wait for the task", () -> clearing.getState() == Thread.State.BLOCKED
                    && Arrays.toString(clearing.getStackTrace()).contains("deactivate"));
        });
        cache.invokeDiscoveryCallback(gone.filter(), new Listener(null));
        // Once clearing has left NEW the action has run; join then bounds the wait, so a deadlock
        // fails the test instead of hanging it.
        waitFor("the first connect to fail", () -> clearing.getState() != Thread.State.NEW);
        clearing.join(10000);
        assertFalse("clearAll and the task wait on each other", clearing.isAlive());
        // The task still dropped the callback even though clearAll was running beside it.
        assertTrue(cache.getCallbacks(DiscoveryCallbackService.Iface.class).isEmpty());
    }

    /**
     * Like Runnable but allowed to throw, so an action can call host, which throws TException.
     */
    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the thread of the cache when it logs its first failed connect. */
    private static void onFirstConnectFailure(Action action) {
        // A real logger, so every intercepted call is still written out as usual.
        PlatformLogger log = new PlatformLogger(RuntimeEnvironment.getApplication());
        AtomicBoolean fired = new AtomicBoolean();
        // Replaces the metrics sink of Logger with a dynamic proxy that sees every log call made
        // through it.
        Logger.setMetrics((Logger.Metrics) Proxy.newProxyInstance(Logger.Metrics.class.getClassLoader(),
                new Class<?>[] { Logger.Metrics.class }, (proxy, method, args) -> {
                    // Matches an error whose first argument is the tag "CallbackConnectionCache";
                    // compareAndSet lets only the first match run the action, and later failures
                    // pass straight through.
                    if (method.getName().equals("error") && "CallbackConnectionCache".equals(args[0])
                            && fired.compareAndSet(false, true)) {
                        action.run();
                    }
                    // Each call is passed on after the action, so the thread that logged is held
                    // for as long as the action runs.
                    return method.invoke(log, args);
                }));
    }

    private Callback host(String sid) throws TException {
        return host(new Callback(sid));
    }

    /**
     * Starts a ServiceRegistry that serves just this callback and records it for tearDown.
     */
    private Callback host(Callback callback) throws TException {
        ServiceRegistry registry = new ServiceRegistry(new ServiceRegistry.Builder(Arrays.<BaseServer>asList(callback)));
        registry.start();
        hosted.add(registry);
        return callback;
    }

    /**
     * Registers straight into the given cache with a Thrift client factory, bypassing the
     * registrar.
     */
    private static void register(CallbackConnectionCache cache, Callback callback) {
        cache.registerCallback(callback.filter(), new DiscoveryCallbackService.Client.Factory(),
                DiscoveryCallbackService.Iface.class);
    }

    /** A discovery callback service hosted on this device; it counts the connections that ended. */
    static class Callback extends BaseServer implements DiscoveryCallbackService.Iface {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        final AtomicInteger closed = new AtomicInteger();

        /**
         * Passes null to the base server; the service description comes from discoveredService,
         * which is set right after.
         */
        Callback(String sid) {
            super(null);
            discoveredService = service(sid);
        }

        DiscoveryFilter filter() {
            // Builds a new filter on each call; the tests use separate filter() results for
            // registering and for delivering, so the cache must match equal filters.
            return new DiscoveryFilter(DeviceUtils.getLocalDevice(false), getDescription());
        }

        public void serviceAdded(Device device, DiscoveredService service, String explorerId) {
            // Strings of the form "added <uuid> <sid> <explorer>" are what the tests compare
            // against.
            calls.add("added " + device.getUuid() + " " + service.getSid() + " " + explorerId);
        }

        public void serviceRemoved(Device device, DiscoveredService service, String explorerId) {
            calls.add("removed " + device.getUuid() + " " + service.getSid() + " " + explorerId);
        }

        @Override
        public TProcessor createProcessor() {
            TProcessor processor = new DiscoveryCallbackService.Processor<DiscoveryCallbackService.Iface>(this);
            // Wraps the Thrift processor so a TTransportException, thrown when the client's
            // transport ends, is counted before it is rethrown to the server.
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
        /**
         * Codes given to onAttempt, which the tests poll to see which failures were reported.
         */
        final BlockingQueue<Integer> attempts = new LinkedBlockingQueue<Integer>();
        private final TException failure;
        /**
         * Written on the cache's thread and read on the test thread, so volatile.
         */
        volatile String thread;

        Listener(TException failure) {
            this.failure = failure;
        }

        public boolean accept(DiscoveryCallbackService.Iface client) throws TException {
            // Recorded before anything can fail, so the thread is known even for a failing call.
            thread = Thread.currentThread().getName();
            if (failure != null) {
                throw failure;
            }
            // With no failure set, sends one serviceAdded for "peer.echo" on peer "peer" from
            // "mdns" and reports success by returning true.
            client.serviceAdded(peer("peer", 1000), service("peer.echo"), "mdns");
            return true;
        }

        public void onAttempt(int code) {
            attempts.add(code);
        }
    }
}
