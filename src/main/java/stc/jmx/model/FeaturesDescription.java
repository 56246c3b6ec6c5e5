/*
 * Describes which MBean features to look up: a named list of Units, each pairing an ObjectName
 * string, which may be a pattern, with the feature names wanted, where a null or empty list means
 * all. Instances serve as map keys in the caches, so equals and hashCode compare contents,
 * including the arrays, element by element and in order. The setters make it mutable, so a
 * description must not change while it is stored as a key. Both clone methods are shallow: the
 * copy shares the same arrays.
 */
package stc.jmx.model;

import java.io.Serializable;
import java.util.Arrays;

public class FeaturesDescription implements Cloneable, Serializable {
    private static final long serialVersionUID = -7911776990509558339L;

    public static class Unit implements Cloneable, Serializable {
    private static final long serialVersionUID = 6914552145548357915L;

        @Override
        public Unit clone() throws CloneNotSupportedException {
            // The copy shares the feature-name array with the original.
            return (Unit)super.clone();
        }

        /**
         * Stores the array itself, so later changes to it by the caller also change this unit's
         * equality and hash.
         */
        public Unit(final String objectName, final String[] featureNames) {
            this._objectName = objectName;
            this._featureNames = featureNames;
        }

        /**
         * Leaves both fields null until the setters fill them.
         */
        public Unit() {
        }

        private String _objectName;
        
        public String getObjectName() {
            return this._objectName;
        }

        public void setObjectName(final String objectName) {
            this._objectName = objectName;
        }

        private String[] _featureNames;
        
        public String[] getFeatureNames() {
            return this._featureNames;
        }

        public void setFeatureNames(final String[] names) {
            this._featureNames = names;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Order matters: names {"a","b"} and {"b","a"} make unequal units, and in general
            // their hashes differ too.
            result = prime * result + Arrays.hashCode(_featureNames);
            result = prime * result
                    + ((_objectName == null) ? 0 : _objectName.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final Unit other = (Unit) obj;
            if (!Arrays.equals(_featureNames, other._featureNames))
                return false;
            if (_objectName == null) {
                if (other._objectName != null)
                    return false;
            } else if (!_objectName.equals(other._objectName))
                return false;
            return true;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("[on=");
            sb.append(this._objectName);
            sb.append(", features=");
            sb.append(Arrays.toString(this._featureNames));
            sb.append("]");
            return sb.toString();
        }
        
    }
    
    @Override
    protected FeaturesDescription clone() throws CloneNotSupportedException {
        return (FeaturesDescription)super.clone();
    }

    public FeaturesDescription(final String name, final Unit... units) {
        this._name = name;
        this._units = units;
    }
    
    public FeaturesDescription() {
    }
    
    private String _name;
    
    public String getName() {
        return this._name;
    }
    
    public void setName(final String name) {
        this._name = name;
    }
    
    public Unit[] getUnits() {
        return this._units;
    }

    public void setUnits(final Unit[] units) {
        this._units = units;
    }

    private Unit[] _units;
    

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode calls each Unit's hashCode, so equal unit contents give equal
        // description hashes, which keeps hashCode consistent with equals.
        result = prime * result + Arrays.hashCode(_units);
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final FeaturesDescription other = (FeaturesDescription) obj;
        // Arrays.equals compares units pairwise with Unit.equals, so two descriptions built
        // separately with the same content are equal.
        if (!Arrays.equals(_units, other._units))
            return false;
        // Two null names count as equal.
        if (_name == null) {
            if (other._name != null)
                return false;
        } else if (!_name.equals(other._name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("features [name=");
        sb.append(this._name);
        sb.append(", units=");
        sb.append(Arrays.toString(this._units));
        sb.append("]");
        return sb.toString();
    }

}
