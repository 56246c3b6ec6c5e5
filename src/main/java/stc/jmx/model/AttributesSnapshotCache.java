/*
 * Caches attribute snapshots per connection key and per FeaturesDescription, loading each one on
 * first request through a FeaturesLoader over the connection that the source returns for the key.
 * A failed load returns null and is not stored, so the next request tries again. invalidSnapshotOf
 * drops one entry, so the next getSnapshotOf reloads it. Because a FeaturesDescription is the
 * inner map key, a description must not be changed after it has been used here, or its entry can
 * no longer be found.
 */
package stc.jmx.model;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.jmx.util.MBeanServerConnectionSource;

public class AttributesSnapshotCache {
    private static final Logger LOG = LoggerFactory.getLogger(AttributesSnapshotCache.class);
    
    private static class SnapshotUnion extends HashMap<FeaturesDescription, AttributesSnapshot> {
        private static final long serialVersionUID = 1L;
    }
    
    public AttributesSnapshotCache(final MBeanServerConnectionSource source) {
        this._source = source;
    }
    
    /**
     * Creates the per-key map before the lookup, so a key stays registered even when loading
     * fails.
     */
    public AttributesSnapshot getSnapshotOf(final String key, final FeaturesDescription desc) {
        final SnapshotUnion union = createOrGetUnion(key);
        AttributesSnapshot snapshot = union.get(desc);
        if ( null != snapshot ) {
            return snapshot;
        }
        final MBeanServerConnection mbsc = this._source.getMBeanServerConnection(key);
        if (null==mbsc) {
            LOG.warn("can't get MBeanServerConnection for {}, return null for config {}", key, desc);
            return null;
        }
        snapshot = new FeaturesLoader(mbsc).loadAttributesSnapshot(desc);
        if (null==snapshot) {
            LOG.warn("can't get AttributesSnapshot for {}/config {}, return null", key, desc);
            return null;
        }
        union.put(desc, snapshot);
        return snapshot;
    }
    
    public void invalidSnapshotOf(final String key, final FeaturesDescription desc) {
        final SnapshotUnion union = getUnion(key);
        if (null != union) {
            union.remove(desc);
        }
    }
    
    /**
     * Only reads; unlike getSnapshotOf, it never creates a per-key map.
     */
    public boolean isSnapshotExist(final String key, final FeaturesDescription desc) {
        final SnapshotUnion union = getUnion(key);
        if (null != union) {
            if (null != union.get(desc)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns null for a key never passed to getSnapshotOf or createOrGetUnion.
     */
    public SnapshotUnion getUnion(final String key) {
        return this._snapshots.get(key);
    }
    
    public SnapshotUnion createOrGetUnion(final String key) {
        SnapshotUnion union = this._snapshots.get(key);
        if (null == union ) {
            union = new SnapshotUnion();
            this._snapshots.put(key, union);
        }
        return union;
    }

    private final MBeanServerConnectionSource _source;
    private final Map<String, SnapshotUnion> _snapshots = new HashMap<String, SnapshotUnion>();
}
