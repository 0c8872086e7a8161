package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.PmtsSeed.day;
import static kd.pmc.pmts.business.helper.PmtsSeed.load;
import static kd.pmc.pmts.business.helper.PmtsSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** PMT-3 to PMT-6: dependency scheduling, order numbers, Gantt filter values and day one of the plan. */
class PmtsTaskValueHelperTest {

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
        DynamicObject split = PmtsSeed.segments(task(project, null, 2, 6, 45), 6, 36, 40, 45);
        DynamicObject oneSided = PmtsSeed.segments(task(project, null, 3, 6, 9), 6, 9);
        DynamicObject offPage = task(project, null, 4, 6, 9);
        DynamicObject startToStart = task(project, null, 5, 1, 3);
        PmtsSeed.link(t, split, "1", 1);
        PmtsSeed.link(t, oneSided, "1", 1);
        oneSided = load(oneSided);
        oneSided.getDynamicObjectCollection("prepositiontaskentry").clear();
        SaveServiceHelper.save(new DynamicObject[] {oneSided});
        PmtsSeed.link(t, offPage, "1", 1);
        PmtsSeed.link(t, startToStart, "3", 1);
        String pageId = PmtsSeed.page(project, Collections.emptyMap(), t, null, split, null, oneSided, null,
            startToStart, null).getPageId();
        t = load(t);

        Map<String, BigDecimal> change = PmtsTaskValueHelper.calDelayedChangeByAdjustTask(day(0).getTime(),
            day(35).getTime(), t, PmtsTaskValueHelper.getUnit(null));
        assertEquals(Collections.singletonMap("right", new BigDecimal("-30.00")), change);
        t.set("planenddate", day(35));
        PmtsTaskValueHelper.calNextTaskDateByAdjustTask(t, change, pageId);

        assertEquals(java.util.Arrays.asList(day(36), day(75), day(36), day(66), day(70), day(75)),
            java.util.Arrays.asList(dates(split)));
        assertEquals(java.util.Arrays.asList(day(6), day(9), day(6), day(9)), java.util.Arrays.asList(dates(oneSided)));
        assertEquals(java.util.Arrays.asList(day(1), day(3)), java.util.Arrays.asList(dates(startToStart)));

        DynamicObject moved = load(split);
        PmtsTaskDelayHelper.setSubTaskData(moved, Map.of("planstartdate", day(66)));
        DynamicObjectCollection rows = moved.getDynamicObjectCollection("subsectionentry");
        assertEquals(java.util.Arrays.asList(day(66), day(96), day(100), day(105)),
            java.util.Arrays.asList(rows.get(0).getDate("subplanstartdate"), rows.get(0).getDate("subsubplanenddate"),
                rows.get(1).getDate("subplanstartdate"), rows.get(1).getDate("subsubplanenddate")));
    }
}
