/*
 * Sets which entities sync between plan types, seeds a master-plan WBS tree with one task, and
 * checks that ProjectPlanTypeHelper creates copies in the region plan type. ProjectPlanSyncAction
 * then keeps those copies in step on edit and removes them on delete. Copies are found through
 * their sourceid field. The last steps show that an enabled baseline, or a configuration without
 * pmts_task, stops a new task from being copied.
 */
package kd.pmc.pmts.business.helper;

import static kd.SeedData.save;
import static kd.pmc.pmts.business.helper.PmtsSeed.load;
import static kd.pmc.pmts.business.helper.PmtsSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper.PlanTypeEnum;

/** New, edited and deleted WBS and tasks of one plan type reach their copies in the configured targets. */
class ProjectPlanActionTest {

    /**
     * Loads the record of the same entity whose sourceid is the given record's id; the assertions
     * rely on this returning null when no copy exists.
     */
    static DynamicObject copyOf(DynamicObject source) {
        String entity = source.getDynamicObjectType().getName();
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter("sourceid", "=", source.getPkValue()).toArray());
    }

    @Test
    void addEditAndDeleteReachTheCopiesInTheTargetPlanType() {
        PmtsSeed.planTypeConf("pmts_wbs,pmts_task", "");
        DynamicObject project = PmtsSeed.project();
        DynamicObject wbs = save("pmts_wbs", "projectnum", project, "name", "W", "number", "W1",
            "plantype", PlanTypeEnum.MASTER.getId());
        DynamicObject child = save("pmts_wbs", "projectnum", project, "name", "W2", "number", "W2", "parent", wbs,
            "plantype", PlanTypeEnum.MASTER.getId());
        DynamicObject t = task(project, wbs, 4, 0, 3, "plantype", PlanTypeEnum.MASTER.getId());

        // Calling ProjectPlanAction.add directly on the task creates no copy.
        new ProjectPlanAction(Arrays.asList(t.getPkValue()), "pmts_task").add();
        assertNull(copyOf(t));

        // child appears only in the first list, yet it still gets a copy whose parent is the WBS
        // copy. The task copy keeps its name and end date, takes the region plan type and a new
        // number, and gets order number 5 where the source has 4.
        ProjectPlanTypeHelper.projectPlanTypeWbsTaskAdd(Arrays.asList(wbs.getPkValue(), child.getPkValue(), t.getPkValue()),
            Arrays.asList(wbs.getPkValue(), t.getPkValue()));
        DynamicObject wbsCopy = copyOf(wbs);
        DynamicObject copy = copyOf(t);
        assertEquals(Arrays.asList("W", PlanTypeEnum.REGION.getId(), PlanTypeEnum.MASTER.getId()),
            Arrays.asList(wbsCopy.getString("name"), wbsCopy.get("plantype_id"), wbsCopy.get("sourceplantype_id")));
        assertEquals(Arrays.asList(t.getString("name"), PlanTypeEnum.REGION.getId(), 5, t.getDate("planenddate")),
            Arrays.asList(copy.getString("name"), copy.get("plantype_id"), copy.getInt("orderno"), copy.getDate("planenddate")));
        assertNotEquals(t.getString("number"), copy.getString("number"));
        assertEquals(Arrays.asList(wbsCopy.getPkValue(), wbsCopy.getPkValue()),
            Arrays.asList(copy.get("wbs_id"), copyOf(child).get("parent_id")));

        t = load(t);
        t.set("name", "改名");
        SaveServiceHelper.save(new DynamicObject[] {t});
        // After the source is renamed and saved, edit carries the new name to the copy while the
        // copy's number, plan type and WBS link stay the same; syncing child keeps its copy's
        // parent on the WBS copy.
        new ProjectPlanSyncAction(Arrays.asList(t.getPkValue()), "pmts_task").edit();
        new ProjectPlanSyncAction(Arrays.asList(child.getPkValue()), "pmts_wbs").edit();
        assertEquals(Arrays.asList("改名", copy.getString("number"), PlanTypeEnum.REGION.getId(), wbsCopy.getPkValue()),
            Arrays.asList(load(copy).getString("name"), load(copy).getString("number"), load(copy).get("plantype_id"),
                load(copy).get("wbs_id")));
        assertEquals(wbsCopy.getPkValue(), copyOf(child).get("parent_id"));

        // delete removes only the copy, and the source task remains with its new name.
        new ProjectPlanSyncAction(Arrays.asList(t.getPkValue()), "pmts_task").delete();
        assertNull(copyOf(t));
        assertEquals("改名", load(t).getString("name"));

        PmtsSeed.planTypeConf("pmts_wbs,pmts_task", "A");
        // With the second configuration value set to A and an enabled master-plan baseline version
        // for the project, a new task is not copied.
        save("mpdm_gantt_version_tbase", "projectnum", project, "plantype", PlanTypeEnum.MASTER.getId(),
            "enable", "1", "versiontype", save("mpdm_gantt_versiontype", "number", "masterplan_baseline"));
        DynamicObject baselined = task(project, null, 0, 0, 1, "plantype", PlanTypeEnum.MASTER.getId());
        ProjectPlanTypeHelper.projectPlanTypeWbsTaskAdd(Collections.emptyList(), Arrays.asList(baselined.getPkValue()));
        assertNull(copyOf(baselined));

        // With pmts_task dropped from the configured entities, a new task is not copied either.
        PmtsSeed.planTypeConf("pmts_wbs", "");
        DynamicObject notSynced = task(project, null, 0, 0, 1, "plantype", PlanTypeEnum.MASTER.getId());
        ProjectPlanTypeHelper.projectPlanTypeWbsTaskAdd(Collections.emptyList(), Arrays.asList(notSynced.getPkValue()));
        assertNull(copyOf(notSynced));
    }
}
