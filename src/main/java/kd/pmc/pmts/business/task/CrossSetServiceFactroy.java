/*
 * Maps each gantt cross-row type to a strategy that writes a task record's dates and drag flags
 * onto a GanttTaskModel; callers fetch one with getCrossDataStrategy and call setCrossData for
 * each row. The plan strategy uses planned dates, deriving a missing end from the planned duration
 * or, when both are missing, starting at a day-one date cached in the page cache. The actual and
 * still-needed strategies copy actual or pending dates, chosen by execute status or by which dates
 * exist. The percent strategy draws a progress bar from plan start whose length is the finished
 * share of the planned duration.
 */
package kd.pmc.pmts.business.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;
import kd.pmc.pmts.common.util.DateUtil;

public class CrossSetServiceFactroy {

    /**
     * Keyed by GanttCrossTypeEnum value; filled once in the static block with four strategies,
     * then only read.
     */
    private static Map<String, CrossSetSerive> crossSetSeriveHashMap = new HashMap();

    static {
        // Actual and still-needed strategies ignore the context; plan and percent pass it on for
        // the page cache and the scheme settings.
        crossSetSeriveHashMap.put(GanttCrossTypeEnum.PLAN.getValue(),
                (CrossSetSerive) (work, ganttTaskModel, context) -> setPlanCross(work, ganttTaskModel, context));
        crossSetSeriveHashMap.put(GanttCrossTypeEnum.ACTUAL.getValue(),
                (CrossSetSerive) (work, ganttTaskModel, context) -> setActualCross(work, ganttTaskModel));
        crossSetSeriveHashMap.put(GanttCrossTypeEnum.NEED.getValue(),
                (CrossSetSerive) (work, ganttTaskModel, context) -> setStillNeedCross(work, ganttTaskModel));
        crossSetSeriveHashMap.put(GanttCrossTypeEnum.PERCENT.getValue(),
                (CrossSetSerive) (work, ganttTaskModel, context) -> setPercentCross(work, ganttTaskModel, context));
    }

    /**
     * Returns null for any cross type that is not registered, so callers must check before calling
     * setCrossData.
     */
    public static CrossSetSerive getCrossDataStrategy(String crossType){

        return crossSetSeriveHashMap.get(crossType);
    }

    /**
     * 设置计划跨行
     * @param work
     * @param ganttTaskModel
     * @param context
     */
    private static void setPlanCross(DynamicObject work, GanttTaskModel ganttTaskModel, GanttBuildContext context){

        String taskIdStr = ganttTaskModel.getObjId();
        // Rows whose id differs from the model's object id are left untouched.
        if (!StringUtils.equals(taskIdStr, work.getString("id")))
            return;

        BigDecimal plantime = work.getBigDecimal("plantime");
        DynamicObject timeunit = work.getDynamicObject("durationunit");
        // Duration unit number "40" converts plantime as hours and "30" as days; any other unit or
        // a null plantime leaves 0 seconds, so a derived date equals the known one. Example:
        // plantime 2 with unit "40" gives 7200 seconds, so a 09:00 start with no end gets an 11:00
        // end.
        Double seconds = 0.0;
        if (timeunit != null && StringUtils.equals(timeunit.getString("number"), "40") && plantime != null) {
            Double ptime = plantime.doubleValue();
            seconds = ptime * 60 * 60;
        } else if (timeunit != null && StringUtils.equals(timeunit.getString("number"), "30") && plantime != null) {
            Double ptime = plantime.doubleValue();
            seconds = ptime * 24 * 60 * 60;
        }

        Date planstartdate = work.getDate("planstartdate");
        Date planenddate = work.getDate("planenddate");
        // 只缺一端时按工期推算另一端；两端都缺时取第1天，无第1天则取项目预计开工日期
        if (planstartdate != null && planenddate == null) {
            planenddate = DateUtil.addSecond(planstartdate, seconds.longValue());
        } else if (planstartdate == null && planenddate != null) {
            planstartdate = DateUtil.reduceSecond(planenddate, seconds.longValue());
        } else if (planstartdate == null && planenddate == null) {
            DynamicObject project = work.getDynamicObject("projectnum");
            Date dayOne = queryDayOneDate(context, project, work.getLong("version_id"));
            Date planstarttime = project.getDate("expstartdate");

            if (dayOne != null)
                planstarttime = dayOne;
            // If neither a day one nor an expected start exists, both model dates are left
            // unchanged.
            if (planstarttime != null) {
                planstartdate = new Date(planstarttime.getTime());
                planenddate = DateUtil.addSecond(planstartdate, seconds.longValue());
            }
        }

        if (planstartdate != null)
            ganttTaskModel.setStartDate(planstartdate.getTime());
        if (planenddate != null)
            ganttTaskModel.setEndDate(planenddate.getTime());
    }

    /**
     * 获取第一天
     * @param context
     * @param project
     * @param versionId
     * @return
     */
    public static Date queryDayOneDate(GanttBuildContext context, DynamicObject project, Long versionId) {
        // The result is cached per page under "firday" as a formatted date, or as the string
        // "null" when none was found, so a missing day one is not looked up again for the next
        // task row. Returns null when there is no view or page cache.
        IFormView view = SessionManager.getCurrent().getView(context.getPageId());
        if (view == null) {
            return null;
        }
        IPageCache pageCache = view.getPageCache();
        if (pageCache == null) {
            return null;
        }
        String firDay = pageCache.get("firday");
        if (StringUtils.isNotEmpty(firDay)) {
            if (firDay.equals("null")) {
                return null;
            }
            return DateUtil.parseStrDate(firDay);
        }
        ListShowParameter formShowParameter = (ListShowParameter) view.getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        // For bill forms whose id contains "release", the query uses version 0 instead of the
        // task's version.
        if (billFormId.contains("release")) {
            versionId = 0L;
        }
        Date planDate = PmtsTaskValueHelper.queryDayOneDate(project.getLong("id"), versionId);
        firDay = planDate == null ? "null" : DateUtil.formatDate(planDate);
        pageCache.put("firday", firDay);

        return planDate;
    }

    /**
     * 设置实际跨行
     * @param work
     * @param ganttTaskModel
     */
    private static void setActualCross(DynamicObject work, GanttTaskModel ganttTaskModel){

        String executestatus = work.getString("executestatus"); // 执行状态
        Long actualstartdate = getLongTime(work, "actualstartdate");
        Long actualenddate = getLongTime(work, "actualenddate");
        Long actualdate = getLongTime(work, "actualdate"); // 实际结束日期

        // Status "2": start is the actual start, and end is the actual date or the current time
        // when none is filled. Status "4" uses actualstartdate and actualenddate instead. Any
        // other status leaves the model unchanged, and absent dates are passed on as null.
        if (StringUtils.equals("2", executestatus)) {
            ganttTaskModel.setStartDate(actualstartdate);
            Long currentTime = System.currentTimeMillis();
            // 没填实际结束日期，取当前日期
            ganttTaskModel.setEndDate(actualdate == null ? currentTime : actualdate);
        } else if (StringUtils.equals("4", executestatus)) {
            ganttTaskModel.setStartDate(actualstartdate);
            ganttTaskModel.setEndDate(actualenddate);
            // 甘特图不可拖拽
            ganttTaskModel.setAdjustable(false);
        }
    }

    /**
     * 设置待开展跨行
     * @param work
     * @param ganttTaskModel
     */
    private static void setStillNeedCross(DynamicObject work, GanttTaskModel ganttTaskModel){
        // The nfirst pair is preferred whenever its start date exists, otherwise the nlast pair is
        // used; the end date may still be null.
        if (work.getDate("nfirststartdate") != null) {
            ganttTaskModel.setStartDate(getLongTime(work, "nfirststartdate"));
            ganttTaskModel.setEndDate(getLongTime(work, "nfirstenddate"));
        } else if (work.getDate("nlaststartdate") != null) {
            ganttTaskModel.setStartDate(getLongTime(work, "nlaststartdate"));
            ganttTaskModel.setEndDate(getLongTime(work, "nlastenddate"));
        }
    }

    /**
     * 设置百分比跨行
     * @param work
     * @param ganttTaskModel
     * @param context
     */
    private static void setPercentCross(DynamicObject work, GanttTaskModel ganttTaskModel, GanttBuildContext context){

        String taskIdStr = ganttTaskModel.getObjId();
        if (!StringUtils.equals(taskIdStr, work.getString("id")))
            return;

        BigDecimal plantime = work.getBigDecimal("plantime");
        DynamicObject timeunit = work.getDynamicObject("durationunit");
        // Same unit conversion as the plan strategy: "40" as hours, "30" as days, anything else 0.
        Double seconds = 0.0;
        if (timeunit != null && StringUtils.equals(timeunit.getString("number"), "40") && plantime != null) {
            Double ptime = plantime.doubleValue();
            seconds = ptime * 60 * 60;
        } else if (timeunit != null && StringUtils.equals(timeunit.getString("number"), "30") && plantime != null) {
            Double ptime = plantime.doubleValue();
            seconds = ptime * 24 * 60 * 60;
        }

        ganttTaskModel.setShowPercent(true); // 显示进度
        ganttTaskModel.setLeftDrag(false); // 甘特图只允许右拖拽

        String executestatus = work.getString("executestatus"); // 执行状态
        BigDecimal finishpercent = work.getBigDecimal("finishpercent"); // 完成百分比
        Date planstartdate = work.getDate("planstartdate"); // 计划开始时间
        Date planenddate = work.getDate("planenddate"); // 计划结束时间

        // 计算进度跨行开始日期和结束日期，原则上参考计划开始结束日期
        if (planstartdate != null && planenddate != null && finishpercent.compareTo(BigDecimal.ZERO) != 0) {
            ganttTaskModel.setStartDate(planstartdate.getTime());
            if (StringUtils.equals("4", executestatus)) { // 执行状态为完成，取计划结束时间作进度跨行结束时间
                ganttTaskModel.setEndDate(planenddate.getTime());
                ganttTaskModel.setAdjustable(false); // 甘特图不可拖拽
            } else { // 执行中、未开始作进度跨行结束日期计算
                // Example: plantime 10 in unit "30" gives 864000 seconds, and a finish percent of
                // 25 gives 0.25, so the bar ends 216000 seconds (2.5 days) after plan start. The
                // length comes from plantime, not from the plan end date.
                BigDecimal percent = finishpercent.divide(new BigDecimal(100));
                // 进度跨行结束日期为计划开始时间加所占百分比时间
                Date endDate = DateUtil.addSecond(planstartdate,
                        (long) (seconds * percent.doubleValue()));
                ganttTaskModel.setEndDate(endDate.getTime());
            }
            // Stores the full planned span in milliseconds, independent of the percent-based end.
            ganttTaskModel.setPlanDateTimeStamp(
                    planenddate.getTime() - planstartdate.getTime());

        } else {// 计划时间信息不足取0
            ganttTaskModel.setStartDate(0L);
            ganttTaskModel.setEndDate(0L);
        }

        // Runs after the date logic, so a 100% row is locked against resizing and moving even when
        // its status is not "4".
        if (finishpercent.compareTo(new BigDecimal(100)) == 0) { // 完成度100%，不可拖拽
            ganttTaskModel.setAdjustable(false); // 甘特图不可拖拽
            ganttTaskModel.setDraggable(false);
        }

        // 不显示进度值时清空内部描述
        Boolean showPercentValue = context.getSchemModel().getShowPercentValue();
        if (!showPercentValue) {
            ganttTaskModel.setInnerDesc(null);
        }
    }

    /**
     * 获取Date的Long类型数据
     * @param object
     * @param name
     * @return
     */
    private static Long getLongTime(DynamicObject object, String name) {
        // Absent dates map to null rather than 0, so callers' setters receive null.
        Date date = object.getDate(name);
        if (date == null) {
            return null;
        }
        return date.getTime();
    }
}
