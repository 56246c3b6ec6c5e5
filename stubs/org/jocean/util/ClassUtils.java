/*
 * Stand-in for the class of this name in the maker's org.jocean.util library, written from this
 * code's callers with only the members they call.
 */
package org.jocean.util;

import java.util.HashMap;
import java.util.Map;

public class ClassUtils {

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        for (final Class<?> cls : new Class<?>[]{ Boolean.TYPE, Byte.TYPE, Short.TYPE,
                Integer.TYPE, Long.TYPE, Character.TYPE, Float.TYPE, Double.TYPE, Void.TYPE }) {
            PRIMITIVES.put(cls.getName(), cls);
        }
    }

    /**
     * The class named by a type string as MBeanParameterInfo gives it: a primitive name, a class
     * name, or an array name such as "[Ljava.lang.String;". Null when no class answers to it.
     */
    public static Class<?> type2Class(final String type) {
        final Class<?> primitive = PRIMITIVES.get(type);
        if (null != primitive) {
            return primitive;
        }
        try {
            return Class.forName(type);
        } catch (final Exception e) {
            return null;
        }
    }
}
