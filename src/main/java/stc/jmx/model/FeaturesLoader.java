/*
 * Reads MBean metadata and attribute values over a single MBeanServerConnection and turns them
 * into the model types. loadAttributeUnits lists every attribute of the MBeans a pattern matches,
 * producing description units. loadAttributesSnapshot and loadOperationsContext take such a
 * description, resolve each unit's pattern with queryNames, narrow the features with
 * fetchFeatureInfos, and then read attribute values or wrap operation metadata. A loader holds
 * only the connection, and the caches create a new loader for each load.
 */
package stc.jmx.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.jocean.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads MBean metadata and values over one connection. Failures are logged and skipped, so results
 * can be partial instead of failing outright, except that a lost connection (an IOException) makes
 * a snapshot or context load return null.
 */
public class FeaturesLoader {
    private static final Logger LOG = LoggerFactory.getLogger(FeaturesLoader.class);
    
    public FeaturesLoader(final MBeanServerConnection mbsc) {
        this._mbsc = mbsc;
    }

    /**
     * Any exception, such as a malformed pattern or an MBean that is no longer registered, stops
     * the loop; units built before it are still returned, so the result may be partial or empty.
     * Each unit names all attributes of one matched MBean, in the order its MBeanInfo lists them.
     */
    public FeaturesDescription.Unit[] loadAttributeUnits(final String nameExp) {
        final List<FeaturesDescription.Unit> units = 
                new ArrayList<FeaturesDescription.Unit>();
        try {
            // A null query keeps every name that the pattern matches.
            final Set<ObjectName> objNames = this._mbsc.queryNames(ObjectName.getInstance(nameExp), null);
            for (final ObjectName on : objNames) {
                final MBeanInfo info = this._mbsc.getMBeanInfo(on);
                final List<String> names = new ArrayList<String>();
                for ( final MBeanAttributeInfo attrinfo : info.getAttributes()) {
                    names.add(attrinfo.getName());
                }
                units.add(new FeaturesDescription.Unit(on.toString(), names.toArray(new String[0])));
            }
        } catch (final Exception e) {
            LOG.error("exception when loadAttributeUnits, detail: {}", 
                    ExceptionUtils.exception2detail(e));
        }
        
        return units.toArray(new FeaturesDescription.Unit[0]);
    }
    
    /**
     * Units are visited in desc order. A failing unit is logged and skipped while the others still
     * contribute, so the result may be empty. It is null when the connection fails.
     */
    public AttributesSnapshot loadAttributesSnapshot(final FeaturesDescription desc) {
        // A description with null units throws here, before any unit is tried.
        final FeaturesDescription.Unit[] units = desc.getUnits();
        final List<AttributesSnapshot.Unit> snapshots = 
                new ArrayList<AttributesSnapshot.Unit>();
        for (final FeaturesDescription.Unit unit : units) {
            try {
                snapshots.addAll(loadAttrUnits(unit));
            } catch (final Exception e) {
                LOG.error("failed to loadAttributesSnapshot for {}, detail: {}", 
                        unit, 
                        ExceptionUtils.exception2detail(e));
                // Other exception types fall through, so the loop goes on with the next unit.
                if (e instanceof IOException) {
                    return null;
                }
            }
        }
        return new AttributesSnapshot(desc.getName(), snapshots.toArray(new AttributesSnapshot.Unit[0]));
    }

    /**
     * Resolves the unit's pattern to MBeans. If one MBean's info can't be read, the whole unit
     * fails. A single attribute that can't be read only drops that attribute, unless the connection
     * fails.
     */
    private List<AttributesSnapshot.Unit> loadAttrUnits(final FeaturesDescription.Unit unit)
            throws Exception {
        // A malformed name string throws here and fails the whole unit.
        final ObjectName nameExp = ObjectName.getInstance(unit.getObjectName());
        final Set<ObjectName> names = this._mbsc.queryNames(nameExp, null);
        final List<AttributesSnapshot.Unit> snapshots = 
                new ArrayList<AttributesSnapshot.Unit>();
        for (final ObjectName objectName : names) {
            final Collection<MBeanAttributeInfo> infos = fetchFeatureInfos(
                    objectName, 
                    this._mbsc.getMBeanInfo(objectName).getAttributes(), 
                    unit.getFeatureNames());
            final List<AttributesSnapshot.Unit.AttrValue> attrValues = 
                    new ArrayList<AttributesSnapshot.Unit.AttrValue>();
            for (MBeanAttributeInfo attrinfo : infos) {
                try {
                    // Each attribute is read with its own call, so the values of one MBean may
                    // come from slightly different moments.
                    final Object value = this._mbsc.getAttribute(objectName, attrinfo.getName());
                    attrValues.add(new AttributesSnapshot.Unit.AttrValue(attrinfo, value));
                } catch (Exception e) {
                    // Rethrown so loadAttributesSnapshot sees the connection failure and returns
                    // null instead of a partial snapshot.
                    if (e instanceof IOException) {
                        throw e;
                    }
                    LOG.warn("failed to getAttribute for {}/{}, just ignore, detail: {}", 
                            objectName,
                            attrinfo.getName(),
                            ExceptionUtils.exception2detail(e));
                }
            }
            // A unit is added even when no value could be read, giving an MBean with an empty
            // value list.
            snapshots.add(new AttributesSnapshot.Unit(objectName, attrValues.toArray(new AttributesSnapshot.Unit.AttrValue[0])));
        }
        return snapshots;
    }
    
    /**
     * Same skip-and-continue rule as loadAttributesSnapshot. Units from a failed entry are simply
     * absent; a failed connection returns null.
     */
    public OperationsContext loadOperationsContext(final FeaturesDescription desc) {
        final FeaturesDescription.Unit[] units = desc.getUnits();
        final List<OperationsContext.Unit> ctxs = 
                new ArrayList<OperationsContext.Unit>();
        for (final FeaturesDescription.Unit unit : units) {
            try {
                ctxs.addAll(loadOperationUnits(unit));
            } catch (final Exception e) {
                LOG.error("failed to loadOperationsContext for {}, detail: {}", 
                        unit, 
                        ExceptionUtils.exception2detail(e));
                if (e instanceof IOException) {
                    return null;
                }
            }
        }
        return new OperationsContext(desc.getName(), ctxs.toArray(new OperationsContext.Unit[0]));
    }
    
    /**
     * Same shape as loadAttrUnits but reads no values: each matched MBean becomes a Unit wrapping
     * its selected operation infos, and any exception, including one from getMBeanInfo, fails the
     * unit.
     */
    private List<OperationsContext.Unit> loadOperationUnits(final FeaturesDescription.Unit unit) 
            throws Exception {
        final ObjectName nameExp = ObjectName.getInstance(unit.getObjectName());
        final Set<ObjectName> names = this._mbsc.queryNames(nameExp, null);
        final List<OperationsContext.Unit> ctxs = 
                new ArrayList<OperationsContext.Unit>();
        for (final ObjectName objectName : names) {
            final Collection<MBeanOperationInfo> infos = fetchFeatureInfos(
                    objectName, 
                    this._mbsc.getMBeanInfo(objectName).getOperations(), 
                    unit.getFeatureNames());
            ctxs.add(new OperationsContext.Unit(objectName, infos.toArray(new MBeanOperationInfo[0])));
        }
        return ctxs;
    }
    
    /**
     * With no names, every feature is returned in MBean order through a fixed-size list view of
     * the array. Otherwise the result follows the requested name order, skipping names not found,
     * and a name listed twice appears twice. For example, names {"B","X"} against features A and B
     * yield just B, and X is logged.
     */
    private <T extends MBeanFeatureInfo> Collection<T> fetchFeatureInfos(
            final ObjectName objectName, 
            final T[] orgInfoArray, 
            final String[] names) throws Exception {
        if (null == names || 0 == names.length) {
            // just return orginfos
            return Arrays.asList(orgInfoArray);
        } else {
            final List<T> infos = new ArrayList<T>(orgInfoArray.length);
            for (final String featureName : names) {
                final T info = name2Info(orgInfoArray, featureName);
                if ( null != info ) {
                    infos.add(info);
                } else {
                    LOG.info("can't found feature name {} within objectName {}, ignore", featureName, objectName);
                }
            }
            return infos;
        }
    }
    
    /**
     * Linear search that returns the first feature with that exact, case-sensitive name; among
     * overloaded operations sharing a name, only the first in the array can be selected.
     */
    private static <T extends MBeanFeatureInfo> T name2Info(final T[] infoArray, final String name) {
        for (final T info : infoArray) {
            if ( info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }
    
    /**
     * Owned by the caller; the loader never closes it.
     */
    private final MBeanServerConnection _mbsc;
}
