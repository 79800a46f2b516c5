/*
 * Checks how ServiceDelta collects pending service changes: an add after a removal of the same sid
 * cancels that removal, and takeDelta hands over what has piled up and starts afresh.
 */
package app.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lib.link.core.data.DiscoveredService;
import net.melroro.DeviceUtils;
import org.junit.Test;

import java.util.Collections;

public class ServiceDeltaTest {
    @Test
    public void anAddCancelsAPendingRemovalAndTheFirstChangeAfterATakeIsReported() {
        ServiceDelta delta = new ServiceDelta();
        DiscoveredService echo = new DiscoveredService("echo", "echo", DeviceUtils.ACCESS_PUBLIC, 0, 0, (short) 1);
        DiscoveredService clock = new DiscoveredService("clock", "clock", DeviceUtils.ACCESS_PUBLIC, 0, 0, (short) 1);

        // Before any take, echo added and clock removed both show up in the first delta.
        assertFalse(delta.addChange(echo));
        delta.removeChange("clock");
        RecordDelta first = delta.takeDelta();
        assertEquals(Collections.singletonList(echo), first.added);
        assertEquals(Collections.singleton("clock"), first.removed);

        // After the take, echo is removed and added again, so the second delta lists nothing
        // removed and only clock as added.
        assertTrue(delta.removeChange("echo"));
        assertFalse(delta.addChange(echo));
        assertFalse(delta.addChange(clock));
        RecordDelta second = delta.takeDelta();
        assertTrue(second.removed.isEmpty());
        assertEquals(Collections.singletonList(clock), second.added);
        // A take straight after a take finds nothing added.
        assertTrue(delta.takeDelta().added.isEmpty());
    }
}
