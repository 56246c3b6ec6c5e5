/*
 * Caches one JMX connector per service URL string in a concurrent map, connecting on the first
 * request for a URL and handing out that connector's MBeanServerConnection. A connector is removed
 * from the cache and closed when asking it for its connection throws, when it reports a CLOSED or
 * NOTIFS_LOST notification, or when clear() runs. The cached URLs are readable through the MXBean
 * attribute. setObjectName drops any earlier registration before registering this object under the
 * new name.
 */
package stc.jmx.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.jocean.util.ExceptionUtils;
import org.jocean.util.MBeanRegisterSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMBeanServerConnectionSource 
    implements MBeanServerConnectionSource, MBSCSourceMXBean {

	private static final Logger LOG =
			LoggerFactory.getLogger(DefaultMBeanServerConnectionSource.class);
	
    /**
     * Unregistering first means a null name just removes the MBean, and a new name replaces the
     * old registration instead of adding a second one.
     */
    public void setObjectName(final String objectName) {
	    _sourceRegister.unregisterAllMBeans();
	    if (null != objectName) {
	    	_sourceRegister.registerMBean(objectName, this);
	    }
    }
    
    /**
     * Each pass reads the first remaining entry and hands it to tryRemoveAndClosejmxc, whose
     * conditional remove matches that exact entry and so shrinks the map until the loop ends.
     */
    public void clear() {
    	while (!_jmxcs.isEmpty()) {
    		final Map.Entry<String, JMXConnector> entry = _jmxcs.entrySet().iterator().next();
    		tryRemoveAndClosejmxc(entry.getValue(), entry.getKey());
    	}
    }
    
    /**
     * Returns null for a null URL or when no connector can be obtained; if the cached connector
     * throws here, it is discarded and the lookup runs again, which connects afresh.
     */
    @Override
    public MBeanServerConnection getMBeanServerConnection(final String jmxurl) {
        if (null == jmxurl) {
            LOG.warn("can't gen MBeanServerConnection for null jmxurl");
            return null;
        }
        
        final JMXConnector jmxc = url2jmxc(jmxurl);
        if (null == jmxc) {
            LOG.error("can't gen MBeanServerConnection for url {}", jmxurl);
            return null;
        }

        try {
            return jmxc.getMBeanServerConnection();
        } catch (Exception e) {
            LOG.warn("exception when gen MBeanServerConnection {}, " 
                    + "try to re-connect to MBeanServer {}",
                jmxurl, jmxurl);
            tryRemoveAndClosejmxc(jmxc, jmxurl);
            return getMBeanServerConnection(jmxurl);
        }
    }
    
    /**
     * The two-argument remove drops the mapping only while the URL still points to this exact
     * connector, so a newer connector stored by another thread stays cached; close failures are
     * logged, not thrown.
     */
    private void tryRemoveAndClosejmxc(final JMXConnector jmxc, final String jmxurl) {
        _jmxcs.remove(jmxurl, jmxc);
        try {
            jmxc.close();
        } catch (Exception e) {
            LOG.warn("exception when close jmxc, detail: {}", 
                ExceptionUtils.exception2detail(e));
        }
        
    }
    
    /**
     * Reuses the cached connector when present, otherwise connects with no environment map;
     * returns null when connecting fails.
     */
    private JMXConnector url2jmxc(final String jmxurl) {
        JMXConnector jmxc = _jmxcs.get(jmxurl);
        if (null == jmxc) {
            try {
                jmxc = JMXConnectorFactory.connect(new JMXServiceURL(jmxurl), 
                    null);
                if (null == jmxc) {
                    LOG.error("JMXConnectorFactory.connect for {} return null", jmxurl);
                    return null;
                }
            } catch (Exception e) {
                LOG.error("failed to connect to MBeanServer for url {}, detail: {}", 
                    jmxurl, ExceptionUtils.exception2detail(e));
                return null;
            }
            
            // When two threads connect for the same URL at once, putIfAbsent keeps only the first
            // stored connector and the loser closes its own.
            final JMXConnector oldJmxc = _jmxcs.putIfAbsent(jmxurl, jmxc);
            if ( oldJmxc != null) {
                // another connector was registered meanwhile: drop ours and use that one
                try {
                    jmxc.close();
                } catch (Exception e) {
                    LOG.warn("exception when close redundant jmxc, detail: {}", 
                        ExceptionUtils.exception2detail(e));
                }
                jmxc = oldJmxc;
            } else {
                // evict the connector once its connection is closed or notifications are lost
                jmxc.addConnectionNotificationListener(
                    new NotificationListener() {
                        @Override
                        public void handleNotification(Notification notification,
                                Object handback) {
                            final JMXConnectionNotification connectionNotif = 
                                    (JMXConnectionNotification)notification;
                            if ( JMXConnectionNotification.CLOSED.equals( 
                                    connectionNotif.getType())
                                || JMXConnectionNotification.NOTIFS_LOST.equals(
                                        connectionNotif.getType())) {
                                LOG.info("handleNotification for {}'s {}, try remove and close jmxc", 
                                        jmxurl, connectionNotif.getType());
                            	// The handback is the connector passed as the third argument when
                            	// the listener was added, so this closes exactly the connector
                            	// that sent the notification.
                            	tryRemoveAndClosejmxc((JMXConnector)handback, jmxurl);
                            }
                        }
                    }, null, jmxc);
            }
        }
        return jmxc;
    }
    
    @Override
    public String[]  getAlivedJmxurls() {
    	// Snapshot of the currently cached URLs; an empty array when nothing is cached.
    	return _jmxcs.keySet().toArray(new String[0]);
    }
    
    private final MBeanRegisterSupport _sourceRegister = new MBeanRegisterSupport(null, null);

    /**
     * Keyed by the URL string exactly as given, so differently written forms of one address get
     * separate connectors.
     */
    private final ConcurrentMap<String, JMXConnector> _jmxcs = 
            new ConcurrentHashMap<String, JMXConnector>();

}
