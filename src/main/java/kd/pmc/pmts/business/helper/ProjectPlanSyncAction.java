package kd.pmc.pmts.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        return syncObj == null || !Arrays.asList(syncObj.split(",")).contains(entityName);
    }

    @Override
    public void copy(List<DynamicObject> objs, List<DynamicObject> copyObjs, String[] numbers, long[] ids, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
        CloneUtils cloneUtils = new CloneUtils(false, true);
        for (int i = 0; i < objs.size(); i++) {
            DynamicObject copyObj = (DynamicObject) cloneUtils.clone(objs.get(i));
            resetField(copyObj, objs.get(i), sourcePlanType, targetPlanType, ids[i], numbers[i]);
            copyObjs.add(copyObj);
        }
    }

    @Override
    public void copyEdit(Map<Object, DynamicObject> sourceObjsMap, List<DynamicObject> copyObjs, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, long targetPlanType) {
        for (DynamicObject copyObj : copyObjs) {
            DynamicObject obj = sourceObjsMap.get(copyObj.get("sourceid"));
            if (obj != null && sourcePlanType != null && obj.getLong("plantype_id") == sourcePlanType.getId()
                    && copyObj.getLong("plantype_id") == targetPlanType) {
                ProjectPlanReleaseHelper.copyDynamicObject(EDIT_EXCLUDE_PROP, obj, copyObj);
            }
        }
    }
}
