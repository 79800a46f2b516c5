/*
 * Unit test of DiscoveryFilterRegistry without the platform: filters are kept per ServiceType with
 * equal filters stored once, rules set for a type stay until its last filter is removed, and the
 * registry reports whether any type that has filters is still unmatched.
 */
package app.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.app.common.types.ServiceType;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.DiscoveryFilter;
import lib.link.core.data.ScanFilter;
import net.melroro.DeviceUtils;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DiscoveryFilterRegistryTest {
    @Test
    public void aCallbackIsKeptOncePerTypeAndTheRulesGoWithTheLastOne() {
        DiscoveryFilterRegistry registry = new DiscoveryFilterRegistry();
        ServiceType echo = new ServiceType("echo");
        ServiceType clock = new ServiceType("clock");
        DiscoveryFilter a = filter("a");
        DiscoveryFilter b = filter("b");
        registry.registerFilter(echo, a);
        // The deep copy is equal to a, and a new ServiceType with the same name counts as the same
        // type, so only a and b are kept, in registration order.
        registry.registerFilter(echo, a.deepCopy());
        registry.registerFilter(new ServiceType("echo"), b);
        assertEquals(Arrays.asList(a, b), registry.getFilters(echo));

        List<ScanFilter> rules = Collections.singletonList(new ScanFilter());
        registry.setRules(echo, rules);
        // b still remains, so the rules stay; removing b, the last filter, clears them.
        registry.unregisterFilter(echo, a);
        assertSame(rules, registry.getRules(echo));
        registry.unregisterFilter(echo, b);
        assertNull(registry.getRules(echo));
        assertFalse(registry.hasFilter(b));

        registry.registerFilter(echo, a);
        registry.registerFilter(clock, b);
        // Marking one of the two types matched still leaves the other unmatched.
        echo.setMatched();
        assertTrue(registry.anyTypeUnmatched());
        clock.setMatched();
        assertFalse(registry.anyTypeUnmatched());
    }

    private static DiscoveryFilter filter(String sid) {
        return new DiscoveryFilter(new Device("d", "uuid", 0), new DiscoveredService(sid, sid, DeviceUtils.ACCESS_PUBLIC, 0, 0, (short) 1));
    }
}
