/*
 * Starts, once per JVM, a JMX connector server over a private MBean server holding two Sample
 * MBeans, and hands tests its address; deadUrl instead gives the address of a server already
 * stopped. Sample's getters cover an array, a null value and a throwing getter, and repeat gives
 * an operation with a String and an int parameter. SAMPLE_A is the instance registered as name=a,
 * so tests can change its _ints field and read the change back through the server.
 */
package stc.jmx;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.jocean.util.ClassUtils;
import org.jocean.util.PropertyEditorSource;

/**
 * A JMX connector server on localhost in this JVM, holding two Sample MBeans, test:type=Sample,name=a
 * and name=b.
 */
public class JmxTestServer {

    /**
     * By the standard MBean naming rule, Sample implementing SampleMBean exposes the getters as
     * attributes Ints, Names, Nothing and Broken, and repeat as an operation.
     */
    public interface SampleMBean {
        int[] getInts();
        String[] getNames();
        String getNothing();
        String getBroken();
        String repeat(String text, int times);
    }

    public static class Sample implements SampleMBean {
        /**
         * The field is volatile, so a value a test writes here is seen by the connector threads
         * that call getInts.
         */
        public volatile int[] _ints = {1, 2};
        public int[] getInts() { return this._ints; }
        public String[] getNames() { return new String[]{"x", "y"}; }
        public String getNothing() { return null; }
        /**
         * Every read of Broken fails, which lets tests check that a failing attribute is left out
         * rather than failing the whole read.
         */
        public String getBroken() { throw new IllegalStateException("broken getter"); }
        public String repeat(final String text, final int times) {
            final StringBuilder sb = new StringBuilder();
            for (int idx = 0; idx < times; idx++) {
                sb.append(text);
            }
            return sb.toString();
        }
    }

    /** Editors from PropertyEditorManager; defaults "0" for primitives, "" for the rest. */
    public static final PropertyEditorSource EDITORS = new PropertyEditorSource() {
        @Override
        public PropertyEditor getPropertyEditor(final String typeName) {
            final Class<?> cls = ClassUtils.type2Class(typeName);
            return (null == cls) ? null : PropertyEditorManager.findEditor(cls);
        }

        @Override
        public String getDefaultValueAsText(final Class<?> cls) {
            // Every primitive, int included, gets "0", so repeat's defaults become {"", 0}.
            return cls.isPrimitive() ? "0" : "";
        }
    };

    public static final Sample SAMPLE_A = new Sample();

    /**
     * Holds the cached address, null until the first url() call; only the synchronized url() reads
     * and writes it, so the server is started once even under concurrent tests.
     */
    private static String _url;

    /** The address of the server, started on first call. */
    public static synchronized String url() throws Exception {
        if (null == _url) {
            // A fresh MBean server rather than the platform one keeps the Sample MBeans apart from
            // whatever tests register on the platform server.
            final MBeanServer mbs = MBeanServerFactory.newMBeanServer();
            mbs.registerMBean(SAMPLE_A, new ObjectName("test:type=Sample,name=a"));
            mbs.registerMBean(new Sample(), new ObjectName("test:type=Sample,name=b"));
            _url = start(mbs).getAddress().toString();
        }
        return _url;
    }

    /** The address of a server that was started and stopped again: nothing answers there. */
    public static String deadUrl() throws Exception {
        // After stop, nothing answers at the address, so connecting to it fails.
        final JMXConnectorServer server = start(MBeanServerFactory.newMBeanServer());
        final String url = server.getAddress().toString();
        server.stop();
        return url;
    }

    private static JMXConnectorServer start(final MBeanServer mbs) throws Exception {
        final JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi://localhost"), null, mbs);
        server.start();
        return server;
    }
}
