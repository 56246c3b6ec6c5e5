/*
 * Tests FeaturesLoader against the Sample MBeans of the test server. It checks listing attribute
 * names for each matching MBean, reading a snapshot of named attributes, and building and invoking
 * an operation whose arguments are set as text or as variants. One loader over one connection
 * serves every test, and the connection source is cleared after the class.
 */
package stc.jmx.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.jocean.util.VariantArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stc.jmx.JmxTestServer;
import stc.jmx.util.DefaultMBeanServerConnectionSource;

public class FeaturesLoaderTest {

    private static final DefaultMBeanServerConnectionSource SOURCE = new DefaultMBeanServerConnectionSource();
    private static FeaturesLoader _loader;

    @BeforeClass
    public static void connect() throws Exception {
        _loader = new FeaturesLoader(SOURCE.getMBeanServerConnection(JmxTestServer.url()));
    }

    @AfterClass
    public static void close() {
        SOURCE.clear();
    }

    @Test
    public void loadsAttributeNamesOfEachMatchingMBean() {
        // The pattern matches both name=a and name=b, so there are two units, each holding
        // SampleMBean's four attributes. Sets are compared because the test does not fix the
        // order.
        final FeaturesDescription.Unit[] units = _loader.loadAttributeUnits("test:type=Sample,*");
        assertEquals(2, units.length);
        for (final FeaturesDescription.Unit unit : units) {
            assertTrue(unit.getObjectName().startsWith("test:"));
            assertEquals(new HashSet<String>(Arrays.asList("Ints", "Names", "Nothing", "Broken")),
                    new HashSet<String>(Arrays.asList(unit.getFeatureNames())));
        }
    }

    @Test
    public void snapshotKeepsNamedOrderAndDropsWhatFails() {
        // The unit with an unparsable name is dropped entirely. Of the five names, Missing (no
        // such attribute) and Broken (its getter throws) are dropped, and the other three keep the
        // order they were asked in. Arrays show as "[x, y]" and null shows as "(null)".
        final AttributesSnapshot snapshot = _loader.loadAttributesSnapshot(new FeaturesDescription("snap",
                new FeaturesDescription.Unit("not an object name", null),
                new FeaturesDescription.Unit("test:type=Sample,name=a",
                        new String[]{"Names", "Missing", "Broken", "Ints", "Nothing"})));
        assertEquals("snap", snapshot.getName());
        assertEquals(1, snapshot.getAttrUnits().length);
        final AttributesSnapshot.Unit.AttrValue[] values = snapshot.getAttrUnits()[0].getAttrValues();
        assertEquals(3, values.length);
        assertEquals("Names", values[0].getAttributeInfo().getName());
        assertEquals("[x, y]", values[0].getValueAsText());
        assertEquals("Ints", values[1].getAttributeInfo().getName());
        assertEquals("[1, 2]", values[1].getValueAsText());
        assertEquals("Nothing", values[2].getAttributeInfo().getName());
        assertEquals("(null)", values[2].getValueAsText());
    }

    @Test
    public void invokesOperationWithTheArgumentsSet() throws Exception {
        final OperationsContext ctx = _loader.loadOperationsContext(new FeaturesDescription("ops",
                new FeaturesDescription.Unit("test:type=Sample,name=a", new String[]{"repeat"})));
        final OperationsContext.Unit.OpParams op = ctx.getOpUnits()[0].getOperations()[0];

        // The defaults from JmxTestServer.EDITORS are "" for the String and "0" for the int, which
        // the int editor turns into 0, giving {"", 0}.
        op.resetDefaultParams(JmxTestServer.EDITORS);
        assertTrue(op.hasDefaultParams());
        assertArrayEquals(new Object[]{"", 0}, op.genParams());

        op.setTextAsParameterValue(JmxTestServer.EDITORS, 0, "ab");
        // "3" goes through the int editor to become 3, so repeat returns "ab" three times.
        op.setTextAsParameterValue(JmxTestServer.EDITORS, 1, "3");
        assertEquals("ababab", op.invoke(SOURCE.getMBeanServerConnection(JmxTestServer.url())));
        try {
            // The operation has only indices 0 and 1; any RuntimeException counts as the expected
            // failure.
            op.setTextAsParameterValue(JmxTestServer.EDITORS, 2, "x");
            fail("index 2 is outside two parameters");
        } catch (final RuntimeException expected) {
        }

        // The variant array shows the same parameters: types String and int, with the 3 set above.
        // Writing 2 at index 1 changes what invoke sends, giving "abab", so writes through the
        // array reach the operation.
        final VariantArray variants = op.toVariantArray();
        assertEquals(2, variants.getArrayCount());
        assertSame(String.class, variants.getTypeAt(0));
        assertSame(int.class, variants.getTypeAt(1));
        assertEquals(3, variants.getVariantAt(1));
        variants.setVariantAt(1, 2);
        assertEquals("abab", op.invoke(SOURCE.getMBeanServerConnection(JmxTestServer.url())));
    }
}
