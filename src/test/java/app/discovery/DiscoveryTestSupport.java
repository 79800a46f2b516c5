package app.discovery;


import android.content.Context;

import app.platform.services.PlatformCoreManager;
import c.a.a.platform.PlatformTestSupport;
import c.a.a.plugins.PluginLoader;
import lib.device.sdk.platform.plugin.PluginFactory;
import lib.link.core.data.Address;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import net.melroro.DeviceUtils;
import net.melroro.ExplorerStartException;
import net.melroro.NetworkEvent;
import org.apache.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the platform with the "inet" channel on 127.0.0.1 and the given explorers added through a
 * plugin's ProviderSource. An explorer with id "mdns" takes the place of the mDNS explorer, so no
 * test starts multicast.
 */
public class DiscoveryTestSupport {
    /**
     * Volatile because the platform reads it through the plugin's ProviderSource, which may run on
     * another thread than the test that sets it.
     */
    private static volatile Provider[] providers;

    /** The plugin the platform loads by name: it hands out the explorers of the running test. */
    public static class Plugin implements PluginFactory {
        public Map<Class<?>, Object> getComponents(Context context) {
            // The lambda reads the field each time it is called, not when getComponents runs, so
            // the platform gets the explorers the current test set.
            ProviderSource source = () -> providers;
            return Collections.<Class<?>, Object>singletonMap(ProviderSource.class, source);
        }
    }

    public static Registrar startPlatform(Provider... explorers) throws Exception {
        PlatformTestSupport.pointWifiAtLoopback();
        providers = explorers;
        PluginLoader.load(Plugin.class.getName());
        PlatformTestSupport.startPlatform();
        // The platform announces its records once more on another thread after it started.
        for (Provider explorer : explorers) {
            if (explorer instanceof StubExplorer) {
                // Only a stub can be waited on; its flag turns true on the first forced
                // re-announce.
                waitFor("the announcement at start", () -> ((StubExplorer) explorer).forced);
            }
        }
        return PlatformCoreManager.getInstance().getRegistrar();
    }

    public static void tearDown() throws InterruptedException {
        c.a.a.platform.PlatformManager platform = c.a.a.platform.PlatformManager.peekInstance();
        // Only the first explorer is checked, so a test that wants this wait puts a stub first.
        if (platform != null && providers != null && providers[0] instanceof StubExplorer) {
            StubExplorer stub = (StubExplorer) providers[0];
            // Emptied before the stop so that an earlier "clear" cannot end the wait early.
            stub.calls.clear();
            platform.stop();
            // The platform forgets the devices it learnt on another thread after it stopped.
            waitFor("the platform to stop", () -> stub.calls.contains("clear"));
        }
        PlatformTestSupport.tearDown();
        PluginLoader.load(null);
        providers = null;
    }

    public static Device peer(String uuid, int port) {
        Device device = new Device("peer " + uuid, uuid, 0);
        device.putToRoutes("inet", new Address("127.0.0.1", port));
        return device;
    }

    public static DiscoveredService service(String sid) {
        return new DiscoveredService(sid, sid, DeviceUtils.ACCESS_PUBLIC, 0, 0, (short) 1);
    }

    /**
     * Polls every 20 ms for up to 5 s; on timeout the AssertionError names what was awaited.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** An explorer that records the calls it gets, and throws on each when failing. */
    public static class StubExplorer implements Provider {
        final String id;
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        public final List<RecordDelta> deltas = Collections.synchronizedList(new ArrayList<RecordDelta>());
        public volatile boolean failing;
        volatile boolean forced;
        volatile Address route;

        public StubExplorer(String id) {
            this.id = id;
        }

        /**
         * The call is recorded before it throws, so a failing stub still shows it was called.
         */
        private void call(String name) {
            calls.add(name);
            if (failing) {
                throw new IllegalStateException(id + " fails");
            }
        }

        @Override public String getId() { return id; }
        @Override public String getChannel() { return "inet"; }
        /** Like the mDNS explorer, it starts on this device's "inet" route. */
        @Override public void start(DeviceEventListener listener, PlatformManager platform, RecordDelta records)
                throws ExplorerStartException {
            try {
                // The route is read at start, so "inet" must already be up; a transport failure
                // becomes an ExplorerStartException.
                route = c.a.a.platform.PlatformManager.peekInstance().getChannel("inet").getRoute();
            } catch (TTransportException e) {
                throw new ExplorerStartException("No inet route", e);
            }
        }
        @Override public void stop(boolean isNetwork) { }
        @Override public void enableDiscoverable() { call("enableDiscoverable"); }
        @Override public void disableDiscoverable() { call("disableDiscoverable"); }
        @Override public void search(boolean foreground) { call("search"); }
        @Override public void stopSearch() { call("stopSearch"); }
        @Override public void reAnnounce(RecordDelta delta, boolean force) {
            deltas.add(delta);
            // "|=" keeps the flag true once any forced re-announce has come, even if unforced ones
            // follow.
            forced |= force;
        }
        @Override public void onNetworkEvent(NetworkEvent event) { }
        /**
         * Recorded but never thrown, even when failing, because tearDown waits for it.
         */
        @Override public void clear() { calls.add("clear"); }
        @Override public void setActive(boolean active) { }
    }
}
