/*
 * Contract for obtaining an MBeanServerConnection from a JMX service URL string.
 */
package stc.jmx.util;

import javax.management.MBeanServerConnection;

public interface MBeanServerConnectionSource {

	public abstract MBeanServerConnection getMBeanServerConnection(
			final String jmxurl);

}
