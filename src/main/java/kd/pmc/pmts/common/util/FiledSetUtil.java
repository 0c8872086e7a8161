/*
 * Builds a comma-separated select list of an entity's fields, walking entries recursively and
 * writing their fields with the entry path as prefix.
 */
package kd.pmc.pmts.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 实体字段工具
 */
public class FiledSetUtil {

    /**
     * 实体的全部字段（含分录字段，写作"分录.字段"），用作查询字段
     *
     * @param entityNumber  实体标识
     * @param excludeFields 不查询的字段，可为空
     * @return 逗号分隔的字段
     */
    public static String queryAllFileds(String entityNumber, Set<String> excludeFields) {
        List<String> fields = new ArrayList<>(32);
        addFields(EntityMetadataCache.getDataEntityType(entityNumber), "", excludeFields, fields);
        return String.join(",", fields);
    }

    private static void addFields(DynamicObjectType type, String prefix, Set<String> excludeFields, List<String> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            // Exclusions match the prefixed name, e.g. "entryentity.qty"; naming an entry excludes
            // all of its fields.
            if (excludeFields != null && excludeFields.contains(prefix + name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                // The entry itself is not listed but its fields are, e.g. qty in subentry sub of
                // entryentity becomes "entryentity.sub.qty".
                addFields(((EntryProp) property).getItemType(), prefix + name + ".", excludeFields, fields);
                continue;
            }
            // 分录行自己的 id、seq 随分录带出
            if (!prefix.isEmpty() && ("id".equals(name) || "seq".equals(name))) {
                continue;
            }
            fields.add(prefix + name);
        }
    }
}
