/*
 * Runtime-retained annotation carrying a JMX object name and an operation name, both required.
 */
package stc.skymobi.jmx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JmxIndicator {
    String objectName();
    
    String operationName();
}
