/*
 * Static helpers for "pmts_task" Gantt tasks: they copy Gantt filter values onto a task or form
 * model, measure delays between linked tasks in days, cascade date changes to successor tasks and
 * their split segments, and number tasks per project. A drag or stretch enters through
 * calNextTaskDateByAdjustTask or startCalTaskDateDalayed. Both load the page's cached Gantt rows,
 * walk postpositiontaskentry recursively through calNextTaskDate, and recompute dates with
 * PmtsTaskDelayHelper.calDateByPreTask. Changed tasks are collected in one shared set and saved in
 * a single update at the end. Millisecond differences become days by dividing by getUnit with two
 * decimals, rounding half-up (BigDecimal mode 4).
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.util.DateUtil;

public class PmtsTaskValueHelper {
    /**
     * 将甘特图过滤条件的值赋给甘特图任务
     *
     * @param task    甘特图任务
     */
    public static void setFilterValueToGanttTask(DynamicObject task, IFormView formView) {
        // The page's Gantt data source comes from the big-object cache keyed by page id. Each
        // entityfilter row names, in entitycondalign, a task field that mirrors a filter.
        DynamicObject mGanttSourceObj = (DynamicObject)GanttBigObjectCache.get(formView.getPageId(), "datasource");
        DynamicObjectCollection col = mGanttSourceObj.getDynamicObjectCollection("entityfilter");
        for (DynamicObject object : col) {
            String number = object.getString("entitycondalign");
            // Filter values are looked up under the field number plus ".id". A null value leaves
            // the task field untouched.
            String key = number + ".id";
            Object fobject = GanttUtils.getFilterValue(key, formView.getPageId());
            if (Objects.nonNull(fobject)){
                Long value = 0L;
                // For a multi-value filter only the first element is taken. Any other value is
                // parsed from its string form, e.g. "123" gives 123L.
                if (fobject instanceof List) {
                    value = (Long) ((List<?>) fobject).get(0);
                } else {
                    value = Long.parseLong(fobject.toString());
                }
                task.set(number,value);
            }
        }
    }

    /**
     * Same walk as the DynamicObject overload, but the id is written through
     * IDataModel.setItemValueByID, so the open form's model receives it.
     */
    public static void setFilterValueToGanttTask(IDataModel dataModel, IFormView formView) {
        DynamicObject mGanttSourceObj = (DynamicObject)GanttBigObjectCache.get(formView.getPageId(), "datasource");
        DynamicObjectCollection col = mGanttSourceObj.getDynamicObjectCollection("entityfilter");
        for (DynamicObject object : col) {
            String number = object.getString("entitycondalign");
            String key = number + ".id";
            Object fobject = GanttUtils.getFilterValue(key, formView.getPageId());
            if (Objects.nonNull(fobject)){
                Long value = 0L;
                if (fobject instanceof List) {
                    value = (Long) ((List<?>) fobject).get(0);
                } else {
                    value = Long.parseLong(fobject.toString());
                }
                dataModel.setItemValueByID(number,value);
            }
        }
    }

    /**
     * 计算时间跨度（一天的毫秒数）
     **/
    public static BigDecimal getUnit(DynamicObject durationunit) {
        // The argument is not read, so the result is always 86,400,000 ms. For example, a
        // difference of 129,600,000 ms divides to 1.50 days.
        return new BigDecimal(1000 * 60 * 60 * 24);
    }


    /**
     * 根据延迟天计算后置任务的开始结束时间
     *
     * @param dynamicObject     大卡片-前后置任务信息
     * @param postpositiontask  后置任务
     * @param objectSet         时间被更新的任务集合
     * @param selfObject        当前操作任务
     */
    public static void calDateByDelayed(DynamicObject dynamicObject, DynamicObject postpositiontask, Set<DynamicObject> objectSet, DynamicObject selfObject) {
        String relation;
        // The relation is read from the successor row. A blank relation means the successor's
        // dates are not recalculated.
        relation = dynamicObject.getString("taskrelationtwo");
        if (StringUtils.isBlank(relation)) {
            return;
        }
        if (postpositiontask != null) {
            DynamicObjectCollection prepositiontaskentry = postpositiontask.getDynamicObjectCollection("prepositiontaskentry");
            // Dates are derived from all of the successor's predecessor entries plus its plantime.
            // An empty map leaves the task unchanged and out of objectSet.
            Map<String, Date> dateMap = PmtsTaskDelayHelper.calDateByPreTask(prepositiontaskentry, postpositiontask.getBigDecimal("plantime"),
                    selfObject);
            if (dateMap.isEmpty()) {
                return;
            }
            postpositiontask.set("planstartdate", dateMap.get("planstartdate"));
            postpositiontask.set("planenddate", dateMap.get("planenddate"));
            // Adding the task to objectSet queues it for the caller's single batch save.
            objectSet.add(postpositiontask);
        }
    }

    /***
     * 根据任务关联信息计算延迟时长
     *
     * @param taskrelation      关联关系
     * @param endDate           结束时间
     * @param startDate         开始时间
     * @param currentObject     当前任务
     */
    public static Long getTimestamp(String taskrelation, Date endDate, Date startDate, DynamicObject currentObject) {
        // Returns the signed milliseconds from the predecessor's date to currentObject's date. It
        // stays 0 when the relation code matches none of "1" to "4" or a needed date is null.
        // taskrelation must be non-null because equals is called on it.
        Long timestamp = 0L;

        // 分段任务
        DynamicObjectCollection subsectionentry = currentObject.getDynamicObjectCollection("subsectionentry");
        Date selfStartDate = currentObject.getDate("planstartdate");
        Date selfEndDate = currentObject.getDate("planenddate");

        // Split tasks are measured from the first segment's start to the last segment's end, which
        // is stored in subsubplanenddate.
        if (!subsectionentry.isEmpty()) {
            // 拆分任务，取首段开始时间和末段结束时间
            selfStartDate = subsectionentry.get(0).getDate("subplanstartdate");
            selfEndDate = subsectionentry.get(subsectionentry.size() - 1).getDate("subsubplanenddate");
        }

        // The relation codes are distinct, so at most one branch assigns. For example, predecessor
        // ends on day 10 at 00:00 and this task starts on day 12 at 00:00: 172,800,000 ms. The
        // result is negative when this task starts earlier.
        if (taskrelation.equals("1") && selfStartDate != null && endDate != null) {
            // 完成-开始
            timestamp = selfStartDate.getTime() - endDate.getTime();
        }

        if (taskrelation.equals("2") && selfEndDate != null && endDate != null) {
            // 完成-完成
            timestamp = selfEndDate.getTime() - endDate.getTime();
        }

        if (taskrelation.equals("3") && selfStartDate != null && startDate != null) {
            // 开始-开始
            timestamp = selfStartDate.getTime() - startDate.getTime();
        }

        if (taskrelation.equals("4") && selfEndDate != null && startDate != null) {
            // 开始-完成
            timestamp = selfEndDate.getTime() - startDate.getTime();
        }

        return timestamp;
    }

    /**
     * 根据开始或结束时间及工期，补全任务的开始时间和结束时间
     *
     * @param planstartdate   任务的开始时间
     * @param planenddate     任务的结束时间
     * @param seconds         工期（秒）
     */
    public static Map<String, Date> getStartEndDate(Date planstartdate, Date planenddate, long seconds) {
        // When both dates are present they are returned unchanged and seconds is not used. When
        // both are null the map is empty, which calDateByDelayed-style callers treat as "no
        // dates".
        Map<String, Date> map = new HashMap<>();

        if (Objects.nonNull(planstartdate) && Objects.isNull(planenddate)) {
            // 根据开始时间计算结束时间
            planenddate = DateUtil.addSecond(planstartdate, seconds);
        } else if (Objects.isNull(planstartdate) && Objects.nonNull(planenddate)) {
            // 根据结束时间计算开始时间
            planstartdate = DateUtil.reduceSecond(planenddate, seconds);
        } else if (Objects.isNull(planstartdate) && Objects.isNull(planenddate)) {
            // 无当前任务的开始结束时间
            return map;
        }

        map.put("planstartdate", planstartdate);
        map.put("planenddate",   planenddate);

        return map;
    }

    /**
     * 编辑任务时，根据编辑的时间，计算左右延期时间
     */
    public static Map<String, BigDecimal> calDelayedChangeByAdjustTask(long startTimestamp, long endTimestamp, DynamicObject dynObj, BigDecimal unit) {

        // The timestamps are the edited start and end in milliseconds. A 0 in either means no
        // edit, so the empty map is returned.
        long changeTimestamp = 0;
        Map<String, BigDecimal> map = new HashMap<>();
        if (startTimestamp == 0 || endTimestamp == 0){
            // 未编辑开始结束时间
            return map;
        }
        long startChangeTime = 0;
        long endChangeTime = 0;

        DynamicObjectCollection postTaskentry = dynObj.getDynamicObjectCollection("subsectionentry");
        if (postTaskentry.isEmpty()) {
            // 无分段任务
            startChangeTime = dynObj.getDate("planstartdate").getTime() - startTimestamp;
            endChangeTime = dynObj.getDate("planenddate").getTime() - endTimestamp;
        } else {
            DynamicObject object = postTaskentry.get(postTaskentry.size() - 1);
            startChangeTime = postTaskentry.get(0).getDate("subplanstartdate").getTime() - startTimestamp;
            endChangeTime = object.getDate("subsubplanenddate").getTime() - endTimestamp;
        }
        // 判断发生变化的方向，取变化时长大的那个key
        String key = "";
        // The side with the larger absolute change wins. Equal magnitudes, including both zero,
        // leave key empty and the map empty. For example, start change -172,800,000 and end change
        // -86,400,000 give {"left": -2.00}.
        if (Math.abs(startChangeTime) > Math.abs(endChangeTime)) {
            changeTimestamp = startChangeTime;
            key = "left";
        } else if (Math.abs(startChangeTime) < Math.abs(endChangeTime)) {
            changeTimestamp = endChangeTime;
            key = "right";
        }
        if (StringUtils.isNotEmpty(key)){
            map.put(key, new BigDecimal(changeTimestamp).divide(unit, 2, 4));
        }

        return map;
    }



    /**
     * 编辑工序后级联影响后置任务的时间
     *
     * @param map 变化方向及变化值
     */
    public static void calNextTaskDateByAdjustTask(DynamicObject selfObject, Map<String, BigDecimal> map, String pageId) {
        // Nothing happens when the page has no cached Gantt rows.
        List<GanttRowDataModel> dataModels = (List<GanttRowDataModel>) GanttCacheUtils.getCacheBigObject(pageId, "dataList");
        if (dataModels == null) {
            return;
        }
        // Only rows flagged "pmts_task" are kept. objId must parse as a long.
        List<Long> ids = dataModels.stream()
                .filter(ganttRowDataModel -> StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_task"))
                .map(p -> Long.parseLong(p.getObjId()))
                .collect(Collectors.toList());

        // Successors are resolved through this id-keyed map, so tasks not shown in the Gantt are
        // skipped, and dates are written onto the instances that get saved.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                ids.toArray(), "pmts_task");

        // 保存过程中需要变更的信息
        Set<DynamicObject> objectSet = new HashSet<>(100);

        /**
         *  根据修改工序和时间戳分别处理任务发生级联变更
         *  参数解释：map {k - 变化方向  v - 变化的值}
         */
        String flag = map.keySet().iterator().next();

        // map must hold at least one entry, because the direction is read from its first key
        // above.
        DynamicObjectCollection postTaskentry = selfObject.getDynamicObjectCollection("postpositiontaskentry");
        if (!CollectionUtils.isEmpty(postTaskentry)) {
            // 循环后置任务
            for (DynamicObject dynamicObject : postTaskentry) {
                // 根据前后置关系和拖拽方向判断后置任务是否被影响 完成到开始RIGHT 完成到完成RIGHT 开始到开始LEFT 开始到完成LEFT
                String relation;
                relation = dynamicObject.getString("taskrelationtwo");
                boolean rightChange = (StringUtils.equals(relation, "1") || StringUtils.equals(relation, "2")) && flag.equals("right");
                boolean leftChange = (StringUtils.equals(relation, "3") || StringUtils.equals(relation, "4")) && flag.equals("left");

                // For example, stretching the right end of a task linked start-start ("3") leaves
                // that successor alone.
                if (!leftChange && !rightChange) {
                    // 这里说明当前任务的变化方向不会影响到后置任务的时间变化
                    continue;
                }

                DynamicObject postpositiontask = dynamicObject.getDynamicObject("postpositiontask");
                // The entry's reference is swapped for the map's instance, so every change lands
                // on the same object that is saved later.
                postpositiontask = getDynamicObject(postpositiontask, dynamicObjectMap);
                if (postpositiontask == null) {
                    continue;
                }

                DynamicObjectCollection dynamicObjects = postpositiontask.getDynamicObjectCollection("subsectionentry");
                if (!dynamicObjects.isEmpty()) {
                    // Split successors get their segments shifted before the task-level dates are
                    // recalculated.
                    setSplitTaskDate(dynamicObjects, selfObject, postpositiontask);
                }

                calDateByDelayed(dynamicObject, postpositiontask, objectSet, selfObject);
                // The cascade continues past this successor, with selfObject kept as the trigger.
                calNextTaskDate(selfObject, postpositiontask, objectSet, dynamicObjectMap);
            }
        }
        if (!objectSet.isEmpty()){
            // One batch save covers every task touched by the cascade. Nothing is saved when no
            // successor qualified.
            SaveServiceHelper.update(objectSet.toArray(new DynamicObject[objectSet.size()]));
        }

    }

    /**
     * The first segment is placed at the start computed from the predecessors, and its end is that
     * start plus subplantime days. Later segments move by the same shift and keep their own
     * lengths. For example, the first segment was on day 1 and the new start is day 3 with
     * subplantime 2: it ends on day 5 and the shift is +2 days, so a day 6–8 segment becomes day
     * 8–10.
     */
    private static void setSplitTaskDate(DynamicObjectCollection dynamicObjects, DynamicObject selfObject, DynamicObject postpositiontask) {
        int size = dynamicObjects.size();
        Date newplanstartdate = null;
        Date newplanenddate = null;
        Long intervalTime = 0L;
        // 根据前置任务计算后置任务的开始结束时间
        Map<String, Date> preDateMap = PmtsTaskDelayHelper.calDateByPreTask(postpositiontask.getDynamicObjectCollection("prepositiontaskentry"),
                postpositiontask.getBigDecimal("plantime"), selfObject);
        BigDecimal unit = getUnit(null);
        for (int i = 0; i < size; i++) {
            DynamicObject subObject = dynamicObjects.get(i);
            if (i == 0) {
                if (preDateMap != null && !preDateMap.isEmpty()) {
                    newplanstartdate = preDateMap.get("planstartdate");
                    // subplantime is in days and is converted to milliseconds and truncated, e.g.
                    // 1.5 gives 129,600,000.
                    newplanenddate = new Date(newplanstartdate.getTime() + subObject.getBigDecimal("subplantime").multiply(unit).longValue());
                    intervalTime = newplanstartdate.getTime() - subObject.getDate("subplanstartdate").getTime();
                } else {
                    // With no predecessor dates, the first segment is skipped and intervalTime
                    // stays 0, so later segments are rewritten with their current dates.
                    continue;
                }
            } else {
                newplanstartdate = new Date(subObject.getDate("subplanstartdate").getTime() + intervalTime);
                newplanenddate = new Date(subObject.getDate("subsubplanenddate").getTime() + intervalTime);
            }
            subObject.set("subplanstartdate", newplanstartdate);
            subObject.set("subsubplanenddate", newplanenddate);
        }
    }

    /**
     * 在拉伸任务时，开始计算任务的时间关联变化
     *
     * @param selfObject 当前变化的任务
     */
    public static void startCalTaskDateDalayed(DynamicObject selfObject, String pageId) {

        // 保存过程信息
        Set<DynamicObject> objectSet = new HashSet<>(100);
        // Uses the same cache loading as calNextTaskDateByAdjustTask but applies no direction
        // filter, so every successor is recalculated.
        List<GanttRowDataModel> dataModels = (List<GanttRowDataModel>) GanttCacheUtils.getCacheBigObject(pageId, "dataList");
        if (dataModels == null) {
            return;
        }
        List<Long> ids = dataModels.stream()
                .filter(ganttRowDataModel -> StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_task"))
                .map(p -> Long.parseLong(p.getObjId()))
                .collect(Collectors.toList());

        // 甘特图查询到的任务
        Map<Object, DynamicObject> taskMap = BusinessDataServiceHelper.loadFromCache(
                ids.toArray(), "pmts_task");

        // selfObject is passed as both trigger and current task, so its own successor entries are
        // read rather than the map's copy.
        calNextTaskDate(selfObject, selfObject, objectSet, taskMap);
        if (!objectSet.isEmpty()){
            SaveServiceHelper.update(objectSet.toArray(new DynamicObject[objectSet.size()]));
        }
    }

    /**
     * 递归计算后置任务的开始时间和结束时间
     *
     * @param updateObject      导致后置任务变化的任务
     * @param selfObject        任务变化被更新的后置任务
     * @param dynamicObjectMap  甘特图中查出的所有任务
     */
    private static void calNextTaskDate(DynamicObject updateObject, DynamicObject selfObject, Set<DynamicObject> objectSet
            , Map<Object, DynamicObject> dynamicObjectMap) {
        // getLong returns a primitive long, so the ids are compared by value. Tasks other than the
        // trigger are replaced by their map instance, which holds the dates written earlier in
        // this cascade.
        if (updateObject.getLong("id") != selfObject.getLong("id")) {
            // 当前任务与触发变化的任务不同时，从任务映射中取最新变更的数据
            selfObject = dynamicObjectMap.get(selfObject.getLong("id"));
        }
        // 向下递归
        DynamicObjectCollection postTaskentry = selfObject.getDynamicObjectCollection("postpositiontaskentry");
        if (!CollectionUtils.isEmpty(postTaskentry)) {
            // 循环后置任务
            for (DynamicObject dynamicObject : postTaskentry) {
                DynamicObject postpositiontask = dynamicObject.getDynamicObject("postpositiontask");
                postpositiontask = getDynamicObject(postpositiontask, dynamicObjectMap);
                if (postpositiontask == null) {
                    continue;
                }

                DynamicObjectCollection dynamicObjects = postpositiontask.getDynamicObjectCollection("subsectionentry");
                if (!dynamicObjects.isEmpty()) {
                    // Segment and task dates here are computed against the current task
                    // (selfObject), not the original trigger.
                    setSplitTaskDate(dynamicObjects, selfObject, postpositiontask);
                }

                calDateByDelayed(dynamicObject, postpositiontask, objectSet, selfObject);

                // The entry's raw reference is passed on; the id check at the top of the next call
                // swaps it for the map instance. Recursion stops at tasks whose
                // postpositiontaskentry is empty.
                calNextTaskDate(updateObject, dynamicObject.getDynamicObject("postpositiontask"), objectSet, dynamicObjectMap);
            }
        }
    }


    /**
     * 查询所有的前置任务，重新计算延迟天数
     *
     * @param positiontaskentry 前置任务集合
     */
    public static void setTaskCollection(DynamicObjectCollection positiontaskentry, DynamicObject dynObj) {
        // A null collection does nothing. Each predecessor with a non-null task produces one delay
        // update and one save.
        if (positiontaskentry != null) {
            for (DynamicObject object : positiontaskentry) {
                String taskrelation = object.getString("taskrelation");

                DynamicObject positiontask = object.getDynamicObject("prepositiontask");
                if (positiontask != null) {
                    DynamicObjectCollection subsectionentry = positiontask.getDynamicObjectCollection("subsectionentry");
                    Long timestamp = 0L;
                    BigDecimal unit = getUnit(null);
                    if (subsectionentry.isEmpty()) {
                        // An unsplit predecessor uses its task-level dates. A split one uses its
                        // first segment's start and last segment's end.
                        timestamp = getTimestamp(taskrelation, positiontask.getDate("planenddate"),
                                positiontask.getDate("planstartdate"), dynObj);
                    } else {
                        DynamicObject firstSubTask = subsectionentry.get(0);
                        DynamicObject lastSubTask = subsectionentry.get(subsectionentry.size() - 1);
                        timestamp = getTimestamp(taskrelation, lastSubTask.getDate("subsubplanenddate"),
                                firstSubTask.getDate("subplanstartdate"), dynObj);
                    }

                    // For example, the predecessor ends on day 10 at 00:00 and dynObj starts on
                    // day 11 at 12:00 under relation "1": 129,600,000 ms gives 1.50 days.
                    BigDecimal delayed = new BigDecimal(timestamp).divide(unit, 2, 4);

                    updateDelayedTwo(delayed, positiontaskentry, positiontask.getLong("id"), dynObj);
                }
            }
        }
    }

    /**
     * 更新当前任务和前置任务的前后置实体中的延迟天
     *
     * @param delayed           任务的延迟天
     * @param positiontaskentry 前置任务集合
     * @param postTaskId        前置任务id
     */
    private static void updateDelayedTwo(BigDecimal delayed, DynamicObjectCollection positiontaskentry,
                                         Long postTaskId, DynamicObject dynObj) {

        // 当前任务的前置任务分录
        for (DynamicObject object : positiontaskentry) {
            // Only the first row pointing at the predecessor gets predelayed, because of the
            // break.
            DynamicObject postpositiontask = object.getDynamicObject("prepositiontask");
            if (postpositiontask != null && postpositiontask.getLong("id") == postTaskId) {
                object.set("predelayed", delayed);
                break;
            }
        }
        // dynObj is not saved here; persisting its predecessor entries is left to the caller.
        dynObj.set("prepositiontaskentry", positiontaskentry);

        // 前置任务的后置任务分录
        DynamicObject postObject = BusinessDataServiceHelper.loadSingleFromCache(postTaskId, "pmts_task");
        DynamicObjectCollection postpositiontaskentry = postObject.getDynamicObjectCollection("postpositiontaskentry");
        for (DynamicObject object : postpositiontaskentry) {
            DynamicObject postpositiontask = object.getDynamicObject("postpositiontask");
            if (postpositiontask != null && postpositiontask.getString("id").equals(dynObj.getString("id"))) {
                object.set("postdelayed", delayed);
                break;
            }
        }
        postObject.set("postpositiontaskentry", postpositiontaskentry);
        // The predecessor is saved immediately, one save per call.
        SaveServiceHelper.update(new DynamicObject[]{postObject});
    }

    /**
     * 从缓存中查询任务的DynamicObject
     *
     * @param object 实体中的任务
     */
    public static DynamicObject getDynamicObject(DynamicObject object) {
        // Null in gives null out. Otherwise the task is loaded by id from the "pmts_task" cache.
        if (object == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(object.getLong("id"), "pmts_task");
    }

    /**
     * 从缓存中查询任务的DynamicObject
     *
     * @param object 实体中的任务
     */
    public static DynamicObject getDynamicObject(DynamicObject object, Map<Object, DynamicObject> dynamicObjectMap) {
        // Only tasks present in the map are returned. An id missing from the map gives null, which
        // callers skip.
        if (object == null) {
            return null;
        }
        return dynamicObjectMap.get(object.getLong("id"));
    }


    public static void setTaskOrderNo(List<DynamicObject> tasks) {
        // One lock name is shared by every caller. It keeps the read of the maximum and the save
        // together, so concurrent batches cannot hand out the same numbers.
        try (final DLock dl = DLock.create("task/orderno/multiple")) {
            dl.lock();
            try {
                // 先通过投影拿所有项目的工序最大orderno
                Set<Long> projectIdSet = new HashSet<>(100);
                for (DynamicObject task : tasks) {
                    // projectnum may hold either a raw Long id or a referenced project object, so
                    // both forms are read.
                    if (task.get("projectnum") instanceof Long) {
                        projectIdSet.add(task.getLong("projectnum"));
                    } else {
                        projectIdSet.add(task.getDynamicObject("projectnum").getLong("id"));
                    }
                }
                // 查询项目投影
                QFilter projectFilter = new QFilter("projectnum.id", "in", new ArrayList<>(projectIdSet));

                Map<Long, Integer> map = new HashMap<>();

                // Groups the stored tasks by project and takes the maximum orderno of each.
                try (DataSet maxData = QueryServiceHelper.queryDataSet("", "pmts_task", "orderno,projectnum.id", projectFilter.toArray(), null)
                        .groupBy(new String[]{"projectnum.id"}).max("orderno").finish()) {
                    for (Row row : maxData) {
                        Integer maxOrderNo = row.getInteger("orderno");
                        Long projectId = row.getLong("projectnum.id");
                        map.put(projectId, maxOrderNo);
                    }
                }
                // When none of the projects has any stored task, nothing is numbered or saved.
                if (map.isEmpty()) {
                    return;
                }

                for (DynamicObject task : tasks) {
                    Long projectid = null;
                    if (task.get("projectnum") instanceof Long) {
                        projectid = task.getLong("projectnum");
                    } else {
                        projectid = task.getDynamicObject("projectnum").getLong("id");
                    }

                    // Numbering continues from each project's maximum, and the running value is
                    // stored back. For example, maximum 7 and three tasks of that project give 8,
                    // 9 and 10.
                    int maxOrderNo = map.get(projectid);
                    maxOrderNo++;
                    task.set("orderno", maxOrderNo);
                    map.put(projectid, maxOrderNo);
                }
                SaveServiceHelper.update(tasks.toArray(new DynamicObject[0]));
            } finally {
                // The lock is released in finally, and try-with-resources then closes it as well.
                dl.unlock();
            }
        }
    }
    /**
     * 查询首日任务的计划开始时间
     */
    public static Date queryDayOneDate(Long projectnumId, Long versionId){
        // Selects the project's task flagged isdayone. Version 0 also accepts rows with
        // releasestatus true.
        QFilter qFilter = new QFilter("isdayone","=","1");
        qFilter.and(new QFilter("projectnum","=",projectnumId));
        QFilter version = new QFilter("version","=",versionId);
        if (versionId == 0L) {
            qFilter.and(version.or(new QFilter("releasestatus", "=", true)));
        } else {
            qFilter.and(version);
        }
        // queryOne returns a single row. null is returned when there is no such task or it has no
        // planstartdate.
        DynamicObject taskObj = QueryServiceHelper.queryOne("pmts_task","planstartdate",qFilter.toArray());
        if (taskObj != null){
            if (taskObj.getDate("planstartdate") != null){
                return taskObj.getDate("planstartdate");
            }
        }
        return null;
    }
}
