/*
 * Example of the library's use, outside its jar: reads a JMX server through the library's own
 * classes. Arguments: [jmxurl [pattern [operation [arg...]]]]; see README.md.
 */
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.jocean.util.ClassUtils;
import org.jocean.util.PropertyEditorSource;

import stc.jmx.model.AttributesSnapshot;
import stc.jmx.model.AttributesSnapshotCache;
import stc.jmx.model.FeaturesDescription;
import stc.jmx.model.FeaturesLoader;
import stc.jmx.model.OperationsContext;
import stc.jmx.model.OperationsContextUnion;
import stc.jmx.util.DefaultMBeanServerConnectionSource;

public class JmxExample {

    /**
     * Looks up the editor for a declared parameter type by turning the type name into a class with
     * ClassUtils.type2Class and asking PropertyEditorManager; a type name that no class answers to
     * gives a null editor.
     */
    private static final PropertyEditorSource EDITORS = new PropertyEditorSource() {
        @Override
        public PropertyEditor getPropertyEditor(final String typeName) {
            final Class<?> cls = ClassUtils.type2Class(typeName);
            return (null == cls) ? null : PropertyEditorManager.findEditor(cls);
        }

        @Override
        public String getDefaultValueAsText(final Class<?> cls) {
            // Boolean gets "false", every other primitive gets "0", and everything else gets the
            // empty string; the null check keeps a null class out of isPrimitive.
            return (Boolean.TYPE == cls) ? "false" : (null != cls && cls.isPrimitive()) ? "0" : "";
        }
    };

    public static void main(final String[] args) throws Exception {
        JMXConnectorServer server = null;
        // A missing first argument, or "-", means no URL was given, so the example serves the
        // platform MBean server itself; for instance "- java.lang:*" reads this JVM with a wider
        // pattern.
        String jmxurl = (args.length > 0 && !"-".equals(args[0])) ? args[0] : null;
        if (null == jmxurl) {
            // The URL leaves port and path empty, so the address used afterwards is the one the
            // started server reports, not the one asked for; the environment map is null.
            server = JMXConnectorServerFactory.newJMXConnectorServer(
                    new JMXServiceURL("service:jmx:rmi://localhost"), null,
                    ManagementFactory.getPlatformMBeanServer());
            server.start();
            jmxurl = server.getAddress().toString();
        }
        final String pattern = (args.length > 1) ? args[1] : "java.lang:type=Runtime";
        // Once set on the source, this name is where the source can be found on the platform MBean
        // server; the last print reads its AlivedJmxurls attribute back from there.
        final ObjectName sourceName = new ObjectName("stc.jmx.example:type=MBSCSource");

        final DefaultMBeanServerConnectionSource source = new DefaultMBeanServerConnectionSource();
        source.setObjectName(sourceName.toString());
        // Status turns nonzero only when no connection is had. The exit itself waits for the
        // finally block, so cleanup runs first.
        int status = 0;
        try {
            final MBeanServerConnection mbsc = source.getMBeanServerConnection(jmxurl);
            if (null == mbsc) {
                System.err.println("no JMX connection can be had to " + jmxurl);
                status = 1;
                // Returning still runs the finally block, which cleans up and then exits with
                // status 1.
                return;
            }
            System.out.println("attribute units of " + pattern + ":");
            for (final FeaturesDescription.Unit unit : new FeaturesLoader(mbsc).loadAttributeUnits(pattern)) {
                System.out.println("  " + unit);
            }

            // The cache asks the same source for its connection. The source keeps one connection
            // per URL, so the connection opened above is reused rather than a second one.
            final AttributesSnapshot snapshot = new AttributesSnapshotCache(source).getSnapshotOf(jmxurl,
                    new FeaturesDescription("attributes", new FeaturesDescription.Unit(pattern, null)));
            for (final AttributesSnapshot.Unit unit : snapshot.getAttrUnits()) {
                for (final AttributesSnapshot.Unit.AttrValue value : unit.getAttrValues()) {
                    System.out.println(unit.getObjectName() + " " + value.getAttributeInfo().getName()
                            + " = " + value.getValueAsText());
                }
            }

            // The third argument names an operation, and a context is built for it on every MBean
            // matching the pattern.
            if (args.length > 2) {
                final OperationsContext ctx = new OperationsContextUnion(source).getContextOf(jmxurl,
                        new FeaturesDescription("operation", 
                                new FeaturesDescription.Unit(pattern, new String[]{args[2]})));
                for (final OperationsContext.Unit unit : ctx.getOpUnits()) {
                    for (final OperationsContext.Unit.OpParams op : unit.getOperations()) {
                        // Arguments from the fourth on are set as text by position, each converted
                        // by the editor of that parameter's type. For example, "url
                        // test:type=Sample,name=a repeat ab 3" sets parameter 0 to "ab" and
                        // parameter 1 to 3. With no such arguments, each parameter takes EDITORS'
                        // default text instead.
                        if (args.length > 3) {
                            for (int idx = 3; idx < args.length; idx++) {
                                op.setTextAsParameterValue(EDITORS, idx - 3, args[idx]);
                            }
                        } else {
                            op.resetDefaultParams(EDITORS);
                        }
                        // genParams shows the converted values, which invoke then passes to the
                        // MBean through mbsc.
                        System.out.println(unit.getObjectName() + " " + args[2]
                                + Arrays.toString(op.genParams()) + " returned " + op.invoke(mbsc));
                    }
                }
            }

            // The cast holds because the attribute comes back as a String array, as the source's
            // own test expects.
            System.out.println("AlivedJmxurls: " + Arrays.toString((String[])
                    ManagementFactory.getPlatformMBeanServer().getAttribute(sourceName, "AlivedJmxurls")));
        } finally {
            // clear closes the source's cached connections, and setObjectName(null) takes the
            // source off the platform MBean server. Both happen before the connector server stops,
            // on success and failure alike.
            source.clear();
            source.setObjectName(null);
            if (null != server) {
                server.stop();
            }
            // The exit happens only on failure; on success main returns normally.
            if (0 != status) {
                System.exit(status);
            }
        }
    }
}
