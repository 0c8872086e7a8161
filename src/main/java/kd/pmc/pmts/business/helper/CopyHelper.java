/*
 * Sets each name in ProjectPlanAction.CAN_NOTCOPY_PROP to null on a copied object, skipping names
 * in excludeProps and names the entity does not have, so no unknown field is ever set.
 */
package kd.pmc.pmts.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * 复制数据
 */
public class CopyHelper {

    /**
     * 清空复制出的对象上不能复制的字段（ProjectPlanAction.CAN_NOTCOPY_PROP：来源id、来源计划类型、计划类型）
     *
     * @param entityType   实体
     * @param copyObj      复制出的对象
     * @param excludeProps 仍保留的字段，可为空
     */
    public static void clearFieldCantCopy(MainEntityType entityType, DynamicObject copyObj, List<String> excludeProps) {
        for (String prop : ProjectPlanAction.CAN_NOTCOPY_PROP) {
            if (excludeProps != null && excludeProps.contains(prop)) {
                continue;
            }
            if (entityType.getProperties().containsKey(prop)) {
                copyObj.set(prop, null);
            }
        }
    }
}
