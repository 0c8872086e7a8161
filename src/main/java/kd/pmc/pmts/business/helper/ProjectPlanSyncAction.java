package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * WBS（pmts_wbs）或任务（pmts_task）在计划类型之间的同步：复制出的对象的上级WBS、所属WBS、前后置任务指向目标计划类型中的复制对象
 */
public class ProjectPlanSyncAction extends ProjectPlanAction {

    private static final String WBS = "pmts_wbs";
    private static final String TASK = "pmts_task";
    /**
     * 修改同步时不从来源带到复制对象的字段
     */
    private static final Set<String> EDIT_EXCLUDE_PROP = new HashSet<>(Arrays.asList("masterid", "number", "longnumber",
            "plantype", "sourceplantype", "sourceid", "creator", "createtime", "modifier", "modifytime", "orderno"));

    public ProjectPlanSyncAction(List<Object> pks, String entityName) {
        super(pks, entityName);
    }

    /**
     * 计划类型配置的 syncobj 是要同步的对象（实体标识，逗号分隔，如 ",pmts_wbs,pmts_task,"）
     *
     * @return true 本实体不同步
     */
    @Override
    public boolean hasSyncObj(String syncObj) {
        if (StringUtils.isBlank(syncObj)) {
            return true;
        }
        for (String obj : syncObj.split(",")) {
            if (entityName.equals(obj.trim())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void copy(List<DynamicObject> objs, List<DynamicObject> copyObjs, String[] numbers, long[] ids, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
        CloneUtils cloneUtils = new CloneUtils(false, true);
        Map<Long, Long> newIds = new HashMap<>(objs.size());
        for (int i = 0; i < objs.size(); i++) {
            DynamicObject obj = objs.get(i);
            DynamicObject copyObj = (DynamicObject) cloneUtils.clone(obj);
            resetField(copyObj, obj, sourcePlanType, targetPlanType, ids[i], numbers[i]);
            if (WBS.equals(entityName)) {
                copyObj.set("longnumber", numbers[i]);
            }
            newIds.put(obj.getLong("id"), ids[i]);
            copyObjs.add(copyObj);
        }
        relink(copyObjs, newIds, targetPlanType.getId());
    }

    @Override
    public void copyEdit(Map<Object, DynamicObject> sourceObjsMap, List<DynamicObject> copyObjs, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, long targetPlanType) {
        if (sourcePlanType == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> editObjs = new ArrayList<>(copyObjs.size());
        for (DynamicObject copyObj : copyObjs) {
            DynamicObject sourceObj = sourceObjsMap.get(copyObj.get("sourceid"));
            if (sourceObj == null || copyObj.getLong("plantype_id") != targetPlanType
                    || copyObj.getLong("sourceplantype_id") != sourcePlanType.getId()) {
                continue;
            }
            ProjectPlanReleaseHelper.copyDynamicObject(EDIT_EXCLUDE_PROP, sourceObj, copyObj);
            copyObj.set("modifier_id", userId);
            copyObj.set("modifytime", new Date());
            editObjs.add(copyObj);
        }
        relink(editObjs, new HashMap<>(0), targetPlanType);
    }

    /**
     * 上级WBS、所属WBS、前后置任务改为目标计划类型中的复制对象；没有复制对象时清空（前后置行删除）
     *
     * @param copyObjs 复制对象
     * @param newIds   本次复制的 来源id -> 复制对象id
     */
    private void relink(List<DynamicObject> copyObjs, Map<Long, Long> newIds, Object targetPlanTypeId) {
        if (copyObjs.isEmpty()) {
            return;
        }
        if (WBS.equals(entityName)) {
            Set<Long> parentIds = new HashSet<>(copyObjs.size());
            copyObjs.forEach(obj -> parentIds.add(obj.getLong("parent_id")));
            Map<Long, Long> wbsIds = queryCopyIds(WBS, parentIds, newIds, targetPlanTypeId);
            copyObjs.forEach(obj -> obj.set("parent_id", wbsIds.getOrDefault(obj.getLong("parent_id"), 0L)));
            return;
        }
        Set<Long> wbsRefIds = new HashSet<>(copyObjs.size());
        Set<Long> taskRefIds = new HashSet<>(copyObjs.size());
        for (DynamicObject obj : copyObjs) {
            wbsRefIds.add(obj.getLong("wbs_id"));
            obj.getDynamicObjectCollection("prepositiontaskentry").forEach(row -> taskRefIds.add(row.getLong("prepositiontask_id")));
            obj.getDynamicObjectCollection("postpositiontaskentry").forEach(row -> taskRefIds.add(row.getLong("postpositiontask_id")));
        }
        Map<Long, Long> wbsIds = queryCopyIds(WBS, wbsRefIds, new HashMap<>(0), targetPlanTypeId);
        Map<Long, Long> taskIds = queryCopyIds(TASK, taskRefIds, newIds, targetPlanTypeId);
        for (DynamicObject obj : copyObjs) {
            obj.set("wbs_id", wbsIds.getOrDefault(obj.getLong("wbs_id"), 0L));
            relinkRows(obj.getDynamicObjectCollection("prepositiontaskentry"), "prepositiontask_id", taskIds);
            relinkRows(obj.getDynamicObjectCollection("postpositiontaskentry"), "postpositiontask_id", taskIds);
        }
    }

    private static void relinkRows(DynamicObjectCollection rows, String field, Map<Long, Long> ids) {
        rows.removeIf(row -> !ids.containsKey(row.getLong(field)));
        rows.forEach(row -> row.set(field, ids.get(row.getLong(field))));
    }

    /**
     * @return 来源id -> 目标计划类型中的复制对象id（本次复制的加上已保存的）
     */
    private static Map<Long, Long> queryCopyIds(String entity, Set<Long> sourceIds, Map<Long, Long> newIds, Object targetPlanTypeId) {
        Map<Long, Long> copyIds = new HashMap<>(sourceIds.size());
        sourceIds.removeAll(newIds.keySet());
        sourceIds.remove(0L);
        if (!sourceIds.isEmpty()) {
            QFilter qFilter = new QFilter("sourceid", "in", sourceIds);
            qFilter.and("plantype", "=", targetPlanTypeId);
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,sourceid", qFilter.toArray())) {
                copyIds.put(row.getLong("sourceid"), row.getLong("id"));
            }
        }
        copyIds.putAll(newIds);
        return copyIds;
    }
}
