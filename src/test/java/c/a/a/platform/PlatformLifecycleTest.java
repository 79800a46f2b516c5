/*
 * Runs the whole platform through create, start, stop and restart under Robolectric and checks
 * what each step leaves behind: the stored device uuid, the routes and whether their ports accept
 * connections, the services hosted from app metadata, the registered broadcast receivers and the
 * platform thread. A Recorder listener captures the order of lifecycle and network events. After
 * each test tearDown clears the singleton so the next test can call create again.
 */
package c.a.a.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.platform.services.PlatformCoreManager;
import c.a.a.f.listeners.HeartbeatListener;
import c.a.a.f.listeners.LifecycleListener;
import c.a.a.f.listeners.NetworkListener;
import lib.link.core.data.Address;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.host.impl.time.TimeChangeReceiver;
import net.melroro.DeviceUtils;
import net.melroro.NetworkEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.Socket;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlatformLifecycleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Notes every platform event it is told of. */
    static class Recorder implements LifecycleListener, HeartbeatListener, NetworkListener {
        /**
         * Copy-on-write because events may arrive on platform threads while the test thread reads
         * the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        public void onStart() { events.add("start"); }
        public void onStop() { events.add("stop"); }
        public void onResume() { events.add("resume"); }
        /**
         * Records whether each network event affects "inet", so "network inet=true" marks a change
         * reaching that channel.
         */
        public void onNetworkEvent(NetworkEvent e) { events.add("network inet=" + e.affects("inet")); }
    }

    @After
    public void tearDown() {
        PlatformTestSupport.tearDown();
    }

    @Test
    public void hostsDeclaredServicesAndStopsCleanly() throws Exception {
        // Must happen before create so the platform finds a Wi-Fi address and builds an "inet"
        // route.
        PlatformTestSupport.pointWifiAtLoopback();
        PlatformManager platform = PlatformManager.create(new PlatformContext(app));
        // With an "inet" address the mDNS explorer would start and send multicast; not searched here.
        PlatformCoreManager.getInstance().removeExplorer("mdns");
        Recorder recorder = new Recorder();
        platform.addEventListener(recorder);
        platform.start();

        Device local = platform.getStatus(false);
        // The uuid is persisted in the app's preferences under "uuid", which is what lets a later
        // platform reuse it.
        assertEquals(local.getUuid(), app.getSharedPreferences("WhisperLinkUUIDFile", Context.MODE_PRIVATE).getString("uuid", null));
        assertEquals(local.getUuid(), platform.getPlatformVersion());
        assertNotNull(local.getDescription());
        // Both channels have routes only because Wi-Fi was pointed at loopback above.
        assertEquals(Set.of("local", "inet"), local.getRoutes().keySet());
        // example.echo and example.clock come from the app's metadata; the next test clears it and
        // they vanish.
        assertTrue(localSids().containsAll(List.of("example.echo", "example.clock", DeviceUtils.REGISTRAR_SID)));
        assertTrue(hasReceiver(NetworkChangeReceiver.class) && hasReceiver(TimeChangeReceiver.class));
        platform.notifyForeground();
        // The connectivity broadcast reaches the platform's receiver and the listener hears of it
        // asynchronously, hence the wait before the order check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> recorder.events.contains("network inet=true"));
        // Order pinned: start from start, resume from notifyForeground, then the network event.
        assertEquals(List.of("start", "resume", "network inet=true"), recorder.events);
        assertTrue(ShadowLog.getLogsForTag("WhisperLink").stream().anyMatch(l -> l.msg.equals("PlatformManager - Started.")));

        platform.stop();
        // Index 3 because stop follows the three events above.
        assertEquals("stop", recorder.events.get(3));
        for (Address route : local.getRoutes().values()) {
            // Ports come from the status read before stop; each must now refuse connections.
            assertFalse("port " + route.getPort() + " still open", accepts(route));
        }
        assertFalse(hasReceiver(NetworkChangeReceiver.class) || hasReceiver(TimeChangeReceiver.class));
        // The thread named GenericAndroidPlatform may end after stop returns, so its absence is
        // polled.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("GenericAndroidPlatform")));

        platform.start();
        // After a restart the routes are read afresh and polled until every port accepts.
        waitFor(() -> platform.getStatus(false).getRoutes().values().stream().allMatch(PlatformLifecycleTest::accepts));

        // A new platform in the same app keeps the device identity.
        PlatformTestSupport.tearDown();
        // tearDown drops the singleton, yet the new platform reads back the stored uuid.
        assertEquals(local.getUuid(), PlatformManager.create(new PlatformContext(app)).getStatus(false).getUuid());
    }

    @Test
    public void appWithoutMetaDataHostsNothingAndStillStarts() throws Exception {
        // Clears the metadata on the package info the shadow package manager hands out, before the
        // platform reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        PlatformManager platform = PlatformTestSupport.startPlatform();

        List<String> sids = localSids();
        assertTrue(sids.contains(DeviceUtils.REGISTRAR_SID));
        assertFalse(sids.contains("example.echo") || sids.contains("example.clock"));
        // No Wi-Fi address: only the loopback channel has a route.
        Device local = platform.getStatus(false);
        // Wi-Fi is not pointed at loopback in this test, so no "inet" route exists.
        assertEquals(Set.of("local"), local.getRoutes().keySet());
        assertTrue(accepts(local.getRoutes().get("local")));
    }

    @Test
    public void callerMistakesLeaveThePlatformWorking() throws Exception {
        PlatformManager platform = PlatformManager.create(new PlatformContext(app));
        try {
            // A second create throws InvalidParameterException and leaves the first instance
            // registered.
            PlatformManager.create(new PlatformContext(app));
            fail("second create accepted");
        } catch (InvalidParameterException expected) {
            assertSame(platform, PlatformManager.getInstance());
        }

        // Hash code 0 puts the failing listener first in the listener set, ahead of the recorder.
        platform.addEventListener(new LifecycleListener() {
            public void onStart() { throw new IllegalStateException("start"); }
            public void onStop() { throw new IllegalStateException("stop"); }
            public int hashCode() { return 0; }
        });
        // Also ahead of the recorder: a listener that registers another one when told of the start.
        Recorder late = new Recorder();
        // Registers late while the start is being delivered: late hears nothing of that start, but
        // does hear the stop.
        platform.addEventListener(new LifecycleListener() {
            public void onStart() { platform.addEventListener(late); }
            public void onStop() { }
            public int hashCode() { return 0; }
        });
        Recorder recorder = new Recorder();
        platform.addEventListener(recorder);
        platform.start();
        platform.stop();
        // Neither the throwing listener nor the one added during delivery disturbs what the
        // recorder gets.
        assertEquals(List.of("start", "stop"), recorder.events);
        assertEquals(List.of("stop"), late.events);
    }

    private static List<String> localSids() {
        List<String> sids = new ArrayList<>();
        for (DiscoveredService service : PlatformCoreManager.getInstance().getRegistrar().getLocalServices()) {
            sids.add(service.getSid());
        }
        return sids;
    }

    private boolean hasReceiver(Class<? extends BroadcastReceiver> type) {
        // Looks through the receivers registered on the application, as the shadow keeps them.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> type.isInstance(w.broadcastReceiver));
    }

    private static boolean accepts(Address route) {
        // A connect that succeeds means the port is listening; the socket is closed at once by the
        // try block.
        try (Socket socket = new Socket("127.0.0.1", route.getPort())) {
            return true;
        } catch (IOException refused) {
            return false;
        }
    }

    /**
     * The condition is checked before each 20 ms sleep, so a true condition returns at once; after
     * 5 seconds the assert fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
