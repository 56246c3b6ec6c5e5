/*
 * Stand-in for the class of this name in the maker's org.jocean.util library, written from this
 * code's callers with only the members they call.
 */
package org.jocean.util;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers objects on one MBean server and remembers their names, so that they can all be
 * unregistered again. Failures are logged, never thrown.
 */
public class MBeanRegisterSupport {
    private static final Logger LOG = LoggerFactory.getLogger(MBeanRegisterSupport.class);

    /**
     * objectNamePrefix, when not null, is put before each name; a null mbeanServer means the
     * platform MBean server.
     */
    public MBeanRegisterSupport(final String objectNamePrefix, final MBeanServer mbeanServer) {
        this._objectNamePrefix = objectNamePrefix;
        this._mbeanServer = (null == mbeanServer) 
                ? ManagementFactory.getPlatformMBeanServer() : mbeanServer;
    }

    public boolean registerMBean(final String objectName, final Object mbean) {
        try {
            final ObjectName on = ObjectName.getInstance(
                    (null == this._objectNamePrefix) ? objectName : this._objectNamePrefix + objectName);
            this._mbeanServer.registerMBean(mbean, on);
            synchronized (this._registered) {
                this._registered.add(on);
            }
            return true;
        } catch (final Exception e) {
            LOG.error("failed to register mbean {} as {}, detail: {}", 
                    mbean, objectName, ExceptionUtils.exception2detail(e));
            return false;
        }
    }

    public void unregisterAllMBeans() {
        synchronized (this._registered) {
            for (final ObjectName on : this._registered) {
                try {
                    this._mbeanServer.unregisterMBean(on);
                } catch (final Exception e) {
                    LOG.warn("failed to unregister mbean {}, detail: {}", 
                            on, ExceptionUtils.exception2detail(e));
                }
            }
            this._registered.clear();
        }
    }

    private final String _objectNamePrefix;
    private final MBeanServer _mbeanServer;
    private final List<ObjectName> _registered = new ArrayList<ObjectName>();
}
