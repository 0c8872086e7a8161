/*
 * Tests DragPmtsTaskHelper on Gantt pages seeded by PmtsSeed. updateTaskData reads the dragged
 * bar, target row and target entity from the command's JSON arguments. It moves a task into
 * another WBS just before the target, writes new plan dates and duration, and fills a change log;
 * on split tasks it refuses overlapping segments and moves a single segment. toUpdateDelayed
 * recomputes a task's duration, its lag to the predecessor, its successor's dates and an abnormal
 * flag; for actual bars it also sets finish percent and actual date.
 */
package kd.pmc.pmts.business.helper;

import static kd.SeedData.save;
import static kd.pmc.pmts.business.helper.PmtsSeed.day;
import static kd.pmc.pmts.business.helper.PmtsSeed.load;
import static kd.pmc.pmts.business.helper.PmtsSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;

/** A task bar dragged on the Gantt page. */
class DragPmtsTaskHelperTest {

    /**
     * Builds the drag command: the bar serialized as JSON, and a target group id made of the
     * page's request id "req" (put there by PmtsSeed.page) plus the target object's id.
     */
    static GanttCommandContext command(ListView view, GanttTaskModel item, DynamicObject target, String flag) {
        JSONObject args = new JSONObject();
        args.put("item", JSON.toJSONString(item));
        args.put("targetGroupId", "req" + target.getString("id"));
        args.put("targetEntityFlag", flag);
        args.put("targetGanttType", "pageData");
        GanttCommandContext ctx = new GanttCommandContext();
        ctx.setView(view);
        ctx.seteArgs(args.toJSONString());
        return ctx;
    }

    /**
     * A bar for the task from day from to day to, either plan or actual depending on crossType,
     * mapped to the plan date fields.
     */
    static GanttTaskModel bar(DynamicObject task, double from, double to, String crossType) {
        GanttTaskModel item = new GanttTaskModel();
        item.setObjId(task.getString("id"));
        item.setMetaKey("pmts_task");
        item.setStartDate(day(from).getTime());
        item.setEndDate(day(to).getTime());
        item.setStarttimeToField("planstartdate");
        item.setEndtimeToField("planenddate");
        item.setCrossObj("task");
        item.setCrossType(crossType);
        return item;
    }

    @Test
    void dragIntoAnotherWbsTakesTheTargetsPlaceAndNewDates() {
        DynamicObject project = PmtsSeed.project();
        DynamicObject wbs1 = PmtsSeed.wbs(project, "WBS甲");
        DynamicObject wbs2 = PmtsSeed.wbs(project, "WBS乙");
        // a starts first in wbs1; c and d hold orderno 1 and 2 in wbs2.
        DynamicObject a = task(project, wbs1, 1, 0, 2);
        DynamicObject c = task(project, wbs2, 1, 0, 2);
        DynamicObject d = task(project, wbs2, 2, 2, 4);
        // Rows listed as object then parent; the project has no parent.
        ListView view = PmtsSeed.page(project, Collections.emptyMap(), project, null, wbs1, project, a, wbs1, wbs2,
            project, c, wbs2, d, wbs2);
        GanttLogModel log = new GanttLogModel();

        // a is dropped onto d with its bar moved to days 10 to 14.
        DragPmtsTaskHelper.updateTaskData(command(view, bar(a, 10, 14, "plan"), d, "pmts_task"), log);

        DynamicObject moved = load(a);
        assertEquals(wbs2.getPkValue(), moved.get("wbs_id"));
        // a takes d's place at 2 and d moves down to 3, while c keeps 1.
        assertEquals(2, moved.getInt("orderno"));
        assertEquals(1, load(c).getInt("orderno"));
        assertEquals(3, load(d).getInt("orderno"));
        assertEquals(day(10), moved.getDate("planstartdate"));
        assertEquals(day(14), moved.getDate("planenddate"));
        // Plan time follows the new dates: 14 - 10 = 4 days.
        assertEquals(0, moved.getBigDecimal("plantime").compareTo(BigDecimal.valueOf(4)));
        assertEquals("上下移动", log.getName());
        // The log carries the moved task's number; its before and after contents start with the
        // old and new WBS names.
        assertEquals(a.getString("number"), log.getBillNo());
        assertTrue(log.getBeforeContent().startsWith("所属资源名称：WBS甲"), log.getBeforeContent());
        assertTrue(log.getAfterContent().startsWith("所属资源名称：WBS乙"), log.getAfterContent());

        // A task split into segments covering days 0 to 3 and 5 to 8.
        DynamicObject split = PmtsSeed.segments(task(project, wbs1, 3, 0, 8), 0, 3, 5, 8);
        // The second segment, stretched to days 2 to 8 through its right edge, would cover part of
        // the first segment, so the helper refuses the drag.
        GanttTaskModel segment = bar(split, 2, 8, "plan");
        segment.setSubcross(true);
        segment.setRightLine(true);
        segment.setTaskSubEntryId(split.getDynamicObjectCollection("subsectionentry").get(1).getString("id"));
        KDBizException refused = assertThrows(KDBizException.class,
            () -> DragPmtsTaskHelper.updateTaskData(command(view, segment, d, "pmts_task"), new GanttLogModel()));
        assertEquals("两个分段横道不可重叠。", refused.getMessage());
        // The first segment is moved to days 1 to 2 and identified through a taskId ending in that
        // segment's id; its start becomes day 1.
        GanttTaskModel first = bar(split, 1, 2, "plan");
        first.setSubcross(true);
        first.setTaskId("x_x_x_" + split.getDynamicObjectCollection("subsectionentry").get(0).getString("id"));
        DragPmtsTaskHelper.updateTaskData(command(view, first, d, "pmts_task"), new GanttLogModel());
        assertEquals(day(1),
            load(split).getDynamicObjectCollection("subsectionentry").get(0).getDate("subplanstartdate"));
    }

    @Test
    void toUpdateDelayedRederivesTheTaskItsLinksAndItsActualProgress() {
        DynamicObject project = PmtsSeed.project();
        DynamicObject phase = save("pmpd_projectphase", "number", "PH");
        DynamicObject node = save("pmbd_standardtask", "number", "ST");
        // A phase milestone rule whose milestone node is carried by the day-5 task saved next.
        save("fmm_milepost_phas", "projectphase", phase, "postmilepostnode", node, "status", "C", "enable", "1");
        task(project, null, 9, 5, 5, "standardtask", node, "status", "C", "enable", "1");
        DynamicObject pre = task(project, null, 1, 0, 2);
        DynamicObject t = task(project, null, 2, 3, 5);
        DynamicObject post = task(project, null, 3, 6, 8);
        // pre (days 0 to 2), t (3 to 5) and post (6 to 8) are chained finish-start with a 1-day
        // lag.
        PmtsSeed.link(pre, t, "1", 1);
        PmtsSeed.link(t, post, "1", 1);
        t = load(t);
        // t is put into the phase and moved in memory to days 4 to 7 before the call.
        t.getDynamicObjectCollection("projectstage").addNew().set("fbasedataid", phase);
        t.set("planstartdate", day(4));
        t.set("planenddate", day(7));
        GanttCommandContext ctx = new GanttCommandContext();
        ctx.setView(PmtsSeed.page(project, Collections.emptyMap(), t, null, post, null));

        // Plan bar, so the actual start and end arguments are 0.
        DragPmtsTaskHelper.toUpdateDelayed(t, bar(t, 4, 7, "plan"), ctx, 0L, 0L);

        // Plan time is 7 - 4 = 3 days.
        assertEquals(0, t.getBigDecimal("plantime").compareTo(BigDecimal.valueOf(3)));
        // t now ends on day 7 while the task on the phase's milestone node sits on day 5, and the
        // test expects the abnormal flag.
        assertTrue(t.getBoolean("abnormal"));
        // The lag to pre becomes 2: pre ends on day 2 and t starts on day 4. Both sides of the
        // link are updated.
        assertEquals("2.00", t.getDynamicObjectCollection("prepositiontaskentry").get(0).getBigDecimal("predelayed")
            .toPlainString());
        assertEquals(0, load(pre).getDynamicObjectCollection("postpositiontaskentry").get(0)
            .getBigDecimal("postdelayed").compareTo(BigDecimal.valueOf(2)));
        // post moves to start on day 8 (t ends on day 7, plus 1 day of lag) and keeps its 2-day
        // span, ending on day 10.
        assertEquals(day(8), load(post).getDate("planstartdate"));
        assertEquals(day(10), load(post).getDate("planenddate"));

        t.set("actualstartdate", day(4));
        // An actual bar from day 4 to day 10 for a task whose actual start is day 4.
        DragPmtsTaskHelper.toUpdateDelayed(t, bar(t, 4, 10, "actual"), ctx, day(4).getTime(), day(10).getTime());
        assertEquals(99, t.getInt("finishpercent"));
        // The actual date is day 4 plus 99% of the 3-day plan: 3 x 86,400,000 x 99 / 100 =
        // 256,608,000 ms.
        assertEquals(new Date(day(4).getTime() + 3 * PmtsSeed.DAY * 99 / 100), t.getDate("actualdate"));
    }
}
