/*
 * Specialises ProjectPlanAction for WBS or task objects. It decides whether the entity is among a
 * plan type's sync objects, clones sources into new copies, and refreshes existing copies from
 * their sources. Both copy paths end in resetWbs, which points each copy's parent or owning WBS at
 * its counterpart in the target plan type.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * WBS（pmts_wbs）或任务（pmts_task）按计划类型配置复制到其他计划类型
 */
public class ProjectPlanSyncAction extends ProjectPlanAction {

    /**
     * 修改同步时复制对象保留自己的字段
     */
    private static final Set<String> EDIT_EXCLUDE_PROP = new HashSet<>(Arrays.asList("masterid", "number",
            "plantype", "sourceplantype", "sourceid", "orderno"));

    public ProjectPlanSyncAction(List<Object> pks, String entityName) {
        super(pks, entityName);
    }

    /**
     * @param syncObj 计划类型配置的同步对象（实体标识，逗号分隔）
     * @return true 本实体不同步
     */
    @Override
    public boolean hasSyncObj(String syncObj) {
        // True means skip: e.g. "pmts_wbs,pmts_task" with entity pmts_task gives false, while a
        // null setting gives true; items must match exactly, spaces included.
        return syncObj == null || !Arrays.asList(syncObj.split(",")).contains(entityName);
    }

    @Override
    public void copy(List<DynamicObject> objs, List<DynamicObject> copyObjs, String[] numbers, long[] ids, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
        CloneUtils cloneUtils = new CloneUtils(false, true);
        for (int i = 0; i < objs.size(); i++) {
            DynamicObject copyObj = (DynamicObject) cloneUtils.clone(objs.get(i));
            // Each clone takes the id and number at the same index, so ids and numbers must be at
            // least as long as objs.
            resetField(copyObj, objs.get(i), sourcePlanType, targetPlanType, ids[i], numbers[i]);
            copyObjs.add(copyObj);
        }
        // This runs once after all clones exist, since a WBS copy's parent may be another copy
        // from this same batch.
        resetWbs(copyObjs, targetPlanType);
    }

    @Override
    public void copyEdit(Map<Object, DynamicObject> sourceObjsMap, List<DynamicObject> copyObjs, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, long targetPlanType) {
        List<DynamicObject> editObjs = new ArrayList<>(copyObjs.size());
        for (DynamicObject copyObj : copyObjs) {
            DynamicObject obj = sourceObjsMap.get(copyObj.get("sourceid"));
            // Copies whose source is missing, or whose plan types differ from those given, are
            // left untouched and kept out of the relinking.
            if (obj != null && sourcePlanType != null && obj.getLong("plantype_id") == sourcePlanType.getId()
                    && copyObj.getLong("plantype_id") == targetPlanType) {
                ProjectPlanReleaseHelper.copyDynamicObject(EDIT_EXCLUDE_PROP, obj, copyObj);
                editObjs.add(copyObj);
            }
        }
        resetWbs(editObjs, ProjectPlanTypeHelper.PlanTypeEnum.getPlanTypeById(targetPlanType));
    }

    /**
     * 复制对象的上级WBS（pmts_wbs）或所属WBS（pmts_task）指向目标计划类型中该WBS的复制：同一次复制的或已保存的，没有时置空
     */
    private void resetWbs(List<DynamicObject> copyObjs, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
        // WBS copies link upward through parent_id, task copies to their WBS through wbs_id.
        String wbsProp = "pmts_wbs".equals(entityName) ? "parent_id" : "wbs_id";
        Map<Object, Object> copyWbsPks = new HashMap<>(copyObjs.size());
        if ("pmts_wbs".equals(entityName)) {
            // For WBS, copies from this batch are mapped first, from source id to new key, and
            // putIfAbsent below keeps them ahead of copies found by query.
            copyObjs.forEach(copyObj -> copyWbsPks.put(copyObj.get("sourceid"), copyObj.getPkValue()));
        }
        List<Object> wbsPks = copyObjs.stream().filter(copyObj -> copyObj.getLong(wbsProp) != 0L)
                .map(copyObj -> copyObj.get(wbsProp)).collect(Collectors.toList());
        queryCopyWbsPks(wbsPks, targetPlanType).forEach((sourceId, wbs) -> copyWbsPks.putIfAbsent(sourceId, wbs.get("id")));
        for (DynamicObject copyObj : copyObjs) {
            // A link with no entry in the map becomes null.
            copyObj.set(wbsProp, copyWbsPks.get(copyObj.get(wbsProp)));
        }
    }
}
