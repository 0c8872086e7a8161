/*
 * Seeds a project stage whose milestone link names a pre and a post standard task. It then seeds
 * project tasks for those milestones with plan starts on days 10, 20 and 40, and asks the stage
 * service for warnings on four candidate tasks. Only the audited milestone tasks are expected to
 * count, so the status A one on day 40 is passed over and the allowed window is day 10 to day 20.
 */
package kd.pmc.pmts.business.task;

import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.business.servicehelper.ServiceFactory;

/** Task plan dates checked against the milestones linked to the task's project stage. */
class TaskSaveStageServiceImplTest {

    /**
     * A fixed base instant plus n whole days, so that dates compare exactly. Multiplying the int
     * by the long literal is done in long arithmetic.
     */
    private static Date day(int n) {
        return new Date(1_700_000_000_000L + n * 86_400_000L);
    }

    @Test
    void tasksOutsideTheirMilestonesGetAWarning() {
        DynamicObject stage = save("pmpd_projectphase", "number", "STG-1");
        DynamicObject before = save("pmbd_standardtask", "number", "MS-PRE");
        DynamicObject after = save("pmbd_standardtask", "number", "MS-POST");
        save("fmm_milepost_phas", "projectphase", stage, "premilepostnode", before, "postmilepostnode", after,
            "status", "C", "enable", "1");
        DynamicObject project = save("pmpd_project", "number", "STG-P");
        // Each row gives the milestone standard task, its status and its start day.
        Object[][] milestones = {{before, "C", 10}, {after, "C", 20}, {after, "A", 40}};
        for (Object[] m : milestones) {
            save("pmts_task", "standardtask", m[0], "projectnum", project, "status", m[1], "enable", "1",
                "planstartdate", day((Integer) m[2]));
        }
        Set<Long> stages = Set.of((Long) stage.getPkValue());

        TaskSaveStageService service = (TaskSaveStageService) ServiceFactory.getService("TaskSaveStageService");
        // Task 1 lies inside day 10 to day 20, and task 4 names a stage with no milestone link. So
        // only tasks 2 and 3 are expected as keys of the result.
        Map<Long, String> msgs = service.getTaskProjectStageMsg((Long) project.getPkValue(), List.of(
            Map.of("id", 1L, "projectstage", stages, "planstartdate", day(11), "planenddate", day(19), "op", "submit"),
            Map.of("id", 2L, "projectstage", stages, "planstartdate", day(5), "planenddate", day(25)),
            Map.of("id", 3L, "projectstage", stages, "planstartdate", day(12), "planenddate", day(30)),
            Map.of("id", 4L, "projectstage", Set.of(0L), "planstartdate", day(1), "planenddate", day(99))));

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both messages end with the post-milestone date. Task 2 starts before day 10 and ends
        // after day 20, so its message also gets the start date. Task 3 only overruns the end.
        String end = f.format(day(20)) + "），是否继续提交?";
        assertEquals(Map.of(2L, "项目任务的计划开始时间、计划完成时间关联里程碑时间节点（已超出。" + f.format(day(10)) + " ~ " + end,
            3L, "项目任务的计划完成时间关联里程碑时间节点（已超出。" + end), msgs);
    }
}
