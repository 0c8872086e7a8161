/*
 * Finds a field by name in an entity and returns it as a one-pair map keyed by that name, or an
 * empty map when no field matches.
 */
package kd.pmc.pmts.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 单据字段元数据
 */
public class BillFieldEntityHelper {

    /**
     * 在表头和分录中按名称查找字段
     *
     * @param entityType 实体
     * @param propName   字段标识
     * @return key 字段标识，value 字段；找不到时为空
     */
    public static Map<String, IDataEntityProperty> findPropertys(MainEntityType entityType, String propName) {
        // Callers test the map for emptiness; it is never null.
        Map<String, IDataEntityProperty> props = new HashMap<>(2);
        IDataEntityProperty prop = findProperty(entityType, propName);
        if (prop != null) {
            props.put(propName, prop);
        }
        return props;
    }

    /**
     * Header fields are checked before any entry, so a header field hides an entry field of the
     * same name. Entries are then searched depth-first in property order, nested entries included,
     * and the first match wins.
     */
    private static IDataEntityProperty findProperty(DynamicObjectType type, String propName) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getName().equals(propName)) {
                return property;
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                IDataEntityProperty prop = findProperty(((EntryProp) property).getItemType(), propName);
                if (prop != null) {
                    return prop;
                }
            }
        }
        return null;
    }
}
