/*
 * Caches operation contexts per connection key and per FeaturesDescription, in the same way the
 * attribute snapshot cache does. getContextOf loads a context on first request through a new
 * FeaturesLoader over the connection that the source returns for the key; a null result is not
 * stored, so the next call retries. Cached contexts hold argument values, so callers of
 * getContextOf with the same key and description share each other's values until invalidContextOf
 * drops the entry.
 */
package stc.jmx.model;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.jmx.util.MBeanServerConnectionSource;

public class OperationsContextUnion {
    private static final Logger LOG = LoggerFactory.getLogger(OperationsContextUnion.class);
    
    private static class ContextUnion extends HashMap<FeaturesDescription, OperationsContext> {
        private static final long serialVersionUID = 1L;
    }
    
    public OperationsContextUnion(final MBeanServerConnectionSource source) {
        this._source = source;
    }
    
    public OperationsContext getContextOf(final String key, final FeaturesDescription desc) {
        // The per-key map is created before loading, so it remains, possibly empty, even when
        // loading fails.
        final ContextUnion union = createOrGetUnion(key);
        OperationsContext ctx = union.get(desc);
        if ( null != ctx ) {
            return ctx;
        }
        final MBeanServerConnection mbsc = this._source.getMBeanServerConnection(key);
        if (null==mbsc) {
            LOG.warn("can't get MBeanServerConnection for {}, return null for desc {}", key, desc);
            return null;
        }
        ctx = new FeaturesLoader(mbsc).loadOperationsContext(desc);
        if (null==ctx) {
            LOG.warn("can't get OperationsContext for {}/desc {}, return null", key, desc);
            return null;
        }
        union.put(desc, ctx);
        return ctx;
    }
    
    public void invalidContextOf(final String key, final FeaturesDescription desc) {
        final ContextUnion union = getUnion(key);
        if (null != union) {
            union.remove(desc);
        }
    }
    
    /**
     * Never creates a per-key map, unlike getContextOf.
     */
    public boolean isContextExist(final String key, final FeaturesDescription desc) {
        final ContextUnion union = getUnion(key);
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
     * Returns null for a key never used with getContextOf or createOrGetUnion.
     */
    public ContextUnion getUnion(final String key) {
        return this._ctxs.get(key);
    }
    
    public ContextUnion createOrGetUnion(final String key) {
        ContextUnion union = this._ctxs.get(key);
        if (null == union ) {
            union = new ContextUnion();
            this._ctxs.put(key, union);
        }
        return union;
    }

    private final MBeanServerConnectionSource _source;
    private final Map<String, ContextUnion> _ctxs = new HashMap<String, ContextUnion>();
}
