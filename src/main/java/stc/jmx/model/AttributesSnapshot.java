/*
 * Holds the attribute values read from MBeans at one moment: a named snapshot contains one Unit
 * per ObjectName, and each Unit holds AttrValue pairs of attribute metadata and the value read.
 * These objects only carry data and build text; the loader fills them, and nothing here talks to a
 * server. Text output goes through getValueAsText, which sends arrays to genArrayString so they
 * print their elements rather than the default array identity string.
 */
package stc.jmx.model;

import java.util.Arrays;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

public class AttributesSnapshot {
    
    /**
     * Formats an array by its component type, which picks the matching Arrays.toString overload;
     * for example, an int[] holding 1 and 2 becomes "[1, 2]". Any reference-typed array, including
     * an array of arrays, takes the Object[] cast, so inner arrays print in their default form.
     * The caller must pass an array, because for any other object the component type is null.
     */
    private static String genArrayString(Object val) {
        final Class<?> valueClazz = val.getClass().getComponentType();
        if (!valueClazz.isPrimitive()) {
            return Arrays.toString((Object[])val);
        } else if ( valueClazz.equals(Boolean.TYPE) ) {
            return Arrays.toString((boolean[])val);
        } else if ( valueClazz.equals(Byte.TYPE) ) {
            return Arrays.toString((byte[])val);
        } else if ( valueClazz.equals(Short.TYPE) ) {
            return Arrays.toString((short[])val);
        } else if ( valueClazz.equals(Integer.TYPE) ) {
            return Arrays.toString((int[])val);
        } else if ( valueClazz.equals(Long.TYPE) ) {
            return Arrays.toString((long[])val);
        } else if ( valueClazz.equals(Character.TYPE) ) {
            return Arrays.toString((char[])val);
        } else if ( valueClazz.equals(Float.TYPE) ) {
            return Arrays.toString((float[])val);
        } else if ( valueClazz.equals(Double.TYPE) ) {
            return Arrays.toString((double[])val);
        }
        return null;
    }
    
    public static class Unit {
        private final ObjectName _objectName;
        private final AttrValue[] _attrValues;
        
        /**
         * Pairs an attribute's metadata with the value read for it; the value may be null.
         */
        public static class AttrValue {
            private final MBeanAttributeInfo _info;
            private final Object _value;
            
            public AttrValue(final MBeanAttributeInfo info, final Object value) {
                this._info = info;
                this._value = value;
            }
            
            public MBeanAttributeInfo getAttributeInfo() {
                return this._info;
            }
            
            public Object getValue() {
                return this._value;
            }
            
            /**
             * Null values print as "(null)". Arrays are detected first because their own toString
             * shows only type and identity.
             */
            public String getValueAsText() {
                return (null != this._value) 
                        ? (this._value.getClass().isArray() ? genArrayString(this._value) : this._value.toString())
                        : "(null)";
            }

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder();
                sb.append("[info=");
                sb.append(this._info);
                sb.append(", value=");
                sb.append(getValueAsText());
                sb.append("]");
                return sb.toString();
            }
        }
        
        public ObjectName getObjectName() {
            return this._objectName;
        }
        
        public AttrValue[] getAttrValues() {
            return this._attrValues;
        }
        
        public Unit(final ObjectName on, final AttrValue... values) {
            this._objectName = on;
            this._attrValues = values;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("[on=");
            sb.append(this._objectName);
            sb.append(", values=");
            sb.append(Arrays.toString(this._attrValues));
            sb.append("]");
            return sb.toString();
        }
    }
    
    private final String _name;
    
    public String getName() {
        return this._name;
    }
    
    private Unit[] _units;
    public Unit[] getAttrUnits() {
        return this._units;
    }
    

    
    /**
     * Keeps the given array as is; varargs allow zero units, which gives an empty snapshot.
     */
    public AttributesSnapshot(final String name, final Unit... units) {
        this._name = name;
        this._units = units;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("attrsSnapshot [name=");
        sb.append(this._name);
        sb.append(", units=");
        sb.append(Arrays.toString(this._units));
        sb.append("]");
        return sb.toString();
    }
}
