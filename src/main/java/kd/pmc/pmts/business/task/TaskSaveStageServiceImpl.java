/*
 * Checks each task's planned start and finish against the time span of the milestones linked to
 * the project stages it belongs to, and builds a prompt message for each task id that falls
 * outside that span. The stage ids gathered from the task maps select enabled milestone-phase rows
 * with status 'C'. The pre and post node ids of those rows then select version-0 tasks of the
 * given project that have a planned start. For each task, the earliest pre-node start and the
 * latest post-node start form a scope, and any task date outside it is written into a localized
 * question asking whether to go on.
 */
package kd.pmc.pmts.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmbd.common.util.CommonUtils;

/**
 * 校验项目任务的计划时间是否超出关联里程碑的时间节点
 *
 **/
public class TaskSaveStageServiceImpl implements TaskSaveStageService {
    /**
     * Each task map is read for "id" (Long), "projectstage" (Set of Long), "planstartdate" and
     * "planenddate" (Date), plus "op" from the first map only. The result maps a task id to its
     * message. It is empty, never null, when the list is null or empty, when no milestone or
     * matching task is found, or when every task fits its scope.
     */
    @Override
    public Map<Long, String> getTaskProjectStageMsg(Long project, List<Map<String, Object>> taskList) {
        Map<Long, String> errorMap = new HashMap<>(8);
        // Returning here keeps an empty stage set out of the "in" filter and skips both queries.
        if (taskList == null || taskList.isEmpty()) return errorMap;
        List<Map<String, Object>> milepostPhasList = new ArrayList<>(8);
        Set<Long> milestoneSet = new HashSet<>(8);
        Map<Long, List<Map<String, Object>>> taskMap = new HashMap<>(8);
        Set<Long> projectStageId = getProjectStageID(taskList);
        // One formatter serves every message, so boundary dates are printed to the second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        QFilter qfilter = new QFilter("projectphase", "in", projectStageId);
        qfilter.and(new QFilter("status", "=", Character.valueOf('C')));
        qfilter.and(new QFilter("enable", "=", Boolean.TRUE));
        // Rows come sorted by priority, so milepostPhasList keeps that order. Each row's pre and
        // post node ids are also gathered for the task query.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PmtsTaskSaveStagePlugin_projectStageCompareDate_fmm_milepost_phas",
                "fmm_milepost_phas", "id,premilepostnode,projectphase,postmilepostnode,priority",
                qfilter.toArray(),
                "priority")) {
            for (Row row : ds) {
                Map<String, Object> milepostPhasMap = new HashMap<>(4);
                milepostPhasMap.put("id", row.getLong("id"));
                milepostPhasMap.put("premilepostnode", row.getLong("premilepostnode"));
                milepostPhasMap.put("projectphase", row.getLong("projectphase"));
                milepostPhasMap.put("postmilepostnode", row.getLong("postmilepostnode"));
                milepostPhasList.add(milepostPhasMap);
                milestoneSet.add(row.getLong("premilepostnode"));
                milestoneSet.add(row.getLong("postmilepostnode"));
            }
        }
        // Node id 0 is dropped so it does not join the "in" filter. If no node id remains, the
        // method returns the empty map.
        milestoneSet.remove(0L);
        if (!milestoneSet.isEmpty()) {
            QFilter idsQFilter = new QFilter("standardtask", "in", milestoneSet);
            idsQFilter.and(new QFilter("projectnum", "=", project));
            idsQFilter.and(new QFilter("status", "=", Character.valueOf('C')));
            idsQFilter.and(new QFilter("enable", "=", Boolean.TRUE));
            // Only version-0 tasks of this project with a planned start are read, because
            // planstartdate is the only date used for both ends of a scope.
            idsQFilter.and(new QFilter("version", "=", 0L));
            idsQFilter.and(new QFilter("planstartdate", "is not null", null));
            String select = CommonUtils.getSelects("id", "planstartdate", "planenddate", "standardtask");
            try (DataSet ds1 = QueryServiceHelper.queryDataSet("PmtsTaskSaveStagePlugin_projectStageCompareDate_task",
                    "pmts_task",
                    select,
                    idsQFilter.toArray(),
                    "createtime")) {
                // taskMap groups the found tasks by their standardtask node id, in createtime
                // order, keeping only the planned start of each. Several tasks can share one node.
                for (Row row : ds1) {
                    if (taskMap.get(row.getLong("standardtask")) == null) {
                        taskMap.put(row.getLong("standardtask"), new ArrayList<>(8));
                    }
                    Map<String, Object> map = new HashMap<>(1);
                    map.put("planstartdate", row.getDate("planstartdate"));
                    taskMap.get(row.getLong("standardtask")).add(map);
                }
            }
            if (!taskMap.isEmpty()) {
                // For each task id, milePostScopes holds "planstartdate" (the earliest pre-node
                // start) and "planenddate" (the latest post-node start), taken across every phase
                // whose stage the task belongs to.
                Map<Long, Map<String, Object>> milePostScopes = new HashMap<>(taskList.size());
                for (Map<String, Object> task : taskList) {
                    Long id = (Long) task.get("id");
                    for (int i = 0; i < milepostPhasList.size(); i++) {
                        // 当前任务阶段ID集合
                        Set<Long> projectTask = (Set<Long>) task.get("projectstage");
                        // 需要比较时间的阶段ID
                        Long projectStage = (Long) milepostPhasList.get(i).get("projectphase");
                        if (projectTask != null && projectTask.contains(projectStage)) {
                            Long premilepostnode = (Long) milepostPhasList.get(i).get("premilepostnode");
                            Long postmilepostnode = (Long) milepostPhasList.get(i).get("postmilepostnode");
                            List<Map<String, Object>> premilepostnodeList = taskMap.get(premilepostnode);
                            List<Map<String, Object>> postmilepostnodeList = taskMap.get(postmilepostnode);
                            // A scope entry is created only when at least one node of the phase
                            // has found tasks. A task whose phases have none is skipped in the
                            // message pass.
                            if (postmilepostnodeList != null || premilepostnodeList != null) {
                                if (milePostScopes.get(id) == null) {
                                    Map<String, Object> milePostScopeMap = new HashMap<>(8);
                                    milePostScopes.put(id, milePostScopeMap);
                                }
                                if (premilepostnodeList != null) {
                                    for (Map<String, Object> premilepostnodeMap : premilepostnodeList) {
                                        // Keeps the minimum. For example, pre-node starts on day 5
                                        // and day 3 across two phases leave day 3 as the scope
                                        // start.
                                        if (milePostScopes.get(id).get("planstartdate") == null ||
                                                (premilepostnodeMap != null && ((Date) premilepostnodeMap.get("planstartdate")).compareTo(
                                                        (Date) milePostScopes.get(id).get("planstartdate")) < 0)
                                        ) {
                                            milePostScopes.get(id).put("planstartdate",
                                                    (Date) premilepostnodeMap.get("planstartdate"));
                                        }
                                    }
                                }
                                if (postmilepostnodeList != null) {
                                    for (Map<String, Object> postmilepostnodeMap : postmilepostnodeList) {
                                        // Keeps the maximum of the post-node planned starts. For
                                        // example, day 20 and day 25 leave day 25 as the scope
                                        // end, so a post-node task's start is what bounds this
                                        // task's finish.
                                        if (milePostScopes.get(id).get("planenddate") == null
                                                || (postmilepostnodeMap != null && ((Date) postmilepostnodeMap.get("planstartdate")).compareTo(
                                                (Date) milePostScopes.get(id).get("planenddate")) > 0)) {
                                            milePostScopes.get(id).put("planenddate",
                                                    (Date) postmilepostnodeMap.get("planstartdate"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (!milePostScopes.isEmpty()) {
                    for (Map<String, Object> task : taskList) {
                        Date startDate = (Date) task.get("planstartdate");
                        Date endDate = (Date) task.get("planenddate");
                        Long id = (Long) task.get("id");
                        // 当前任务里程碑下关联里程碑阶段的开始和结束时间点
                        if (milePostScopes.get(id) == null) {
                            continue;
                        }
                        // String.format fills a separator and the opening and closing brackets
                        // into the later resource strings. The joined message therefore reads: the
                        // task label, which dates, the exceeded text with an opening bracket, the
                        // boundary dates, the closing bracket with the continue text, then the
                        // verb and '?'.
                        String xmrw = ResManager.loadKDString("项目任务的", "TaskSaveStageServiceImpl_0", "mmc-fmm-business",
                                new Object[0]);
                        String jhkssj = ResManager.loadKDString("计划开始时间", "TaskSaveStageServiceImpl_1", "mmc-fmm-business",
                                new Object[0]);
                        String jhwcsj = ResManager.loadKDString("计划完成时间", "TaskSaveStageServiceImpl_2", "mmc-fmm-business",
                                new Object[0]);
                        String jhwcsjext = String.format(ResManager.loadKDString("%s计划完成时间", "TaskSaveStageServiceImpl_3", "mmc-fmm-business",
                                new Object[0]), "、");
                        String ccgllcb = String.format(
                                ResManager.loadKDString("关联里程碑时间节点%s已超出。", "TaskSaveStageServiceImpl_4", "mmc-fmm-business",
                                        new Object[0]),
                                "（");
                        String iscontinue =
                                String.format(ResManager.loadKDString("%s是否继续", "TaskSaveStageServiceImpl_5", "mmc-fmm-business",
                                        new Object[0]), "），");
                        StringBuilder errorSb = new StringBuilder();
                        StringBuilder sb = new StringBuilder();
                        errorSb.append(xmrw);
                        // 如果当前任务开始时间 小于 关联里程碑开始时间
                        if (startDate != null && milePostScopes.get(id).get("planstartdate") != null &&
                                startDate.compareTo((Date) milePostScopes.get(id).get("planstartdate")) < 0) {
                            sb.append(sdf.format(milePostScopes.get(id).get("planstartdate")));
                            errorSb.append(jhkssj);
                        }
                        // 仅一个错误时: 如果当前任务结束时间 大于 关联里程碑结束时间
                        if (sb.length() == 0 && endDate != null && milePostScopes.get(id).get("planenddate") != null
                                && endDate.compareTo((Date) milePostScopes.get(id).get("planenddate")) > 0) {
                            sb.append(sdf.format(milePostScopes.get(id).get("planenddate")));
                            errorSb.append(jhwcsj);
                        } else if (sb.length() > 0 && endDate != null
                                && milePostScopes.get(id).get("planenddate") != null
                                && endDate.compareTo((Date) milePostScopes.get(id).get("planenddate")) > 0) {
                            sb.append(" ~ ");
                            sb.append(sdf.format(milePostScopes.get(id).get("planenddate")));
                            errorSb.append(jhwcsjext);
                        }
                        // sb stays empty when both dates are inside the scope or a compared value
                        // is null, and then no entry is added.
                        if (sb.length() > 0) {
                            errorSb.append(ccgllcb);
                            errorSb.append(sb);
                            errorSb.append(iscontinue);
                            // The verb comes from the first task's "op" and is used for every
                            // task. A null value gives the save label, "save" or "submit" give
                            // their own labels, and any other value adds no verb before '?'.
                            if (taskList.get(0).get("op") != null) {
                                if ("save".equals(taskList.get(0).get("op"))) {
                                    errorSb.append(ResManager.loadKDString("保存", "TaskSaveStageServiceImpl_6",
                                            "mmc-fmm-business", new Object[0]));
                                } else if ("submit".equals(taskList.get(0).get("op"))) {
                                    errorSb.append(ResManager.loadKDString("提交", "TaskSaveStageServiceImpl_7",
                                            "mmc-fmm-business", new Object[0]));
                                }
                            } else {
                                errorSb.append(ResManager.loadKDString("保存", "TaskSaveStageServiceImpl_6",
                                        "mmc-fmm-business", new Object[0]));
                            }
                            errorSb.append('?');
                            errorMap.put(id, errorSb.toString());
                        }
                    }
                }
                return errorMap;
            } else {
                return errorMap;
            }
        }
        return errorMap;
    }

    /**
     * @param taskList task的Map集合
     * @return 任务关联的项目阶段ID集合
     */
    private Set<Long> getProjectStageID(List<Map<String, Object>> taskList) {
        // Builds the union of all tasks' stage ids. Tasks with no "projectstage" add nothing, so
        // the set can be empty.
        Set<Long> projectStagesIds = new HashSet<>(8);
        for (Map<String, Object> map : taskList) {
            Set<Long> projectStages = (Set<Long>) map.get("projectstage");
            if (projectStages != null) {
                projectStagesIds.addAll(projectStages);
            }
        }
        return projectStagesIds;
    }
}
