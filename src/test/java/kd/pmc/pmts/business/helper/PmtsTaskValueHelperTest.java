/*
 * Seeds tasks through PmtsSeed, runs PmtsTaskValueHelper, PmtsTaskDelayHelper and
 * DragPmtsTaskHelper against saved data, and reloads records to check what was stored. The
 * scheduling test computes a date change for a moved task and pushes it to the task's successors
 * on a page. The other tests cover order numbering per project, copying Gantt page filters onto a
 * task, and reading the day-one date. The assertions show how task() is called: its third argument
 * is the order number, and the next two are the start and end day offsets.
 */
package kd.pmc.pmts.business.helper;

import static java.util.stream.Collectors.toList;
import static kd.SeedData.save;
import static kd.pmc.pmts.business.helper.PmtsSeed.day;
import static kd.pmc.pmts.business.helper.PmtsSeed.load;
import static kd.pmc.pmts.business.helper.PmtsSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Dependency scheduling, order numbers, Gantt filter values and day one of the plan. */
class PmtsTaskValueHelperTest {

    /**
     * Flattens a reloaded task into plan start and plan end, followed by the start and end of each
     * segment row in order, so a task with two segments gives six dates.
     */
    private static Object[] dates(DynamicObject task) {
        DynamicObject obj = load(task);
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("subsectionentry");
        Object[] dates = new Object[2 + 2 * rows.size()];
        dates[0] = obj.getDate("planstartdate");
        dates[1] = obj.getDate("planenddate");
        for (int i = 0; i < rows.size(); i++) {
            dates[2 + 2 * i] = rows.get(i).getDate("subplanstartdate");
            dates[3 + 2 * i] = rows.get(i).getDate("subsubplanenddate");
        }
        return dates;
    }

    @Test
    void successorsFollowAMovedTaskByRelationAndLag() {
        DynamicObject project = PmtsSeed.project();
        DynamicObject t = task(project, null, 1, 0, 5);
        // split runs from day 6 to day 45 in two segments, 6 to 36 and 40 to 45; oneSided has one
        // segment covering its whole span.
        DynamicObject split = PmtsSeed.segments(task(project, null, 2, 6, 45), 6, 36, 40, 45);
        DynamicObject oneSided = PmtsSeed.segments(task(project, null, 3, 6, 9), 6, 9);
        DynamicObject offPage = task(project, null, 4, 6, 9);
        DynamicObject startToStart = task(project, null, 5, 1, 3);
        PmtsSeed.link(t, split, "1", 1);
        PmtsSeed.link(t, oneSided, "1", 1);
        // After this, the link exists only on t's successor side, because oneSided's predecessor
        // rows are cleared and saved; the assertions show that oneSided and its own successor then
        // stay put when t moves.
        oneSided = load(oneSided);
        oneSided.getDynamicObjectCollection("prepositiontaskentry").clear();
        SaveServiceHelper.save(new DynamicObject[] {oneSided});
        PmtsSeed.link(t, offPage, "1", 1);
        PmtsSeed.link(t, startToStart, "3", 1);
        DynamicObject afterOneSided = task(project, null, 6, 10, 12);
        PmtsSeed.link(oneSided, afterOneSided, "1", 1);
        String pageId = PmtsSeed.page(project, Collections.emptyMap(), t, null, split, null, oneSided, null,
            startToStart, null, afterOneSided, null).getPageId();
        t = load(t);

        // Moving t's end from day 5 to day 35 gives right = old end minus new end = 5 - 35 = -30;
        // the start is unchanged, so there is no left key.
        Map<String, BigDecimal> change = PmtsTaskValueHelper.calDelayedChangeByAdjustTask(day(0).getTime(),
            day(35).getTime(), t, PmtsTaskValueHelper.getUnit(null));
        assertEquals(Collections.singletonMap("right", new BigDecimal("-30.00")), change);
        t.set("planenddate", day(35));
        PmtsTaskValueHelper.calNextTaskDateByAdjustTask(t, change, pageId);

        // Relation 1 with lag 1 puts split's start one day after t's new end, 35 + 1 = 36, which
        // is a 30-day shift applied to every date: 6 becomes 36, 45 becomes 75, and the segments
        // become 36 to 66 and 70 to 75.
        assertEquals(Arrays.asList(day(36), day(75), day(36), day(66), day(70), day(75)),
            Arrays.asList(dates(split)));
        assertEquals(Arrays.asList(day(6), day(9), day(6), day(9)), Arrays.asList(dates(oneSided)));
        assertEquals(Arrays.asList(day(10), day(12)), Arrays.asList(dates(afterOneSided)));
        PmtsTaskValueHelper.calNextTaskDateByAdjustTask(t, change, "no-page");
        // Moving the start from day 36 to day 30 gives left = 36 - 30 = 6, which confirms that
        // split holds the shifted dates.
        assertEquals(Collections.singletonMap("left", new BigDecimal("6.00")), PmtsTaskValueHelper
            .calDelayedChangeByAdjustTask(day(30).getTime(), day(75).getTime(), load(split),
                PmtsTaskValueHelper.getUnit(null)));
        // t still starts at day 0, so the relation-3 successor at day 1 already meets lag 1 and
        // keeps its dates.
        assertEquals(Arrays.asList(day(1), day(3)), Arrays.asList(dates(startToStart)));

        DynamicObject moved = load(split);
        // A new plan start of day 66 shifts each segment by the same 30 days, keeping the 30-day
        // first segment, the 4-day gap and the 5-day second segment.
        PmtsTaskDelayHelper.setSubTaskData(moved, Map.of("planstartdate", day(66)));
        DynamicObjectCollection rows = moved.getDynamicObjectCollection("subsectionentry");
        assertEquals(Arrays.asList(day(66), day(96), day(100), day(105)),
            Arrays.asList(rows.get(0).getDate("subplanstartdate"), rows.get(0).getDate("subsubplanenddate"),
                rows.get(1).getDate("subplanstartdate"), rows.get(1).getDate("subsubplanenddate")));
        PmtsTaskDelayHelper.setSubTaskData(moved, Collections.emptyMap());
        assertEquals(day(66), rows.get(0).getDate("subplanstartdate"));
    }

    @Test
    void setTaskOrderNoGivesTheNextNumbersOfEachProject() {
        DynamicObject p1 = PmtsSeed.project();
        DynamicObject p2 = PmtsSeed.project();
        DynamicObject wbs = PmtsSeed.wbs(p1, "W");
        DynamicObject root = task(p1, null, 3, 0, 1);
        DynamicObject inWbs = task(p1, wbs, 5, 0, 1);
        task(p1, null, 9, 0, 1, "version", save("mpdm_gantt_version_task", "name", "V1"));
        task(p2, null, 1, 0, 1);
        List<DynamicObject> added = Arrays.asList(task(p1, null, 0, 0, 1), task(p2, null, 0, 0, 1),
            task(p1, null, 0, 0, 1));

        // p1 already holds order numbers 3, 5 and 9 (the 9 on a versioned task) and p2 holds 1, so
        // the new tasks get 10 for p1, 2 for p2 and 11 for p1: numbering continues past each
        // project's highest number, and same-project tasks in one batch take consecutive numbers.
        PmtsTaskValueHelper.setTaskOrderNo(added);

        assertEquals(Arrays.asList(10, 2, 11), added.stream().map(t -> load(t).getInt("orderno")).collect(toList()));
        // Without a WBS id, the filters match only p1's tasks that have no WBS and no version;
        // with a WBS id, only that WBS's task matches.
        assertEquals(Arrays.asList(root.getPkValue(), added.get(0).getPkValue(), added.get(2).getPkValue()),
            ids(DragPmtsTaskHelper.getQFilters(p1.getLong("id"), null)));
        assertEquals(Arrays.asList(inWbs.getPkValue()), ids(DragPmtsTaskHelper.getQFilters(p1.getLong("id"), wbs.getLong("id"))));
    }

    /**
     * Runs the filters on pmts_task and returns the matching ids ordered by id.
     */
    private static List<Object> ids(List<QFilter> filters) {
        return QueryServiceHelper.query("pmts_task", "id", filters.toArray(new QFilter[0]), "id").stream()
            .map(row -> row.get("id")).collect(toList());
    }

    @Test
    void setFilterValueToGanttTaskCopiesTheGanttFilters() {
        DynamicObject project = PmtsSeed.project();
        DynamicObject planType = save("pmbd_plantype", "number", "MASTER");
        IFormView view = PmtsSeed.page(project, Map.of("plantype.id", Arrays.asList(planType.getPkValue())));
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("pmts_task");
        FormDataModel model = new FormDataModel("pmts_task");

        // Both overloads, one on a bare DynamicObject and one on a form model, receive the project
        // and the plan type id taken from the page's plantype.id filter.
        PmtsTaskValueHelper.setFilterValueToGanttTask(task, view);
        PmtsTaskValueHelper.setFilterValueToGanttTask(model, view);

        assertEquals(Arrays.asList(project.getPkValue(), planType.getPkValue()),
            Arrays.asList(task.get("projectnum_id"), task.get("plantype_id")));
        assertEquals(Arrays.asList(project.getPkValue(), planType.getPkValue()), Arrays.asList(
            ((DynamicObject) model.getValue("projectnum")).getPkValue(), ((DynamicObject) model.getValue("plantype")).getPkValue()));
    }

    @Test
    void queryDayOneDateReadsTheDayOneTaskOfThePlanOrVersion() {
        DynamicObject project = PmtsSeed.project();
        DynamicObject version = save("mpdm_gantt_version_task", "name", "V2");
        task(project, null, 1, 0.25, 3);
        task(project, null, 2, 2.35, 3, "isdayone", "1");
        task(project, null, 3, 7, 9, "isdayone", "1", "version", version);

        // Version 0 selects the plan's own tasks, so the flagged task starting at day 2.35 is
        // chosen over the unflagged one at 0.25; the flagged versioned task is found only when its
        // version id is passed.
        assertEquals(day(2.35), PmtsTaskValueHelper.queryDayOneDate(project.getLong("id"), 0L));
        assertEquals(day(7), PmtsTaskValueHelper.queryDayOneDate(project.getLong("id"), version.getLong("id")));
        // A project with no flagged task gives null.
        assertNull(PmtsTaskValueHelper.queryDayOneDate(PmtsSeed.project().getLong("id"), 0L));
    }
}
