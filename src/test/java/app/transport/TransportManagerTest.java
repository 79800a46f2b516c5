package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import c.a.a.platform.PlatformTestSupport;
import lib.link.core.data.Address;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import net.melroro.DeviceUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TransportManagerTest {
    /**
     * The singleton is fetched once; setUp starts a fresh platform for each test.
     */
    private final TransportManager manager = TransportManager.getInstance();

    @Before
    public void setUp() throws Exception {
        PlatformTestSupport.startOnLoopback();
    }

    @After
    public void tearDown() {
        PlatformTestSupport.tearDown();
    }

    @Test
    public void externalChannelChoice() {
        Device peer = new Device();
        peer.setUuid("peer");
        peer.putToRoutes("local", new Address("127.0.0.1", 1));
        peer.putToRoutes("inet", new Address("127.0.0.1", 2));
        // A blank id takes the first usable channel in channel order; the blacklist removes channels.
        assertEquals("inet", manager.getExternalTransportOrDefault(peer, "", null).getChannelId());
        // A null id acts like a blank one; with "inet" blacklisted, "local" comes next.
        assertEquals("local", manager.getExternalTransportOrDefault(peer, null, set("inet")).getChannelId());
        // With every channel blacklisted, there is no transport.
        assertNull(manager.getExternalTransportOrDefault(peer, "", set("inet", "local")));
        // An explicit id is taken as is, blacklisted or not, but only with a route for it.
        assertEquals("inet", manager.getExternalTransportOrDefault(peer, "inet", set("inet")).getChannelId());
        // Once the route is removed, an explicit "inet" gets null, although the channel itself
        // still exists.
        peer.getRoutes().remove("inet");
        assertNull(manager.getExternalTransportOrDefault(peer, "inet", null));
        assertEquals("local", manager.getExternalTransportOrDefault(peer, "", null).getChannelId());
    }

    @Test
    public void internalChannelChoice() {
        DiscoveredService app = new DiscoveredService("test.app", null, DeviceUtils.ACCESS_PUBLIC, 0, 0, (short) 1);
        // A blank id takes the default channel, and the platform's own services the cache channel.
        assertEquals("memory", manager.getInternalFactoryOrDefault(app, null, set("memory")).getChannelId());
        // The registrar's description gets "cache" even when "memory" is asked for explicitly.
        assertEquals("cache", manager.getInternalFactoryOrDefault(DeviceUtils.getRegistrarDescription(), "memory", null).getChannelId());
        // An unknown id falls back to the first usable channel that is not blacklisted.
        assertEquals("cache", manager.getInternalFactoryOrDefault(app, "none", null).getChannelId());
        // With "cache" blacklisted, the fallback moves on to "memory".
        assertEquals("memory", manager.getInternalFactoryOrDefault(app, "none", set("cache")).getChannelId());
    }

    private static Set<String> set(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }
}
