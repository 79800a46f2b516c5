/*
 * Smoke test: create yields a PlatformCoreManager, the started platform reports a uuid, and
 * getVersion reports "memory" before stop.
 */
package c.a.a.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformManagerTest {
    @After
    public void tearDown() {
        PlatformTestSupport.tearDown();
    }

    @Test
    public void createStartStop() throws Exception {
        PlatformManager manager = PlatformManager.create(new PlatformContext(RuntimeEnvironment.getApplication()));
        // The factory returns the core implementation, not a different PlatformManager subclass.
        assertTrue(manager instanceof app.platform.services.PlatformCoreManager);
        manager.start();
        assertNotNull(manager.getStatus(false).getUuid());
        assertEquals("memory", manager.getVersion());
        manager.stop();
    }
}
