/*
 * Tests two caches that sit over a connection source. AttributesSnapshotCache keeps a snapshot per
 * key and description until it is invalidated, and OperationsContextUnion keeps an operations
 * context, including argument values set on it, in the same way. Descriptions are built anew on
 * each use, so a hit shows that entries are matched by content. A dead URL, or a connection that
 * fails partway through a load, must give null and leave nothing cached; the flaky proxy makes one
 * chosen connection method fail once to cut a load short.
 */
package stc.jmx.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServerConnection;

import org.junit.AfterClass;
import org.junit.Test;

import stc.jmx.JmxTestServer;
import stc.jmx.util.DefaultMBeanServerConnectionSource;

public class CachesTest {

    /**
     * All tests share this source, which close() clears after the class.
     */
    private static final DefaultMBeanServerConnectionSource SOURCE = new DefaultMBeanServerConnectionSource();

    @AfterClass
    public static void close() {
        SOURCE.clear();
    }

    /** Built anew on each call, so that the caches must find entries by content. */
    private static FeaturesDescription desc(final String feature) {
        return new FeaturesDescription("d", 
                new FeaturesDescription.Unit("test:type=Sample,name=a", new String[]{feature}));
    }

    @Test
    public void snapshotCacheHitsUntilInvalidated() throws Exception {
        final String url = JmxTestServer.url();
        final AttributesSnapshotCache cache = new AttributesSnapshotCache(SOURCE);
        // SAMPLE_A is shared with other test classes, so its value is reset first. Changing it to
        // {7} before the second get, and still getting the same object back, shows the cache did
        // not reload.
        JmxTestServer.SAMPLE_A._ints = new int[]{1, 2};
        final AttributesSnapshot first = cache.getSnapshotOf(url, desc("Ints"));
        JmxTestServer.SAMPLE_A._ints = new int[]{7};
        assertSame(first, cache.getSnapshotOf(url, desc("Ints")));
        assertTrue(cache.isSnapshotExist(url, desc("Ints")));
        assertFalse(cache.isSnapshotExist(url, desc("Names")));

        cache.invalidSnapshotOf(url, desc("Ints"));
        assertFalse(cache.isSnapshotExist(url, desc("Ints")));
        // Once invalidated, the next get reloads and so sees the changed value [7].
        assertEquals("[7]", cache.getSnapshotOf(url, desc("Ints")).getAttrUnits()[0].getAttrValues()[0].getValueAsText());

        final String dead = JmxTestServer.deadUrl();
        // The dead URL gives no connection, so the get returns null and stores nothing for the
        // key.
        assertNull(cache.getSnapshotOf(dead, desc("Ints")));
        assertFalse(cache.isSnapshotExist(dead, desc("Ints")));
    }

    @Test
    public void contextUnionSharesArgumentsUntilInvalidated() throws Exception {
        final String url = JmxTestServer.url();
        final OperationsContextUnion union = new OperationsContextUnion(SOURCE);
        // Sets repeat's first parameter on the cached context. A later get with an equal
        // description returns that same context, so "ab" shows up while the untouched int
        // parameter stays null.
        union.getContextOf(url, desc("repeat")).getOpUnits()[0].getOperations()[0]
                .setTextAsParameterValue(JmxTestServer.EDITORS, 0, "ab");
        assertTrue(union.isContextExist(url, desc("repeat")));
        assertArrayEquals(new Object[]{"ab", null},
                union.getContextOf(url, desc("repeat")).getOpUnits()[0].getOperations()[0].genParams());

        union.invalidContextOf(url, desc("repeat"));
        assertFalse(union.isContextExist(url, desc("repeat")));
        // A context rebuilt after invalidation starts with no values set, so both parameters are
        // null.
        assertArrayEquals(new Object[]{null, null},
                union.getContextOf(url, desc("repeat")).getOpUnits()[0].getOperations()[0].genParams());

        final String dead = JmxTestServer.deadUrl();
        assertNull(union.getContextOf(dead, desc("repeat")));
        assertFalse(union.isContextExist(dead, desc("repeat")));
    }

    /** A connection whose next call to the named method fails, as a dropped connection does. */
    private static MBeanServerConnection flaky(final MBeanServerConnection real, final AtomicReference<String> failOn) {
        // compareAndSet fires only when the called method has the named name, and it clears failOn
        // in the same step, so exactly one call fails. The cause of InvocationTargetException is
        // rethrown so the real connection's exceptions reach the caller unwrapped.
        return (MBeanServerConnection) Proxy.newProxyInstance(CachesTest.class.getClassLoader(),
                new Class<?>[]{MBeanServerConnection.class}, (proxy, method, args) -> {
                    if (failOn.compareAndSet(method.getName(), null)) {
                        throw new IOException("connection lost");
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (final InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Test
    public void loadCutByLostConnectionIsNotCached() throws Exception {
        // The first load is cut at queryNames and the second at getAttribute, and each must return
        // null. The third load, with nothing failing, must then load afresh, which shows that
        // neither failed load was cached.
        final AtomicReference<String> failOn = new AtomicReference<String>("queryNames");
        final MBeanServerConnection mbsc = flaky(SOURCE.getMBeanServerConnection(JmxTestServer.url()), failOn);
        // The lambda ignores its key, so "k" serves only as the cache key and is never a URL.
        final AttributesSnapshotCache cache = new AttributesSnapshotCache(key -> mbsc);
        assertNull(cache.getSnapshotOf("k", desc("Ints")));
        failOn.set("getAttribute");
        assertNull(cache.getSnapshotOf("k", desc("Ints")));
        assertEquals(1, cache.getSnapshotOf("k", desc("Ints")).getAttrUnits()[0].getAttrValues().length);

        final OperationsContextUnion union = new OperationsContextUnion(key -> mbsc);
        // The union is tested the same way, with the failure now on getMBeanInfo.
        failOn.set("getMBeanInfo");
        assertNull(union.getContextOf("k", desc("repeat")));
        assertEquals(1, union.getContextOf("k", desc("repeat")).getOpUnits().length);
    }
}
