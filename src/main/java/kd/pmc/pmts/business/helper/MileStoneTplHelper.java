/*
 * Copies a milestone template's tree entries into a project as work-package (pmts_wbs) records and
 * as task and milestone (pmts_task) records. isImport reports whether any WBS or task already
 * carries the template and project pair. importTplDatas gives every entry a new id before building
 * anything, and keeps the mapping in newIdMap so that parent, predecessor and successor references
 * can be remapped. It then draws numbers from the batch code rules, fills dates from the template
 * time calculation, and saves milestones, work packages and tasks in that order. createMileStone
 * builds on createTask and then overrides the schedule type, name and standard task.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.MileStoneTplUtils;
import kd.pmc.pmpd.common.util.TimeResult;
import kd.pmc.pmts.common.util.BindOrderUtils;

public class MileStoneTplHelper {
    //判断是否已经倒入
    public static boolean isImport(long tplId, long projectId) {
        // Both filters are applied to both entities, and a match in either one counts as already
        // imported.
        QFilter q2 = new QFilter("projectnum", "=", projectId);
        QFilter q3 = new QFilter("tplid", "=", tplId);
        boolean existsWbs = QueryServiceHelper.exists("pmts_wbs", new QFilter[]{q2, q3});
        boolean existsTask = QueryServiceHelper.exists("pmts_task", new QFilter[]{q2, q3});
        return existsWbs || existsTask;
    }

    public static void importTplDatas(IFormView view, long tplId, long projectId) {
        //查询里程碑模板和项目
        DynamicObject mileStoneTpl = BusinessDataServiceHelper.loadSingleFromCache(tplId, "pmpd_milestonetpl");
        DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(projectId, "pmpd_project");
        DynamicObjectCollection entryCol = mileStoneTpl.getDynamicObjectCollection("treeentryentity");
        List<DynamicObject> wbsList = new ArrayList<>(8);
        List<DynamicObject> mileStoneList = new ArrayList<>(8);
        List<DynamicObject> taskList = new ArrayList<>(8);
        // createOrg must already sit in the page cache as a numeric string, or Long.parseLong
        // throws.
        long createOrg = Long.parseLong(view.getPageCache().get("createOrg"));
        String wbsCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("pmts_wbs", view.getPageCache().get("createOrg"));
        String taskCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("pmts_task", view.getPageCache().get("createOrg"));

        //获取模板每层的级级次数次集合
        Map<Object, Integer> wbsLevelMap = new HashMap<>(8);

        //key为模板的id  value是生成的新的id
        Map<Long, Long> newIdMap = new HashMap<>(8);
        //批量获取id
        long[] ids = ID.genLongIds(entryCol.size());
        // These counts decide how many code-rule numbers to request. Entries whose biztype is not
        // "B" count as tasks, so milestones "A" and tasks "C" share one number sequence. "B"
        // entries count as WBS.
        int taskNumCounts = 0;
        int wbsNumCounts = 0;
        for (int i = 0; i < entryCol.size(); i++) {
            if (!StringUtils.equals("B", entryCol.get(i).getString("biztype"))) {
                taskNumCounts++;
            } else {
                wbsNumCounts++;
            }
            // ids[i] is paired with entry i before any record is built. A parent or predecessor
            // that appears later in the collection still resolves to its new id.
            newIdMap.put(entryCol.get(i).getLong("id"), ids[i]);
        }
        //分配编号
        String[] wbsNumbers = CodeRuleServiceHelper.getBatchNumber("pmts_wbs", new DynamicObject(EntityMetadataCache.getDataEntityType("pmts_wbs")), String.valueOf(RequestContext.get().getOrgId()), wbsNumCounts);
        String[] taskNumbers = CodeRuleServiceHelper.getBatchNumber("pmts_task", new DynamicObject(EntityMetadataCache.getDataEntityType("pmts_task")), String.valueOf(RequestContext.get().getOrgId()), taskNumCounts);
        int taskIndex = 0;
        int wbsIndex = 0;
        List<DynamicObject> taskNoList = new ArrayList<>(8);
        // resultMap is keyed by template entry id. Entries without a computed result fall back to
        // an empty TimeResult.
        Map<Long, TimeResult> resultMap = MileStoneTplUtils.calTplTime(mileStoneTpl, project.getDate("planstartdate"), project.getBigDecimal("planperiod"));
        for (DynamicObject entry : entryCol) {
            String bizType = entry.getString("biztype");
            //默认取一个值
            TimeResult result = resultMap.getOrDefault(entry.getPkValue(), new TimeResult());
            //是里程碑
            if (StringUtils.equals("A", bizType)) {
                DynamicObject mileStone = createMileStone(view, mileStoneTpl, entry, project, newIdMap);
                // If the code rule returned fewer numbers than requested, a generated string id
                // becomes the number. For example, with three task entries and two numbers, the
                // third one gets ID.genStringId().
                if (taskIndex < taskNumbers.length) {
                    mileStone.set("number", taskNumbers[taskIndex]);
                    taskIndex++;
                } else {
                    mileStone.set("number", ID.genStringId());
                }
                // A milestone is a point in time: start and end are both the begin date, and the
                // duration is zero.
                mileStone.set("planstartdate", result.getBeginDate());
                mileStone.set("planenddate", result.getBeginDate());
                mileStone.set("plantime", BigDecimal.ZERO);
                mileStone.set("ctrlstrategy", taskCtrlStrgy);
                mileStone.set("createorg", createOrg);
                mileStoneList.add(mileStone);
                taskNoList.add(mileStone);
                continue;
            }

            //是工作包
            if (StringUtils.equals("B", bizType)) {
                DynamicObject wbs = createWbs(view, mileStoneTpl, entry, project, newIdMap);
                // The level comes from the parent's level in wbsLevelMap. A parent entry must
                // therefore come before its children in entryCol, or the lookup returns null and
                // unboxing throws. For example, a root with pid 0 gets level 1, its child 2 and a
                // grandchild 3.
                long pid = (Long) entry.get("pid");
                long id = (Long) entry.getPkValue();
                int level = 1;
                if (pid == 0) {
                    wbsLevelMap.put(id, 1);
                } else {
                    level = wbsLevelMap.get(pid) + 1;
                    wbsLevelMap.put(id, level);
                }
                // longnumber receives the same single number as number, not a path built from the
                // parent numbers.
                wbs.set("number", wbsNumbers[wbsIndex]);
                wbs.set("longnumber", wbsNumbers[wbsIndex]);
                wbs.set("level", level);
                wbs.set("planstartdate", result.getBeginDate());
                wbs.set("planenddate", result.getFinishDate());
                wbs.set("plandays", result.getDays());
                wbs.set("ctrlstrategy", wbsCtrlStrgy);
                wbs.set("createorg", createOrg);
                wbsList.add(wbs);
                wbsIndex++;
                continue;
            }

            if (StringUtils.equals("C", bizType)) {
                DynamicObject task = createTask(view, mileStoneTpl, entry, project, newIdMap);
                if (taskIndex < taskNumbers.length) {
                    task.set("number", taskNumbers[taskIndex]);
                    taskIndex++;
                } else {
                    task.set("number", ID.genStringId());
                }
                task.set("planstartdate", result.getBeginDate());
                task.set("planenddate", result.getFinishDate());
                task.set("plantime", result.getDays());
                task.set("ctrlstrategy", taskCtrlStrgy);
                task.set("createorg", createOrg);
                taskList.add(task);
                taskNoList.add(task);
            }
        }
        // Milestones are saved first, then work packages, then tasks. Each batch goes to
        // baseDataAddnewHandler right after its save.
        if (!mileStoneList.isEmpty()) {
            SaveServiceHelper.save(mileStoneList.toArray(new DynamicObject[0]));
            BaseDataServiceHelper.baseDataAddnewHandler(mileStoneList.toArray(new DynamicObject[0]));
        }

        if (!wbsList.isEmpty()) {
            SaveServiceHelper.save(wbsList.toArray(new DynamicObject[0]));
            BaseDataServiceHelper.baseDataAddnewHandler(wbsList.toArray(new DynamicObject[0]));
        }
        if (!taskList.isEmpty()) {
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
            BaseDataServiceHelper.baseDataAddnewHandler(taskList.toArray(new DynamicObject[0]));
        }

        //分配任务编号
        if (!taskNoList.isEmpty()) {
            // taskNoList holds milestones and tasks together, in template entry order.
            PmtsTaskValueHelper.setTaskOrderNo(taskNoList);
        }

        //生成任务和工作包后需要生成工作项
        ProjectPlanTypeHelper.projectPlanTypeWbsTaskAdd(
                new ArrayList<>(newIdMap.values()),
                new ArrayList<>(newIdMap.values()));
    }


    /**
     * Builds an unsaved work package for a "B" entry. id and masterid both take the pre-assigned
     * new id, and parent is the new id mapped from the template pid, which reproduces the template
     * hierarchy.
     */
    public static DynamicObject createWbs(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, Map<Long, Long> newIdMap) {
        DynamicObject wbs = BusinessDataServiceHelper.newDynamicObject("pmts_wbs");
        wbs.set("id", newIdMap.get(entry.getPkValue()));
        wbs.set("masterid", newIdMap.get(entry.getPkValue()));
        // Here projectnum receives the project object itself, whereas createTask stores only its
        // primary key.
        wbs.set("projectnum", project);
        wbs.set("name", entry.getString("wbsname"));
        wbs.set("fullname", entry.getString("wbsname"));
        wbs.set("wbstype", entry.get("wbstype"));
        wbs.set("status", "A");
        wbs.set("enable", "1");
        wbs.set("businessstate", "A");
        wbs.set("parent", newIdMap.get(entry.getLong("pid")));
        wbs.set("creator", RequestContext.get().getCurrUserId());
        wbs.set("createtime", new Date());
        wbs.set("durationunit", entry.get("timeunit"));
        //模板的id
        wbs.set("tplid", head.getPkValue());
        wbs.set("tplentryid", entry.getPkValue());
        wbs.set("plantype", BindOrderUtils.getPlanTypeId(view));
        return wbs;
    }


    /**
     * Builds an unsaved task for an entry. Its wbs is the new id mapped from the entry's pid, and
     * its status-type fields start at fixed codes ("A", "1").
     */
    public static DynamicObject createTask(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, Map<Long, Long> newIdMap) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("pmts_task");
        task.set("id", newIdMap.get(entry.getPkValue()));
        task.set("masterid", newIdMap.get(entry.getPkValue()));
        task.set("projectnum", project.getPkValue());
        task.set("name", entry.getString("taskname"));

        task.set("status", "A");
        task.set("enable", "1");
        task.set("wbs", newIdMap.get(entry.getLong("pid")));
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        task.set("durationunit", entry.get("timeunit"));
        task.set("tasktype", entry.get("tasktype"));
        task.set("executestatus", "1");

        task.set("workloadunit", "1");
        task.set("scheduletype", "1");

        task.set("timetype", "1");
        task.set("percenttype", "1");
        task.set("taskstatus", "1");
        //模板的id
        task.set("tplid", head.getPkValue());
        task.set("tplentryid", entry.getPkValue());
        task.set("plantype", BindOrderUtils.getPlanTypeId(view));
        task.set("standardtask", entry.get("standardtask"));

        // Each entry adds at most one predecessor row and one successor row. The fronttask and
        // posttask strings only decide whether a row is added. The linked ids come from
        // fronttaskid and posttaskid through newIdMap, so they resolve only to entries of the same
        // template.
        if (StringUtils.isNotEmpty(entry.getString("fronttask"))) {
            DynamicObjectCollection prepositiontaskentry = task.getDynamicObjectCollection("prepositiontaskentry");
            DynamicObject frontEntry = prepositiontaskentry.addNew();
            //id需要做映射
            frontEntry.set("prepositiontask", newIdMap.get(entry.get("fronttaskid")));
            //前置关系
            frontEntry.set("taskrelation", entry.get("frontrelation"));
            frontEntry.set("predelayed", entry.get("frontdelay"));
        }
        if (StringUtils.isNotEmpty(entry.getString("posttask"))) {
            DynamicObjectCollection postpositiontaskentry = task.getDynamicObjectCollection("postpositiontaskentry");
            DynamicObject postEntry = postpositiontaskentry.addNew();
            // The successor id is remapped the same way as the predecessor id.
            postEntry.set("postpositiontask", newIdMap.get(entry.get("posttaskid")));
            postEntry.set("taskrelationtwo", entry.get("postrelation"));
            postEntry.set("postdelayed", entry.get("postdelay"));
        }
        //带入启用的过滤条件到甘特图任务和任务
        PmtsTaskValueHelper.setFilterValueToGanttTask(task, view);
        return task;
    }

    /**
     * Starts from a full task and then switches scheduletype from "1" to "3". It takes the name
     * from milestonename and the standard task from standardmile.
     */
    public static DynamicObject createMileStone(IFormView view, DynamicObject head, DynamicObject entry, DynamicObject project, Map<Long, Long> newIdMap) {
        DynamicObject mileStone = createTask(view, head, entry, project, newIdMap);
        mileStone.set("scheduletype", "3");
        mileStone.set("name", entry.get("milestonename"));
        mileStone.set("standardtask", entry.get("standardmile"));

        return mileStone;
    }
}
