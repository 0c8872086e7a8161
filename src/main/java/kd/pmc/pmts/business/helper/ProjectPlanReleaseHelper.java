/*
 * Publishes a project plan by copying its WBS and task rows into copies tagged with a gantt
 * version record, and undoes that by writing the copies back onto the originals. release creates
 * or reuses the version, then copies WBS before tasks, using one shared id map. The map lets task
 * references to WBS, to other tasks and to card relations be repointed from original ids to copy
 * ids. unRelease follows the same steps with a map from copy ids back to original ids. Each copy
 * keeps its source id in initid, which is how rollback finds the original to overwrite. Originals
 * are submitted and audited on release, and unaudited and unsubmitted on rollback.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.util.GanttVersionUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.util.BindOrderUtils;

/**
 * @Description: 项目计划发布工具类
 */
public class ProjectPlanReleaseHelper {
    /**
     * Entity key of the version records that group each published set of WBS and task copies.
     */
    public static final String MPDM_GANTT_VERSION_TASK = "mpdm_gantt_version_task";
    /**
     * Field names that copyDynamicObject skips when a task copy is written back onto its original,
     * so the original keeps its own version link, number, name, initid, release link, masterid and
     * status; the rule also holds inside entry rows because the copy recurses with this same set.
     */
    public static final Set<String> TASK_EXCLUDEFIELDS = new HashSet<>();
    /**
     * WBS counterpart of the task set, used by rollBackWBSDatas.
     */
    public static final Set<String> WBS_EXCLUDEFIELDS = new HashSet<>();
    /**
     * Maps a plan type id to the version type stored on a created version; a plan type with no
     * entry gives a null version type.
     */
    public static final Map<Long, Long> PLANTYPE_VERSIONTYPE = new LinkedHashMap<>(4);
    static {
        // 版本，编码，名称，初始数据id，发布任务，主id，状态，不复制
        TASK_EXCLUDEFIELDS.add("version");
        TASK_EXCLUDEFIELDS.add("version_id");
        TASK_EXCLUDEFIELDS.add("number");
        TASK_EXCLUDEFIELDS.add("name");
        TASK_EXCLUDEFIELDS.add("initid");
        TASK_EXCLUDEFIELDS.add("releasetask");
        TASK_EXCLUDEFIELDS.add("releasetask_id");
        TASK_EXCLUDEFIELDS.add("masterid");
        TASK_EXCLUDEFIELDS.add("status");
        // 版本，编码，名称，初始数据id，发布WBS，主id，状态，不复制
        WBS_EXCLUDEFIELDS.add("version");
        WBS_EXCLUDEFIELDS.add("version_id");
        WBS_EXCLUDEFIELDS.add("number");
        WBS_EXCLUDEFIELDS.add("name");
        WBS_EXCLUDEFIELDS.add("initid");
        WBS_EXCLUDEFIELDS.add("releasewbs");
        WBS_EXCLUDEFIELDS.add("releasewbs_id");
        WBS_EXCLUDEFIELDS.add("masterid");
        WBS_EXCLUDEFIELDS.add("status");
        // 建立方案类型与版本类型的映射关系，便于生成版本
        PLANTYPE_VERSIONTYPE.put(1437660575319473152L, 1566037799071759360L);
        PLANTYPE_VERSIONTYPE.put(1437660676930681856L, 1569102666401852416L);
        PLANTYPE_VERSIONTYPE.put(1437660742504453120L, 1569102224406096896L);
        PLANTYPE_VERSIONTYPE.put(0L, 1565962687752550400L);
    }
    /**
     * @Description: 发布计划
     * @param param 参数
     * @param projectId 项目id
     * @param planTypeId 方案id
     * @param dataIds 数据集
     **/
    public static void release(Map<String, Object> param, Object projectId, Object planTypeId, Set<Long> dataIds, String filterStr) {
        // 加载初始数据
        DynamicObject[] taskDatas =  BusinessDataServiceHelper.load(dataIds.toArray(), MetadataServiceHelper.getDataEntityType("pmts_task"));
        // Both loads use the same id set, each against its own entity type. WBS must be copied
        // before tasks because the shared relations map needs the WBS ids in it when each task's
        // wbs reference is remapped.
        DynamicObject[] wbsDatas =  BusinessDataServiceHelper.load(dataIds.toArray(), MetadataServiceHelper.getDataEntityType("pmts_wbs"));
        // 创建版本数据
        DynamicObject version = createVersion(param, projectId, planTypeId, filterStr);
        // 初始数据id -> 版本数据id的对应关系
        Map<Object, Object> relations = new LinkedHashMap<>();
        // 生成WBS版本数据
        createVersionWBSDatas(version, wbsDatas, relations);
        // 生成任务版本数据
        createVersionTaskDatas(version, taskDatas, relations);
    }
    /**
     * @Description: 撤销发布计划
     * @param versionId 版本id
     **/
    public static void unRelease(Object versionId) {
        // 加载版本任务数据
        DynamicObject[] taskVersionDatas = loadDatas("pmts_task", new QFilter("version", "=", versionId).toArray());
        // 加载版本WBS数据
        DynamicObject[] wbsVersionDatas = loadDatas("pmts_wbs", new QFilter("version", "=", versionId).toArray());
        // 版本数据id -> 初始数据id的对应关系
        Map<Object, Object> relations = new LinkedHashMap<>();
        // 回滚WBS数据
        rollBackWBSDatas(wbsVersionDatas,relations);
        // 回滚任务数据
        rollBackTaskDatas(taskVersionDatas,relations);
    }
    /**
     * @Description: 创建版本数据
     * @param param 参数
     * @param projectId 项目id
     * @param planTypeId 方案id
     **/
    public static DynamicObject createVersion(Map<String, Object> param, Object projectId, Object planTypeId, String filterStr) {
        // The version is matched by name within the project. Republishing under an existing name
        // reuses that record after deleting every task and WBS copy tagged with it; a new name
        // creates a record with a freshly generated id.
        String versionName = (String) param.get("name");
        DynamicObject version = QueryServiceHelper.queryOne(MPDM_GANTT_VERSION_TASK, "id", new QFilter("name", "=", versionName).and("projectnum", "=", projectId).toArray());
        if (version != null) {
            // queryOne fetches only the id, so the full record is loaded before its fields are
            // overwritten and saved.
            version = BusinessDataServiceHelper.loadSingle(version.get("id"), MPDM_GANTT_VERSION_TASK);
            // 删除旧版本的任务和WBS
            DeleteServiceHelper.delete("pmts_task", new QFilter("version","=",version.getPkValue()).toArray());
            DeleteServiceHelper.delete("pmts_wbs", new QFilter("version","=",version.getPkValue()).toArray());
        } else {
            version = BusinessDataServiceHelper.newDynamicObject(MPDM_GANTT_VERSION_TASK);
            version.set("id", ID.genLongId());
        }
        version.set("projectnum", projectId);
        version.set("plantype", planTypeId);
        version.set("filterstr_tag", filterStr);
        version.set("sourcetype", "1");
        version.set("versiontype", PLANTYPE_VERSIONTYPE.get(planTypeId)); // 版本类型由建立方案决定
        version.set("createorg", RequestContext.get().getOrgId());
        // The number is computed from the version object after project, plan type, filter and
        // version type have been set on it.
        version.set("number", GanttVersionUtils.getVersionNumber(version));
        version.set("name", versionName);
        // The version is stored already audited and enabled, with creator, modifier and auditor
        // all set to the current user.
        version.set("status", "C");
        version.set("enable", "1");
        version.set("ctrlstrategy", "5");
        version.set("creator",  RequestContext.get().getCurrUserId());
        version.set("createtime",  System.currentTimeMillis());
        version.set("modifier",  RequestContext.get().getCurrUserId());
        version.set("modifytime",  System.currentTimeMillis());
        version.set("auditor",  RequestContext.get().getCurrUserId());
        version.set("audittime",  System.currentTimeMillis());
        // Saved before any copy is built, so the copies reference a version that already exists in
        // storage.
        SaveServiceHelper.save(new DynamicObject[]{version});
        return version;
    }

    /**
     * @Description: 生成WBS版本数据
     * @param version 版本数据
     * @param datas 初始WBS数据
     * @param relationMap 初始WBS数据与版本WBS的关系
     **/
    public static void createVersionWBSDatas(DynamicObject version, DynamicObject[] datas, Map<Object, Object> relationMap) {
        // 变更状态
        OperationServiceHelper.executeOperate("submit", "pmts_wbs", datas, OperateOption.create());
        // Originals are submitted and then audited, in that order, before cloning;
        // rollBackWBSDatas reverses this with unaudit followed by unsubmit.
        OperationServiceHelper.executeOperate("audit", "pmts_wbs", datas, OperateOption.create());
        // 生成ID
        long[] ids = ID.genLongIds(datas.length);
        // 准备数据
        List<DynamicObject> newDatas = new ArrayList<>(16);
        // 生成新的WBS数据，存储关系
        for (int i = 0; i<datas.length; i++) {
            // The ids are generated in one batch sized to the input, so ids[i] belongs to
            // datas[i]; an empty input creates no copies.
            DynamicObject data = datas[i];
            DynamicObject newData = createWbsObj(data, version, ids[i]);
            // The map is filled for every row before any parent is remapped, because a row's
            // parent may come later in the array than the row itself.
            relationMap.put(data.getPkValue(), newData.getPkValue());
            newDatas.add(newData);
        }
        // Copies are stored first so that the update in replaceWbsDatas writes to rows that exist;
        // at this point each copy's parent still points at the original parent cloned from the
        // source.
        SaveServiceHelper.save(newDatas.toArray(new DynamicObject[0]));
        // 更新新的WBS数据的上级数据
        replaceWbsDatas(newDatas.toArray(new DynamicObject[0]),relationMap);
        // 更新初始WBS数据的发布状态
        updateReleaseWbsDatas(datas,relationMap);
    }
    /**
     * @Description: 生成任务版本数据
     * @param version 版本数据
     * @param datas 初始任务数据
     * @param relationMap 初始任务数据与版本任务的关系
     **/
    public static void createVersionTaskDatas(DynamicObject version, DynamicObject[] datas, Map<Object, Object> relationMap) {
        // 变更状态
        OperationServiceHelper.executeOperate("submit", "pmts_task", datas, OperateOption.create());
        // Same submit-then-audit order as for WBS, reversed in rollBackTaskDatas.
        OperationServiceHelper.executeOperate("audit", "pmts_task", datas, OperateOption.create());
        // 生成ID
        long[] ids = ID.genLongIds(datas.length);
        // 准备数据
        List<DynamicObject> newDatas = new ArrayList<>(16);
        // 生成新的任务数据，存储关系
        for (int i = 0; i<datas.length; i++) {
            DynamicObject data = datas[i];
            DynamicObject newData = createTaskObj(data, version, ids[i]);
            // When called from release, relationMap already holds the WBS entries. For example,
            // original WBS 10 copied to 20 and original task 11 copied to 21 give {10→20, 11→21},
            // so copy 21, cloned with wbs 10, ends up with wbs 20.
            relationMap.put(data.getPkValue(), newData.getPkValue());
            newDatas.add(newData);
        }
        // Saved before predecessors and successors are remapped, since that step needs every task
        // id already in the map.
        SaveServiceHelper.save(newDatas.toArray(new DynamicObject[0]));
        // 更新新的任务数据的前置数据
        replaceTaskDatas(newDatas.toArray(new DynamicObject[0]),relationMap);
        // 更新原始任务的发布状态
        updateReleaseTaskDatas(datas,relationMap);
    }
    /**
     * @Description: 更新初始任务数据的发布状态
     * @param datas 初始任务数据
     * @param relations 初始任务数据与版本任务的关系
     **/
    public static void updateReleaseTaskDatas(DynamicObject[] datas, Map<Object, Object> relations) {
        for (DynamicObject data : datas) {
            // Marks the original as released, resets deletestatus to A and links it to its copy
            // through releasetask_id.
            data.set("releasestatus","1");
            data.set("deletestatus","A");
            data.set("releasetask_id",relations.get(data.getPkValue()));
        }
        SaveServiceHelper.save(datas);
    }

    /**
     * @Description: 更新初始WBS数据的发布状态
     * @param datas 初始WBS数据
     * @param relations 初始WBS数据与版本WBS的关系
     **/
    public static void updateReleaseWbsDatas(DynamicObject[] datas, Map<Object, Object> relations) {
        for (DynamicObject data : datas) {
            // WBS counterpart: releasestatus 1, deletestatus A and releasewbs_id pointing at the
            // copy.
            data.set("releasestatus","1");
            data.set("deletestatus","A");
            data.set("releasewbs_id",relations.get(data.getPkValue()));
        }
        SaveServiceHelper.save(datas);
    }
    /**
     * @Description: 更新初始任务的发布状态
     * @param datas 初始任务数据
     **/
    public static void updateUnReleaseTaskDatas(DynamicObject[] datas) {
        for (DynamicObject data : datas) {
            // A restored original goes back to releasestatus 0 with its version reference cleared.
            data.set("releasestatus","0");
            data.set("deletestatus","A");
            data.set("version",null);
        }
        SaveServiceHelper.save(datas);
    }

    /**
     * @Description: 更新初始WBS数据的发布状态
     * @param datas 初始WBS数据
     **/
    public static void updateUnReleaseWbsDatas(DynamicObject[] datas) {
        for (DynamicObject data : datas) {
            // WBS counterpart of the task reset above.
            data.set("releasestatus","0");
            data.set("deletestatus","A");
            data.set("version",null);
        }
        SaveServiceHelper.save(datas);
    }

    /**
     * @Description: WBS回滚，将WBS版本数据的信息回写到WBS初始数据中
     * @param versionDatas 版本WBS数据
     * @param relations 版本WBS数据与初始WBS的关系
     **/
    public static void rollBackWBSDatas(DynamicObject[] versionDatas, Map<Object, Object> relations) {
        // 版本数据map
        Map<Object, DynamicObject> versionDataMap = getDynamicObjectMap(versionDatas);
        // 初始wbs -> 版本wbs 映射关系
        Map<Object, Object> initToVersion = initToVersion(versionDatas);
        // 加载初始WBS数据
        DynamicObject[] initDatas = loadDatas("pmts_wbs", new QFilter("id","in", initToVersion.keySet()).toArray());
        // 逐一回填数据
        for (DynamicObject initWbs : initDatas) {
            // For each original found, look up the copy whose initid pointed at it, record copy id
            // → original id for the remapping below, and overwrite the original's fields from that
            // copy.
            Object versionWbsId = initToVersion.get(initWbs.getPkValue());
            relations.put(versionWbsId, initWbs.getPkValue());
            DynamicObject versionWbs = versionDataMap.get(versionWbsId);
            // 回填除排除字段外的信息
            copyDynamicObject(WBS_EXCLUDEFIELDS, versionWbs, initWbs);
        }
        // 保存初始WBS
        SaveServiceHelper.save(initDatas);
        // 更新初始WBS数据的上级数据
        replaceWbsDatas(initDatas, relations);
        // 更新初始WBS数据的发布状态
        updateUnReleaseWbsDatas(initDatas);
        // Runs after the saves: unaudit then unsubmit, first on the originals and then on the
        // copies; the copies are not deleted here.
        OperationServiceHelper.executeOperate("unaudit", "pmts_wbs", initDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unsubmit", "pmts_wbs", initDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "pmts_wbs", versionDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unsubmit", "pmts_wbs", versionDatas, OperateOption.create());
    }

    /**
     * @Description: 任务回滚，将任务版本数据的信息回写到任务初始数据中
     * @param versionDatas 版本任务数据
     * @param relations 版本数据与初始数据的关系
     **/
    public static void rollBackTaskDatas(DynamicObject[] versionDatas, Map<Object, Object> relations) {
        // 版本任务数据map
        Map<Object, DynamicObject> versionDataMap = getDynamicObjectMap(versionDatas);
        // 初始任务 -> 版本任务 映射关系
        Map<Object, Object> initToVersion = initToVersion(versionDatas);
        // 加载初始任务
        DynamicObject[] initDatas = loadDatas("pmts_task", new QFilter("id","in", initToVersion.keySet()).toArray());
        // 逐一回填数据
        for (DynamicObject initTask : initDatas) {
            Object versionTaskId = initToVersion.get(initTask.getPkValue());
            // These relations map copy id → original id. When called from unRelease they already
            // hold the WBS entries, so a restored task whose wbs points at a WBS copy is moved
            // back to the original WBS.
            relations.put(versionTaskId, initTask.getPkValue());
            DynamicObject versionTask = versionDataMap.get(versionTaskId);
            // 回填除排除字段外的数据
            copyDynamicObject(TASK_EXCLUDEFIELDS, versionTask, initTask);
        }
        // 保存初始任务
        SaveServiceHelper.save(initDatas);
        // 更新初始数据的前后置数据
        replaceTaskDatas(initDatas, relations);
        // 更新初始任务的发布状态
        updateUnReleaseTaskDatas(initDatas);
        // Same status order as in WBS rollback: unaudit before unsubmit, originals before copies.
        OperationServiceHelper.executeOperate("unaudit", "pmts_task", initDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unsubmit", "pmts_task", initDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "pmts_task", versionDatas, OperateOption.create());
        OperationServiceHelper.executeOperate("unsubmit", "pmts_task", versionDatas, OperateOption.create());
    }
    /**
     * @Description: 获取DynamicObject集合对应的map
     * @param datas 数据集
     **/
    private static Map<Object,DynamicObject> getDynamicObjectMap(DynamicObject[] datas){
        // Keys are primary keys; if a key repeats, the last object wins.
        Map<Object,DynamicObject> dynamicObjectMap = new LinkedHashMap<>(16);
        for (DynamicObject data : datas) {
            dynamicObjectMap.put(data.getPkValue(),data);
        }
        return dynamicObjectMap;
    }
    /**
     * @Description: 获取初始数据指向版本数据的映射关系
     * @param versionDatas 数据集
     **/
    private static Map<Object,Object> initToVersion(DynamicObject[] versionDatas) {
        // Maps each copy's initid to the copy's own id; if two copies share an initid, the later
        // one in the array wins.
        Map<Object, Object> relationMap = new LinkedHashMap<>(16);
        for (DynamicObject versionData : versionDatas) {
            relationMap.put(versionData.getLong("initid"), versionData.getPkValue());
        }
        return relationMap;
    }
    /**
     * @Description: 加载数据
     * @param entity 实体
     * @param qFilters 过滤条件
     **/
    public static DynamicObject[] loadDatas(String entity, QFilter[] qFilters) {
        // Only the ids matching the filters are queried, and then the full objects are loaded; the
        // LinkedHashSet drops repeated ids and keeps query order.
        Set<Object> pkValues = new LinkedHashSet<>(16);
        DynamicObjectCollection col = QueryServiceHelper.query(entity, "id", qFilters);
        col.forEach(obj -> pkValues.add(obj.getLong("id")));
        return BusinessDataServiceHelper.load(pkValues.toArray(), MetadataServiceHelper.getDataEntityType(entity));
    }
    /**
     * @Description: 替换任务数据中的WBS、前后置信息，指向映射后的数据
     * @param tasks 任务DynamicObject[] 数据
     * @param relationMap 数据的映射关系
     **/
    public static DynamicObject[] replaceTaskDatas(DynamicObject[] tasks, Map<Object, Object> relationMap) {
        // 将WBS及前后置信息置为映射后的数据
        for (DynamicObject task : tasks) {
            // Each of the three kinds of reference is replaced only when the map has an entry for
            // the referenced id. A reference outside the map stays as it is, for example a
            // predecessor that belongs to a task outside this batch.
            DynamicObject wbs = task.getDynamicObject("wbs");
            if(wbs != null && relationMap.get(wbs.getPkValue()) != null) {
                task.set("wbs_id", relationMap.get(wbs.getPkValue()));
            }
            DynamicObjectCollection frontEntrys = task.getDynamicObjectCollection("prepositiontaskentry");
            for (DynamicObject entry : frontEntrys) {
                DynamicObject frontTask = entry.getDynamicObject("prepositiontask");
                if(frontTask != null && relationMap.get(frontTask.getPkValue()) != null) {
                    entry.set("prepositiontask_id", relationMap.get(frontTask.getPkValue()));
                }
            }
            DynamicObjectCollection postEntrys = task.getDynamicObjectCollection("postpositiontaskentry");
            for (DynamicObject entry : postEntrys) {
                DynamicObject postTask = entry.getDynamicObject("postpositiontask");
                if(postTask != null && relationMap.get(postTask.getPkValue()) != null) {
                    entry.set("postpositiontask_id", relationMap.get(postTask.getPkValue()));
                }
            }
        }
        // 更新回去
        SaveServiceHelper.update(tasks);
        // 复制卡片关系
        copyCardRelations(relationMap);
        return tasks;
    }

    /**
     * @Description: 替换WBS数据中的上级信息，指向映射后的数据
     * @param wbses WBS的DynamicObject[] 数据
     * @param relationMap 数据的映射关系
     **/
    public static DynamicObject[] replaceWbsDatas(DynamicObject[] wbses, Map<Object, Object> relationMap) {
        // 将上级信息置为映射后的上级
        for (DynamicObject wbs : wbses) {
            // Example: original WBS 5 has parent 4, and the map holds {4→14, 5→15}, so copy 15
            // gets parent 14. A parent with no map entry is left unchanged.
            DynamicObject parent = wbs.getDynamicObject("parent");
            if(parent != null && relationMap.get(parent.getPkValue()) != null) {
                wbs.set("parent_id", relationMap.get(parent.getPkValue()));
            }
        }
        // 更新回去
        SaveServiceHelper.update(wbses);
        return wbses;
    }
    /**
     * @Description: 通过初始数据，生成存储任务版本数据的新对象
     * @param data 初始任务数据
     * @param version 版本数据
     * @param id 生成的新ID
     **/
    public static DynamicObject createTaskObj(DynamicObject data, DynamicObject version, Object id) {
        // The clone is taken first, then its identity fields are replaced; id and masterid both
        // receive the new id.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject newData = (DynamicObject) cloneUtils.clone(data);
        // 覆盖ID，将原来的数据的ID存入initid字段方便反查
        newData.set("id", id);
        newData.set("masterid", id);
        newData.set("version", version);
        newData.set("createtime", new Date());
        newData.set("modifytime",new Date());
        newData.set("creator", RequestContext.get().getCurrUserId());
        newData.set("modifier", RequestContext.get().getCurrUserId());
        // For example, number "T001" in version "V1" becomes "T001&V1".
        newData.set("number", data.getString("number") + "&" +version.getString("name"));
        // initToVersion reads initid to find the original during rollback.
        newData.set("initid", data.getPkValue());
        newData.set("releasestatus", "1");
        return newData;
    }
    /**
     * @Description: 通过初始数据，生成存储WBS版本数据的新对象
     * @param data 初始WBS数据
     * @param version 版本数据
     * @param id 生成的新ID
     **/
    public static DynamicObject createWbsObj(DynamicObject data, DynamicObject version, Object id) {
        // Same steps as createTaskObj, applied to a WBS row.
        CloneUtils cloneUtils = new CloneUtils(false,true);
        DynamicObject newData = (DynamicObject) cloneUtils.clone(data);
        // 覆盖ID，将原来的数据的ID存入initid字段方便反查
        newData.set("id", id);
        newData.set("masterid", id);
        newData.set("version", version);
        newData.set("createtime", new Date());
        newData.set("modifytime",new Date());
        newData.set("creator", RequestContext.get().getCurrUserId());
        newData.set("modifier", RequestContext.get().getCurrUserId());
        newData.set("number", data.getString("number") + "&" +version.getString("name"));
        newData.set("initid", data.getPkValue());
        newData.set("releasestatus", "1");
        return newData;
    }
    /**
     * @Description: 复制卡片的关系
     * @param relationMap 数据的映射关系
     **/
    public static void copyCardRelations(Map<Object, Object> relationMap) {
        // Removes relations of type sfc_mromanuftech that already target the mapped-to ids,
        // through BindOrderUtils. It then clones every fmm_task_relations row whose targetbillid
        // is a mapped-from id with target type pmts_task, pointing each clone at the mapped id.
        // For example, with map {11→21}, relations targeting "21" are removed and a relation
        // targeting "11" is cloned with target 21. Ids are compared as strings because they pass
        // through objectToString.
        List<String> targetBillIds = objectToString(relationMap.values());
        BindOrderUtils.deleteTargetBillRelations(targetBillIds,"sfc_mromanuftech");
        QFilter qFilter = new QFilter("targetbillid", "in", objectToString(relationMap.keySet()));
        qFilter = qFilter.and(new QFilter("targetbilltype","=","pmts_task"));
        DynamicObjectCollection cardRelations = QueryServiceHelper.query("fmm_task_relations", "id",qFilter.toArray());
        Set<Long> releationIds = new LinkedHashSet<>();
        cardRelations.forEach(relation -> releationIds.add(relation.getLong("id")));
        DynamicObject[] relations = BusinessDataServiceHelper.load(releationIds.toArray(), MetadataServiceHelper.getDataEntityType("fmm_task_relations"));
        List<DynamicObject> newRelations = new ArrayList<>(16);
        CloneUtils cloneUtils = new CloneUtils(false, true);
        for (DynamicObject relation : relations) {
            DynamicObject newRelation = (DynamicObject) cloneUtils.clone(relation);
            // targetbillid is read as a string and parsed to long for the map lookup; a
            // non-numeric value makes parseLong throw.
            long oldTaskId = Long.parseLong(relation.getString("targetbillid"));
            Object newTaskId = relationMap.get(oldTaskId);
            newRelation.set("targetbillid", newTaskId);
            newRelations.add(newRelation);
        }
        SaveServiceHelper.save(newRelations.toArray(new DynamicObject[0]));
    }

    /**
     * @param excludeKeys 排除的属性
     * @param fromObj     复制来源
     * @param toObj       复制到目标
     * @description 复制动态对象
     */
    public static void copyDynamicObject(Set<String> excludeKeys, DynamicObject fromObj, DynamicObject toObj) {
        // Every property is copied except the excluded names, the primary key and localized
        // properties; entry and multi-basedata collections are rebuilt row by row.
        DynamicObjectType dynamicObjectType = toObj.getDynamicObjectType();
        ISimpleProperty primaryKey = dynamicObjectType.getPrimaryKey();
        String primaryKeyName = primaryKey.getName();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // Skipping the primary key keeps the target row's own id.
            if (excludeKeys.contains(name) || StringUtils.equals(primaryKeyName, name)) {
                continue;
            }
            if (property instanceof DynamicLocaleProperty) {
                continue;
            }
            if ((property instanceof EntryProp) || (property instanceof MulBasedataProp)) {
                DynamicObjectCollection toObjCol = toObj.getDynamicObjectCollection(name);
                // The target collection is cleared and refilled, so its row count ends equal to
                // the source's. The recursion uses the same exclude set and skips each new row's
                // primary key, so the rows keep the ids that addNew gave them.
                toObjCol.clear();
                DynamicObjectCollection fromObjCol = fromObj.getDynamicObjectCollection(name);
                for (DynamicObject fromEntry : fromObjCol) {
                    DynamicObject toEntry = toObjCol.addNew();
                    copyDynamicObject(excludeKeys, fromEntry, toEntry);
                }
            } else {
                // Simple and reference values are assigned as they are.
                toObj.set(name, fromObj.get(name));
            }
        }
    }

    /**
     * 将每个对象转为字符串
     * @param collection 对象集合
     * @return List<String>
     **/
    private static List<String> objectToString(Collection collection) {
        // The collection is copied to a list, then toString is called on each element, so a Long
        // 21 becomes "21".
        List<Object> objects = new ArrayList<>(collection);
        List<String> stringList = new ArrayList<>(objects.size());
        objects.forEach(object -> stringList.add(object.toString()));
        return stringList;
    }
}
