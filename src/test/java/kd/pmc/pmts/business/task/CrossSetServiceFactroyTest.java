/*
 * Builds Gantt bars for seeded tasks through the cross-data strategy picked by its type name
 * (plan, actual, need, percent), then compares the start and end millis each strategy wrote. It
 * also checks the day-one date lookup for the project. Every bar shares one build context whose
 * page id comes from a seeded page. The day-one lookup at the end runs after the plan bars are
 * built and after the day-one task is deleted. So the test depends on that order of steps.
 */
package kd.pmc.pmts.business.task;

import static kd.SeedData.save;
import static kd.pmc.pmts.business.helper.PmtsSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmc.pmts.business.helper.PmtsSeed;

/** The Gantt bar strategies fill a bar from a task; day one of a page is kept in its page cache. */
class CrossSetServiceFactroyTest {

    /**
     * Sets the task id and a placeholder inner description first, so that a strategy that clears
     * the description (as the percent one is expected to) can be seen doing so. It then lets the
     * strategy for crossType fill the bar from the task reloaded through PmtsSeed.load.
     */
    private static GanttTaskModel bar(String crossType, DynamicObject work, GanttBuildContext context) {
        GanttTaskModel bar = new GanttTaskModel();
        bar.setObjId(work.getString("id"));
        bar.setInnerDesc("50%");
        CrossSetServiceFactroy.getCrossDataStrategy(crossType).setCrossData(PmtsSeed.load(work), bar, context);
        return bar;
    }

    /**
     * Start and end as epoch millis, matching the expected lists, which are built from
     * Date.getTime().
     */
    private static java.util.List<Object> dates(GanttTaskModel bar) {
        return Arrays.asList(bar.getStartDate(), bar.getEndDate());
    }

    @Test
    void strategiesFillTheBarAndDayOneComesFromThePage() {
        DynamicObject project = PmtsSeed.project();
        // A duration unit numbered 30, given to every task except the day-one task.
        DynamicObject days = save("pmbd_timeunit", "number", "30");
        // The project's day-one task, marked by isdayone. Its 2.35 is the day the undated bar and
        // the final lookup are expected to start from.
        DynamicObject dayOne = PmtsSeed.task(project, null, 1, 2.35, 3, "isdayone", "1");
        GanttBuildContext context = new GanttBuildContext();
        context.setPageId(PmtsSeed.page(project, Collections.emptyMap()).getPageId());
        DynamicObject work = PmtsSeed.task(project, null, 2, 1, 5, "durationunit", days, "executestatus", "2",
            "finishpercent", 50, "actualstartdate", day(2), "actualdate", day(3), "nfirststartdate", day(4),
            "nfirstenddate", day(6));
        DynamicObject open = PmtsSeed.task(project, null, 3, 1, 5, "durationunit", days, "planenddate", null);
        DynamicObject undated = PmtsSeed.task(project, null, 4, 0, 1.5, "durationunit", days, "planstartdate", null,
            "planenddate", null);

        // The open task has its plan end cleared, yet its plan bar is still expected to end on day
        // 5.
        assertEquals(Arrays.asList(day(1).getTime(), day(5).getTime()), dates(bar("plan", open, context)));
        assertEquals(Arrays.asList(day(2).getTime(), day(3).getTime()), dates(bar("actual", work, context)));
        assertEquals(Arrays.asList(day(4).getTime(), day(6).getTime()), dates(bar("need", work, context)));
        GanttTaskModel percent = bar("percent", work, context);
        // Day 3 is where 50 percent of the four-day span from day 1 to day 5 falls, and that span,
        // 4 * DAY, is the expected plan stamp. The percent bar is also expected to show the
        // percent, forbid dragging its left edge and drop the placeholder description.
        assertEquals(Arrays.asList(day(1).getTime(), day(3).getTime(), 4 * PmtsSeed.DAY, true, false, null),
            Arrays.asList(percent.getStartDate(), percent.getEndDate(), percent.getPlanDateTimeStamp(),
                percent.isShowPercent(), percent.isLeftDrag(), percent.getInnerDesc()));

        // With no plan dates, the bar is expected to start at the day-one date, 2.35. It ends 1.5
        // days later at 3.85.
        assertEquals(Arrays.asList(day(2.35).getTime(), day(3.85).getTime()), dates(bar("plan", undated, context)));
        // Deleting the day-one task before the lookup shows that the date does not come from a
        // fresh query of the task. It must come from what was kept for the page earlier.
        DeleteServiceHelper.delete("pmts_task", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("id", "=", dayOne.getPkValue())});
        assertEquals(day(2.35), CrossSetServiceFactroy.queryDayOneDate(context, project, 0L));
    }
}
