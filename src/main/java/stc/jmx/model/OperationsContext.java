/*
 * Holds the MBean operations selected by a description together with editable argument values, so
 * a caller can fill in the arguments and then invoke an operation. Each Unit ties one ObjectName
 * to an OpParams per operation. An OpParams keeps the operation's signature and a list of argument
 * values of the same length, initially all null. Values are set directly, from text through a
 * PropertyEditor, or through the VariantArray view. invoke then sends the current values, with the
 * signature's type names, to the enclosing Unit's ObjectName.
 */
package stc.jmx.model;

import java.beans.PropertyEditor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.jocean.util.ClassUtils;
import org.jocean.util.PropertyEditorSource;
import org.jocean.util.VariantArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationsContext {
    private static final Logger LOG = LoggerFactory.getLogger(OperationsContext.class);
    
    public static class Unit {
        /**
         * A non-static inner class, so each instance is bound to the Unit that created it, and
         * invoke uses that Unit's ObjectName.
         */
        public class OpParams {
            private final MBeanOperationInfo _info;
            private OpParams(final MBeanOperationInfo info) {
                this._info = info;
                this._signature = this._info.getSignature();
                this._parameterCount = this._signature.length;
                
                // Filled with one null per parameter because ArrayList.set only accepts existing
                // indexes; without this, every setter would throw. For a signature (int, String),
                // the list starts as [null, null].
                this._parameters = new ArrayList<Object>(this._parameterCount);
                for (int idx =0; idx<this._parameterCount; idx++) {
                    this._parameters.add(null);
                }
            }
            
            public MBeanOperationInfo getOperationInfo() {
                return this._info;
            }

            /**
             * Rejects any index outside 0 to count minus one with a RuntimeException; a null value
             * is accepted and stored.
             */
            public void setParameterValue(final int idx, final Object value) {
                if (!isParameterIndexValid(idx)) {
                    LOG.error("try to set value {} to invalid parameter idx {}", value, idx);
                    throw new RuntimeException("invalid parameter idx");
                }
                
                this._parameters.set(idx, value);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("set param {} with value {}", parameterOf(idx), value);
                }
            }

            /**
             * Converts text to a value through the editor that the source gives for the
             * parameter's type name. When none is found, the call only logs and leaves the
             * previous value, possibly null, in place. Exceptions thrown by the editor's setAsText
             * are not caught here.
             */
            public void setTextAsParameterValue(
                    final PropertyEditorSource source,
                    final int idx, 
                    final String text) {
                if (!isParameterIndexValid(idx)) {
                    LOG.error("try to set value {} to invalid parameter idx {}", text, idx);
                    throw new RuntimeException("invalid parameter idx");
                }
                final MBeanParameterInfo paramInfo = parameterOf(idx);
                final PropertyEditor editor = source.getPropertyEditor(paramInfo.getType());
                if ( null == editor ) {
                    LOG.info("set param {} with value {} failed, can't found propertyEditor", paramInfo, text);
                    return;
                }
                
                editor.setAsText(text);
                setParameterValue(idx, editor.getValue());
            }
            
            /**
             * Returns a new array of the current values in signature order, as invoke passes them.
             */
            public Object[] genParams() {
                return this._parameters.toArray();
            }

            /**
             * Builds the type names that JMX needs to pick the operation; for (int, String) this
             * gives "int" and "java.lang.String".
             */
            public String[] genSignatures() {
                final String[] signatures = new String[this._signature.length];
                for (int idx = 0; idx<signatures.length; idx++) {
                    signatures[idx] = parameterOf(idx).getType();
                }
                return signatures;
            }

            /**
             * Returns a live view, not a copy: setVariantAt writes into the same list that
             * genParams and invoke read. Its index methods do no range check of their own, so an
             * out-of-range index throws from the list or array.
             */
            public VariantArray toVariantArray() {
                return new VariantArray() {

                    @Override
                    public int getArrayCount() {
                        return _parameterCount;
                    }

                    @Override
                    public Class<?> getTypeAt(int idx) {
                        return ClassUtils.type2Class(_signature[idx].getType());
                    }

                    @Override
                    public Object getVariantAt(int idx) {
                        return _parameters.get(idx);
                    }

                    @Override
                    public void setVariantAt(int idx, Object variant) {
                        _parameters.set(idx, variant);
                    }

                    @Override
                    public String getNameAt(int idx) {
                        return _signature[idx].getName();
                    }} ;
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("OpParams [_info=");
                builder.append(this._info);
                builder.append(", _signature=");
                builder.append(Arrays.toString(this._signature));
                builder.append(", _parameters=");
                builder.append(this._parameters);
                builder.append(", _parameterCount=");
                builder.append(this._parameterCount);
                builder.append("]");
                return builder.toString();
            }
            
            /**
             * True once resetDefaultParams has run, even if some parameters had no editor and kept
             * their old values.
             */
            public boolean hasDefaultParams() {
                return this._hasDefaultParams;
            }

            /**
             * For each parameter, asks the source for default text for the class of the
             * parameter's type and applies it through setTextAsParameterValue, overwriting values
             * set earlier.
             */
            public void resetDefaultParams(
                    final PropertyEditorSource source) {
                for (int idx =0; idx<this._parameterCount; idx++) {
                    final MBeanParameterInfo info = this._signature[idx];
                    setTextAsParameterValue(source, idx, source.getDefaultValueAsText(ClassUtils.type2Class(info.getType())));
                }
                this._hasDefaultParams = true;
            }
            
            /**
             * Exceptions from the connection, such as an IOException or an exception raised by the
             * operation, propagate to the caller.
             */
            public Object invoke(final MBeanServerConnection mbsc) 
                throws Exception {
                return mbsc.invoke(
                        Unit.this._objectName,
                        getOperationInfo().getName(), 
                        genParams(), 
                        genSignatures());
            }
            
            private boolean isParameterIndexValid(final int idx) {
                return idx >= 0 && idx < this._parameterCount;
            }
            
            private MBeanParameterInfo parameterOf(final int idx) {
                return this._signature[idx];
            }

            private final MBeanParameterInfo[] _signature;
            
            private final List<Object> _parameters;
            private final int _parameterCount;
            
            private boolean _hasDefaultParams = false;
        }
        
        private final ObjectName _objectName;
        private final OpParams[] _operations;
        
        public ObjectName getObjectName() {
            return this._objectName;
        }
        
        public OpParams[] getOperations() {
            return this._operations;
        }
        
        /**
         * Creates one OpParams per info, in the same order, so getOperations indexes match the
         * infos passed in.
         */
        public Unit(final ObjectName on, final MBeanOperationInfo... infos) {
            this._objectName = on;
            this._operations = new OpParams[infos.length];
            for (int idx = 0; idx<infos.length; idx++) {
                this._operations[idx] = new OpParams(infos[idx]);
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("[on=");
            sb.append(this._objectName);
            sb.append(", operations=");
            sb.append(Arrays.toString(this._operations));
            sb.append("]");
            return sb.toString();
        }
    }
    
    private final String _name;
    
    public String getName() {
        return this._name;
    }
    
    private Unit[] _units;
    
    public Unit[] getOpUnits() {
        return this._units;
    }
    
    /**
     * Keeps the given array itself; passing no units gives an empty context.
     */
    public OperationsContext(final String name, final Unit... units) {
        this._name = name;
        this._units = units;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("opsCtx [name=");
        sb.append(this._name);
        sb.append(", units=");
        sb.append(Arrays.toString(this._units));
        sb.append("]");
        return sb.toString();
    }

    
}
