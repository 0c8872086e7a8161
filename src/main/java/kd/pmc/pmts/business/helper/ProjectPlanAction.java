/*
 * Copies project plan records of one entity (such as pmts_task or pmts_wbs) from their plan type
 * to other plan types, and keeps those copies in step on edit and delete, following the enabled
 * default configuration in fmm_projectplan_conf. Each of add, edit and delete calls a do-method
 * that loads that configuration, stops early through hasSyncObj, works out for every source plan
 * type its allowed target types and status flag, filters records against the project's baseline
 * versions, and then saves or deletes. A copy points back to its origin through sourceid and
 * sourceplantype, which is how edit and delete find it again. The instance shares pks, the
 * entityType resolved from entityName, and opPks, which collects the ids actually acted on. The
 * six-argument copy, copyEdit, beforeDoAdd, beforeDoEdit and preSet have empty or constant bodies
 * here, and hasSyncObj and isSyncObj return constants.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectPlanAction {

    /**
     * Ids of the records the action starts from: copy, doAdd and doEdit load them as sources,
     * while doDelete matches them against the sourceid of other records.
     */
    protected List<Object> pks;
    protected String entityName;
    /**
     * Resolved once in the constructor from entityName and used for loading, id generation and
     * coding-rule numbers.
     */
    protected MainEntityType entityType;
    /**
     * 不能复制的字段
     */
    protected final static List<String> CAN_NOTCOPY_PROP = Arrays.asList("sourceid", "sourceplantype", "plantype");
    /**
     * 操作的pks
     */
    protected List<Object> opPks;
    /**
     * Passed as the excluded-property list to CopyHelper.clearFieldCantCopy in resetField.
     */
    protected List<String> excProp;

    public ProjectPlanAction(List<Object> pks,String entityName) {
        this.pks = pks;
        this.entityName = entityName;
        this.entityType = EntityMetadataCache.getDataEntityType(entityName);
    }

    /**
     * Copies every record in pks from sourcePlanType to targetPlanType without reading the
     * configuration or checking baselines, so all pks are put into opPks up front; task order
     * numbers are set only after the copies have been saved.
     */
    public List<DynamicObject> copy(ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks.toArray(), entityType);
        this.getOpPks().addAll(this.pks);
        List<DynamicObject> copyObjs = this.copy(Arrays.asList(objs), sourcePlanType, targetPlanType);
        save(copyObjs);
        if("pmts_task".equals(this.entityName) && !CollectionUtils.isEmpty(copyObjs)) {
            PmtsTaskValueHelper.setTaskOrderNo(copyObjs);
        }
        return copyObjs;
    }

    public void save(List<DynamicObject> copyObjs) {
        if (copyObjs != null) {
            DynamicObject[] copyObjsList = copyObjs.toArray(new DynamicObject[0]);
            save(copyObjsList);
        }
    }

    public void save(DynamicObject[] objs) {
        if (objs != null) {
            SaveServiceHelper.save(objs);
            // 获取有基础资料缓存的实体，并处理它们
            BaseDataServiceHelper.baseDataAddnewHandler(objs);
        }
    }

    /**
     * Null in any argument returns null, not an empty list; numbers and ids are generated with the
     * list's size so the element at index i can take numbers[i] and ids[i].
     */
    public List<DynamicObject> copy(List<DynamicObject> objs, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {
        if (objs == null || sourcePlanType == null || targetPlanType == null) {
            return null;
        }

        // 生成单据编号
        String[] numbers = getNumbers(objs.size());
        // 生成 id
        long[] ids = ID.genLongIds(objs.size());
        List<DynamicObject> copyObjs = new ArrayList<>(objs.size());
        copy(objs, copyObjs, numbers, ids, sourcePlanType, targetPlanType);
        return copyObjs;
    }

    /**
     * Expected to fill copyObjs from objs using the paired numbers and ids; its body is empty
     * here, so the list returned by the four-argument copy stays empty unless this is overridden.
     */
    public void copy(List<DynamicObject> objs, List<DynamicObject> copyObjs, String[] numbers, long[] ids, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType) {

    }

    /**
     * 设置复制对象的属性
     *
     * @param copyObj 复制的对象
     * @param obj     被复制的对象
     * @param id      id
     * @param number  编码
     */
    public void resetField(DynamicObject copyObj, DynamicObject obj, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, ProjectPlanTypeHelper.PlanTypeEnum targetPlanType, long id, String number) {
        // 清理不可复制的字段
        CopyHelper.clearFieldCantCopy(entityType, copyObj, excProp);
        // 设置计划类型为目标计划类型
        copyObj.set("plantype_id", targetPlanType.getId());
        // 名称保持与源数据一致
        copyObj.set("name", obj.get("name"));
        // 组织保持与源数据一致
        copyObj.set("org_id", obj.get("org_id"));
        // Name, org and createorg are taken from the source after clearFieldCantCopy has run, so
        // they survive even if that call cleared them.
        copyObj.set("createorg_id", obj.get("createorg_id"));
        // 重置创建人、修改人及时间
        restField(copyObj);
        // 设置来源的 id
        copyObj.set("sourceid", obj.getPkValue());
        // These two links are what queryCopyPks and doDelete later search by, so a copy without
        // sourceid is never found again for edit or delete.
        copyObj.set("sourceplantype_id", sourcePlanType.getId());
        // 设置新的 id 和编码
        copyObj.set("number", number);
        // id and masterid both get the new generated id, making the copy its own master record.
        copyObj.set("id", id);
        copyObj.set("masterid", id);
    }

    /**
     * 重置创建人、修改人及时间
     *
     * @param object 动态对象
     */
    public void restField(DynamicObject object) {
        // 当前操作员
        RequestContext context = RequestContext.get();
        // One Date instance is shared, so createtime and modifytime of a reset record are
        // identical.
        long userId = context.getCurrUserId();
        // 当前日期
        Date date = new Date();

        object.set("creator_id", userId);
        object.set("modifier_id", userId);
        object.set("createtime", date);
        object.set("modifytime", date);
    }

    public DynamicObject[] preSet() {
        return null;
    }

    /**
     * 获取编码
     *
     * @param size 数量
     */
    public String[] getNumbers(int size) {
        // An empty object of the entity type is the context for the coding rule, so numbers can't
        // depend on field values; the result holds size numbers.
        return CodeRuleServiceHelper.getBatchNumber(entityName, new DynamicObject(entityType), null, size);
    }

    /**
     * 查询复制的wbs
     *
     * @param parentWbsPks 复制的wbs
     * @return key:被识别来源的id，value:复制后的数据
     */
    public Map<Object, DynamicObject> queryCopyWbsPks(List<Object> parentWbsPks, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType) {
        // A null or empty list gives an empty map without querying.
        if (CollectionUtils.isEmpty(parentWbsPks)) {
            return new HashMap<>(0);
        }
        Map<Object, DynamicObject> copyParentWbsPks = new HashMap<>(parentWbsPks.size());
        QFilter qFilter = new QFilter("sourceid", "in", parentWbsPks);
        qFilter.and("plantype", "=", sourcePlanType.getId());
        // Rows come sorted by createtime and are keyed by row.get(1), the sourceid; if one source
        // has several copies of this plan type, each later row overwrites the earlier, so the last
        // in that order stays.
        DynamicObjectCollection wbsColl = QueryServiceHelper.query("pmts_wbs", "id,sourceid,longnumber", qFilter.toArray(), "createtime");
        for (DynamicObject row : wbsColl) {
            copyParentWbsPks.put(row.get(1), row);
        }
        return copyParentWbsPks;
    }

    /**
     * 查询默认的计划类型配置
     */
    public static DynamicObject queryDefaultConf() {
        // Only a configuration marked default, with status C and enable 1, qualifies; callers
        // treat a null result as no configuration and stop.
        QFilter qFilter = new QFilter("defconf", "=", Boolean.TRUE);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        // The selected fields are the ones read later: syncobj for the sync checks and, per entry,
        // the source and target plan types, the enew/eedit/edelete flags and updatestatus.
        DynamicObject planTypeConf = BusinessDataServiceHelper.loadSingleFromCache("fmm_projectplan_conf", "projectnum,syncobj,entryentity.sourceplantype,entryentity.targetplantype,entryentity.enew,entryentity.eedit,entryentity.edelete,entryentity.updatestatus", qFilter.toArray());
        return planTypeConf;
    }

    public void add() {
        List<DynamicObject> data = doAdd();
        save(data);
        if("pmts_task".equals(this.entityName) && !CollectionUtils.isEmpty(data)) {
            PmtsTaskValueHelper.setTaskOrderNo(data);
        }
    }

    public List<DynamicObject> doAdd() {
        // Empty pks, a missing configuration or a true hasSyncObj each end with null, which save
        // then skips.
        if (CollectionUtils.isEmpty(pks)) {
            return null;
        }
        DynamicObject planTypeConf = queryDefaultConf();
        if (planTypeConf == null) {
            return null;
        }
        String syncObj = planTypeConf.getString("syncobj");
        // hasSyncObj in this class always returns true, so this method returns null here unless
        // that method is overridden.
        if (hasSyncObj(syncObj)) {
            return null;
        }
        // 查询数据
        DynamicObject[] sourceObjs = BusinessDataServiceHelper.load(pks.toArray(), entityType);
        if (sourceObjs == null) {
            return null;
        }
        // 获取操作对象的计划类型
        Set<Long> planTypes = Stream.of(sourceObjs).map(i -> i.getLong("plantype_id")).collect(Collectors.toSet());
        Map<Object, List<Long>> typeCanDoOperate = new HashMap<>(planTypes.size());
        Map<Object, Boolean> typedoStatus = new HashMap<>(planTypes.size());
        for (long planType : planTypes) {
            typeCanDoOperate.put(planType, getTargetPlanType(planTypeConf, planType, "enew"));
            typedoStatus.put(planType, canDoByStatus(planTypeConf, planType));
        }
        // 获取操作数据的项目
        Set<Object> projectIds = Stream.of(sourceObjs).map(wbs -> wbs.get("projectnum_id")).collect(Collectors.toSet());
        // 查询项目的基准版本计划类型
        List<Object> li = new ArrayList<>();
        li.add(ProjectPlanTypeHelper.PlanTypeEnum.MASTER.getId());
        li.add(ProjectPlanTypeHelper.PlanTypeEnum.REGION.getId());
        // Only master and region plan type baselines are looked up; a record of any other plan
        // type never finds its type in the project's set and so passes planTypeHasRight unless
        // isSyncObj rejects it.
        Map<Object, Set<Object>> baseVersionCount = getBaseVersionCount(li, new ArrayList<>(projectIds), entityType);
        List<DynamicObject> allCopyObjs = new ArrayList<>(pks.size());
        Map<Long, List<DynamicObject>> sourceDyObjs = new HashMap<>(4);
        for (DynamicObject sourceObj : sourceObjs) {
            long sourcePlanTypeId = sourceObj.getLong("plantype_id");
            // Records that pass are grouped by their source plan type and their ids added to
            // opPks; rejected records are neither copied nor recorded.
            if (planTypeHasRight(syncObj, sourceObj, typedoStatus, baseVersionCount)) {
                sourceDyObjs.computeIfAbsent(sourcePlanTypeId, (i) -> new ArrayList<>(10)).add(sourceObj);
                this.getOpPks().add(sourceObj.get("id"));
            }
        }
        // Runs after filtering and before copying, so an override can change the grouped lists
        // that get copied.
        beforeDoAdd(sourceDyObjs);
        sourceDyObjs.forEach((soureType, sourceObj) -> {
            List<Long> targetTypes = typeCanDoOperate.get(soureType);
            // Each group is copied once per enew target; for example three records of type S with
            // two enew targets T1 and T2 give two copy calls over the same three records.
            for (long planType : targetTypes) {
                List<DynamicObject> objs = this.copy(sourceObj, ProjectPlanTypeHelper.PlanTypeEnum.getPlanTypeById(soureType), ProjectPlanTypeHelper.PlanTypeEnum.getPlanTypeById(planType));
                if (objs != null) {
                    allCopyObjs.addAll(objs);
                }
            }
        });
        return allCopyObjs;
    }

    public void beforeDoAdd(Map<Long, List<DynamicObject>> sourceDyObjs) {

    }

    /**
     * Rejects sync objects and records without a plan type; otherwise it blocks a record only when
     * its plan type has updatestatus A and the project already holds an enabled baseline of that
     * plan type, e.g. type M with status A and project P with a master baseline gives false, while
     * P without one gives true.
     */
    public boolean planTypeHasRight(String syncObj, DynamicObject sourceObj, Map<Object, Boolean> typedoStatus, Map<Object, Set<Object>> baseVersionCount){
        if (isSyncObj(syncObj, sourceObj)) {
            return false;
        }
        if (sourceObj.get("plantype") == null) {
            return false;
        }
        Object project = sourceObj.get("projectnum_id");
        long sourcePlanTypeId = sourceObj.getLong("plantype_id");
        Boolean doStatus = typedoStatus.get(sourcePlanTypeId);
        Set<Object> projectBaseVersion = baseVersionCount.get(project);
        // doStatus is unboxed; doAdd and doEdit build typedoStatus from the same loaded records,
        // so every plan type they pass in has an entry.
        if (!doStatus || projectBaseVersion == null || !projectBaseVersion.contains(sourcePlanTypeId)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike add, the result is saved without baseDataAddnewHandler.
     */
    public void edit() {
        DynamicObject[] allCopyObjs = doEdit();
        if (allCopyObjs != null) {
            SaveServiceHelper.save(allCopyObjs);
        }
    }

    public DynamicObject[] doEdit() {
        if (CollectionUtils.isEmpty(pks)) {
            return null;
        }
        DynamicObject planTypeConf = queryDefaultConf();
        if (planTypeConf == null) {
            return null;
        }
        String syncObj = planTypeConf.getString("syncobj");
        if (hasSyncObj(syncObj)) {
            return null;
        }
        // 查询数据
        DynamicObject[] sourceObjs = BusinessDataServiceHelper.load(pks.toArray(), entityType);
        if (sourceObjs == null) {
            return null;
        }
        // 获取操作对象的计划类型
        Set<Long> planTypes = Stream.of(sourceObjs).map(i -> i.getLong("plantype_id")).collect(Collectors.toSet());
        Map<Object, List<Long>> typeCanDoOperate = new HashMap<>(planTypes.size());
        Map<Object, Boolean> typedoStatus = new HashMap<>(planTypes.size());
        for (long planType : planTypes) {
            typeCanDoOperate.put(planType, getTargetPlanType(planTypeConf, planType, "eedit"));
            typedoStatus.put(planType, canDoByStatus(planTypeConf, planType));
        }
        // 获取操作数据的项目
        Set<Object> projectIds = Stream.of(sourceObjs).map(i -> i.get("projectnum_id")).collect(Collectors.toSet());
        // 查询项目的基准版本计划类型
        List<Object> li = new ArrayList<>();
        li.add(ProjectPlanTypeHelper.PlanTypeEnum.MASTER.getId());
        li.add(ProjectPlanTypeHelper.PlanTypeEnum.REGION.getId());
        Map<Object, Set<Object>> baseVersionCount = getBaseVersionCount(li, new ArrayList<>(projectIds), entityType);
        Map<Object, DynamicObject> sourceDyObjs = new HashMap<>(sourceObjs.length);
        for (DynamicObject sourceObj : sourceObjs) {
            if (planTypeHasRight(syncObj, sourceObj, typedoStatus, baseVersionCount)) {
                sourceDyObjs.put(sourceObj.getPkValue(), sourceObj);
                this.getOpPks().add(sourceObj.getPkValue());
            }

        }
        // Nothing passed the checks, so edit saves nothing.
        if (sourceDyObjs.size() == 0) {
            return null;
        }
        beforeDoEdit(sourceDyObjs);
        // 查询修改目标
        List<Object> copyPks = queryCopyPks(sourceDyObjs.keySet());
        DynamicObject[] allCopyObjs = BusinessDataServiceHelper.load(copyPks.toArray(), entityType);
        // Arrays.asList is a view over the same array, so changes copyEdit makes to these objects
        // are in the array that edit saves.
        List<DynamicObject> copyObjs = Arrays.asList(allCopyObjs);
        // planTypes also holds types whose records were filtered out; copyEdit gets the map of
        // passing sources only and must match copies itself.
        for (long sourceType : planTypes) {
            List<Long> targetTypes = typeCanDoOperate.get(sourceType);
            for (long planType : targetTypes) {
                copyEdit(sourceDyObjs, copyObjs, ProjectPlanTypeHelper.PlanTypeEnum.getPlanTypeById(sourceType), planType);
            }
        }
        return allCopyObjs;
    }

    public void beforeDoEdit(Map<Object, DynamicObject> sourceDyObjs) {

    }

    /**
     * Returns the ids of all records of this entity whose sourceid is in keySet; the DataSet is
     * closed by try-with-resources even if reading fails.
     */
    public List<Object> queryCopyPks(Set<Object> keySet) {
        QFilter qFilter = new QFilter("sourceid", "in", keySet);
        List<Object> cppyPks = new ArrayList<>(5);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryCopyPks", entityName, "id", qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                cppyPks.add(row.get(0));
            }
        }
        return cppyPks;
    }

    public void copyEdit(Map<Object, DynamicObject> sourceObjsMap, List<DynamicObject> copyObjs, ProjectPlanTypeHelper.PlanTypeEnum sourcePlanType, long targetPlanType) {

    }

    /**
     * Gathers every target of entries whose source matches and whose operate flag is set; entries
     * (S,T1,true), (S,T2,false), (S,T3,true) give [T1, T3], and no match gives an empty list.
     */
    public List<Long> getTargetPlanType(DynamicObject planTypeConf, long sourcePlanTypeId, String operate) {
        DynamicObjectCollection entries = planTypeConf.getDynamicObjectCollection("entryentity");
        List<Long> planTypes = new ArrayList<>(2);
        for (DynamicObject entry : entries) {
            long sPlanTypeId = entry.getLong("sourceplantype_id");
            long targetPlanTypeId = entry.getLong("targetplantype_id");
            boolean type = entry.getBoolean(operate);
            if (sPlanTypeId == sourcePlanTypeId && type) {
                planTypes.add(targetPlanTypeId);
            }
        }
        return planTypes;
    }

    /**
     * True as soon as one entry for this source type has updatestatus A, even if other entries for
     * the same type differ.
     */
    public boolean canDoByStatus(DynamicObject planTypeConf, long sourcePlanTypeId) {
        DynamicObjectCollection entries = planTypeConf.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            long sPlanTypeId = entry.getLong("sourceplantype_id");
            String updatestatus = entry.getString("updatestatus");
            if (StringUtils.equals("A", updatestatus) && sPlanTypeId == sourcePlanTypeId) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSyncObj(String syncObj) {
        return true;
    }

    /**
     * Deletes in a single call by id; a null or empty result deletes nothing.
     */
    public void delete() {
        List<Object> deletePks = doDelete();
        if (!CollectionUtils.isEmpty(deletePks)) {
            DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("id", "in", deletePks)});
        }
    }

    public List<Object> doDelete() {
        if (CollectionUtils.isEmpty(pks)) {
            return null;
        }
        DynamicObject planTypeConf = queryDefaultConf();
        if (planTypeConf == null) {
            return null;
        }
        String syncObj = planTypeConf.getString("syncobj");
        if (hasSyncObj(syncObj)) {
            return null;
        }
        //查询来源和被识别来源
        DynamicObjectCollection targetObjs = QueryServiceHelper.query(entityType.getName(), getSelectProp(), new QFilter("sourceid", "in", pks).toArray());
        if (CollectionUtils.isEmpty(targetObjs)) {
            return null;
        }
        // 查询操作对象的计划类型
        Set<Long> planTypes = targetObjs.stream().map(i -> i.getLong("sourceplantype")).collect(Collectors.toSet());
        Map<Object, List<Long>> typeCanDoOperate = new HashMap<>(planTypes.size());
        Map<Object, Boolean> typedoStatus = new HashMap<>(planTypes.size());
        for (long planType : planTypes) {
            typeCanDoOperate.put(planType, getTargetPlanType(planTypeConf, planType, "edelete"));
            typedoStatus.put(planType, canDoByStatus(planTypeConf, planType));
        }
        // 查询操作数据的项目
        Set<Object> projectIds = targetObjs.stream().map(wbs -> wbs.get("projectnum")).collect(Collectors.toSet());
        // 获取项目基准版本计划类型
        Map<Long, Set<Object>> deletePks = new HashMap<>(2);
        List<Object> li = new ArrayList<>();
        li.add(ProjectPlanTypeHelper.PlanTypeEnum.MASTER.getId());
        li.add(ProjectPlanTypeHelper.PlanTypeEnum.REGION.getId());
        Map<Object, Set<Object>> baseVersionCount = getBaseVersionCount(li, new ArrayList<>(projectIds), entityType);
        Iterator<DynamicObject> it = targetObjs.iterator();
        while (it.hasNext()) {
            DynamicObject obj = it.next();
            if (isSyncObj(syncObj, obj)) {
                it.remove();
                continue;
            }
            Object project = obj.get("projectnum");
            long sourcePlanType = obj.getLong("sourceplantype");
            Boolean doStatus = typedoStatus.get(sourcePlanType);
            Set<Object> projectBaseVersion = baseVersionCount.get(project);
            // Same rule as planTypeHasRight, but applied to the found record's sourceplantype and
            // projectnum.
            if (!doStatus || projectBaseVersion == null || !projectBaseVersion.contains(sourcePlanType)) {
                List<Long> targetPlanType = typeCanDoOperate.get(sourcePlanType);
                for (long planType : targetPlanType) {
                    // This local pks is the per-target bucket and hides the field; the set keeps
                    // each sourceid once per target type.
                    Set<Object> pks = deletePks.computeIfAbsent(planType, (val) -> new HashSet<>());
                    pks.add(obj.get("sourceid"));
                }
                continue;
            }
            it.remove();
        }
        List<Object> deleteObjPks = new ArrayList<>(4);
        // One query per target plan type gathers the ids to delete.
        for (Map.Entry<Long, Set<Object>> delEntry : deletePks.entrySet()) {
            getDeletePks(delEntry.getKey(), delEntry.getValue(), deleteObjPks);
        }
        return deleteObjPks;
    }

    /**
     * Appends into the caller's list the ids of records of planType whose sourceid is in sourceId.
     */
    public void getDeletePks(Object planType, Set<Object> sourceId, List<Object> deletePks) {
        QFilter qFilter = new QFilter("plantype", "=", planType);
        qFilter.and("sourceid", "in", sourceId);
        DynamicObjectCollection objs = QueryServiceHelper.query(this.entityName, "id", qFilter.toArray());
        for (DynamicObject obj : objs) {
            deletePks.add(obj.get(0));
        }
    }

    public boolean isSyncObj(String syncObj, DynamicObject obj) {
        return false;
    }

    /**
     * doDelete reads projectnum, sourceplantype and sourceid from these fields, so an override
     * must keep them.
     */
    public String getSelectProp() {
        return "id,projectnum,plantype,sourceplantype,sourceid";
    }

    /**
     * Maps each project to the plan types of its enabled baseline versions; rows (P1,M), (P1,R),
     * (P2,M) give {P1:{M,R}, P2:{M}}, and a project without rows has no key.
     */
    public Map<Object, Set<Object>> getBaseVersionCount(List<Object> sourcePlanTypeIds, List<Object> projectPks, MainEntityType entityType) {
        QFilter qFilter = new QFilter("projectnum", "in", projectPks);
        qFilter.and("plantype", "in", sourcePlanTypeIds);
        qFilter.and("enable", "=", Boolean.TRUE);
        List<Object> baseVersionTypePk = getBaseVersionTypePk();
        // If none of the baseline version types exist, the versiontype condition is left out and
        // enabled versions of any type count.
        if (!CollectionUtils.isEmpty(baseVersionTypePk)) {
            qFilter.and("versiontype", "in", baseVersionTypePk);
        }
        DynamicObjectCollection baseVersion = QueryServiceHelper.query("mpdm_gantt_version_tbase", "projectnum,plantype", qFilter.toArray());
        Map<Object, Set<Object>> versionCount = new HashMap<>(projectPks.size());
        for (DynamicObject version : baseVersion) {
            Object projectd = version.get(0);
            Object plantyped = version.get(1);
            Set<Object> protype = versionCount.computeIfAbsent(projectd, (val) -> new HashSet<>(2));
            protype.add(plantyped);
        }
        return versionCount;
    }

    public List<Object> getBaseVersionTypePk() {
        // Looks up version types by these three numbers; missing numbers just give fewer ids.
        QFilter typeQFilter = new QFilter("number", "in", Arrays.asList("masterplan_baseline", "regionplan_baseline", "industryplan_baseline"));
        DynamicObjectCollection ganttVersionTypes = QueryServiceHelper.query("mpdm_gantt_versiontype", "id", new QFilter[]{typeQFilter});
        return ganttVersionTypes.stream().map(i -> i.get(0)).collect(Collectors.toList());
    }


    public List<Object> getPks() {
        return pks;
    }

    public void setPks(List<Object> pks) {
        this.pks = pks;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Changing the name leaves entityType as resolved in the constructor, so loads would use the
     * old type while queries use the new name unless setEntityType is also called.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * Created on first use with capacity from pks; it keeps adding across copy, doAdd and doEdit
     * calls and is not cleared here.
     */
    public List<Object> getOpPks() {
        if (opPks == null) {
            opPks = new ArrayList<>(pks == null ? 2 : pks.size());
        }
        return opPks;
    }

    public void setOpPks(List<Object> opPks) {
        this.opPks = opPks;
    }
}
