/*
 * Tests DefaultMBeanServerConnectionSource: one cached connection per URL, listed by
 * getAlivedJmxurls and closed by clear; null and nothing cached for a null or dead URL; and the
 * source publishing itself as an MXBean on the platform MBean server under the name setObjectName
 * gives, moving to a new name when given one and leaving when given null.
 */
package stc.jmx.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.Test;

import stc.jmx.JmxTestServer;

public class DefaultMBeanServerConnectionSourceTest {

    @Test
    public void connectsOnceAUrlAndClearCloses() throws Exception {
        final String url = JmxTestServer.url();
        final DefaultMBeanServerConnectionSource source = new DefaultMBeanServerConnectionSource();
        final MBeanServerConnection mbsc = source.getMBeanServerConnection(url);
        assertTrue(mbsc.isRegistered(new ObjectName("test:type=Sample,name=a")));
        // Asking again for the same URL still lists only that one URL, so the cached connection
        // was reused.
        assertNotNull(source.getMBeanServerConnection(url));
        assertArrayEquals(new String[]{url}, source.getAlivedJmxurls());

        source.clear();
        assertEquals(0, source.getAlivedJmxurls().length);
        try {
            // Using the old connection after clear must throw IOException, which shows that clear
            // closes the connector rather than only forgetting it.
            mbsc.getMBeanCount();
            fail("the connector should be closed");
        } catch (final IOException expected) {
        }
    }

    @Test
    public void nullOrDeadUrlGivesNullAndCachesNothing() throws Exception {
        final DefaultMBeanServerConnectionSource source = new DefaultMBeanServerConnectionSource();
        assertNull(source.getMBeanServerConnection(null));
        assertNull(source.getMBeanServerConnection(JmxTestServer.deadUrl()));
        // Neither the null URL nor the dead URL adds an entry.
        assertEquals(0, source.getAlivedJmxurls().length);
    }

    @Test
    public void publishesItselfAsMXBean() throws Exception {
        final String url = JmxTestServer.url();
        final MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        final ObjectName first = new ObjectName("stc.jmx.test:type=MBSCSource");
        final ObjectName moved = new ObjectName("stc.jmx.test:type=MBSCSource,name=moved");
        final DefaultMBeanServerConnectionSource source = new DefaultMBeanServerConnectionSource();
        try {
            source.getMBeanServerConnection(url);
            source.setObjectName(first.toString());
            // The attribute reads through the platform server as a String array. The "mxbean"
            // descriptor field equal to "true" marks an MXBean rather than a standard MBean.
            assertArrayEquals(new String[]{url}, (String[])platform.getAttribute(first, "AlivedJmxurls"));
            assertEquals("true", platform.getMBeanInfo(first).getDescriptor().getFieldValue("mxbean"));

            // Setting a new name takes the source off the old name; setting null takes it off with
            // no new name.
            source.setObjectName(moved.toString());
            assertFalse(platform.isRegistered(first));
            assertTrue(platform.isRegistered(moved));

            source.setObjectName(null);
            assertFalse(platform.isRegistered(moved));
        } finally {
            // Clearing in finally closes the connection even when an assertion fails.
            source.clear();
        }
    }
}
