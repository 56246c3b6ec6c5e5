/*
 * Callback that receives an MBeanServerConnection and performs its work against it.
 */
package stc.skymobi.jmx;

import javax.management.MBeanServerConnection;

public interface JMXClosure {

    public void execute(MBeanServerConnection mbsc);

}
