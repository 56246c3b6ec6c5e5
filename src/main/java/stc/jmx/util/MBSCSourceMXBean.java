/*
 * Management interface exposing the URLs that currently have a cached JMX connector.
 */
package stc.jmx.util;

public interface MBSCSourceMXBean {

	public abstract String[] getAlivedJmxurls();

}
