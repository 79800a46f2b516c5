/*
 * Checks that the DataStore of a newly created PlatformManager is a RemoteSettingsMonitorImpl, and
 * how it reads settings. get returns a shipped value only under the scope it is listed for and
 * otherwise returns the given default. getKeys reads the "serviceIds" array of a JSON value,
 * returns an empty set for null or empty text, and returns a non-empty default set for text it
 * cannot parse. A listener passed to get must stay reachable until put is called for its key.
 */
package plugin.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import c.a.a.platform.DataStore;
import c.a.a.platform.DataStore.Scope;
import c.a.a.platform.PlatformContext;
import c.a.a.platform.PlatformManager;
import c.a.a.platform.PlatformTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsMonitorImplTest {
    /**
     * A setting shipped for the DeviceGlobal scope whose value names exactly the service id
     * "link.devicemanager".
     */
    private static final String POLICY = "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE";
    private DataStore store;

    @Before
    public void createPlatform() {
        store = PlatformManager.create(new PlatformContext(RuntimeEnvironment.getApplication())).getDataStore();
    }

    @After
    public void tearDown() {
        PlatformTestSupport.tearDown();
    }

    @Test
    public void readsAShippedSettingAndItsServiceIds() {
        assertTrue(store instanceof RemoteSettingsMonitorImpl);
        String policy = store.get(Scope.DeviceGlobal, POLICY, "{}", null);
        assertEquals(Set.of("link.devicemanager"), store.getKeys(policy));
    }

    @Test
    public void missingSettingsAndBadValuesFallBack() {
        assertEquals("d", store.get(Scope.AppLocal, POLICY, "d", null));   // listed for another scope
        assertEquals("d", store.get(null, POLICY, "d", null));             // no scope: unscoped key only
        assertEquals("d", store.get(Scope.DeviceGlobal, "unknown.key", "d", null));

        assertEquals(Set.of(), store.getKeys(""));
        assertEquals(Set.of(), store.getKeys(null));
        assertEquals(Set.of("a", "b"), store.getKeys("{\"serviceIds\":[\"a\",\"b\"]}"));
        Set<String> defaults = store.getKeys("not json");
        assertFalse(defaults.isEmpty());
        // An unknown name spoils the whole value: the ids read before it are dropped.
        assertEquals(defaults, store.getKeys("{\"serviceIds\":[\"a\"],\"other\":1}"));
    }

    @Test
    public void listenerIsRecordedOnceAndPutRemovesIt() throws Exception {
        DataStore.Options listener = new DataStore.Options() { };
        // The weak reference lets the test see whether the store still holds the listener without
        // holding it itself.
        WeakReference<DataStore.Options> ref = new WeakReference<>(listener);
        store.get(Scope.AppLocal, "k", "d", listener);
        // Passed a second time with the same key; the single put below is expected to release it
        // all the same.
        store.get(Scope.AppLocal, "k", "d", listener);
        listener = null;
        // The store keeps the listener reachable while it is recorded, and only then.
        System.gc();
        assertNotNull("listener not recorded", ref.get());
        // new String("k") is an equal but distinct key object, so the store has to find the
        // recorded entry by equality, not identity.
        store.put(Scope.AppLocal, new String("k"), ref.get());
        // Garbage collection may not clear the reference at once, so it is requested again every
        // 10 ms for up to 5000 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (ref.get() != null && System.currentTimeMillis() < deadline) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull("listener still recorded after put", ref.get());
    }
}
