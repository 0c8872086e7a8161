/*
 * Tests MileStoneTplHelper.importTplDatas. A template with a WBS package row, a milestone row and
 * a task row following the milestone is imported into a 30-day project on a page filtered to the
 * MASTER plan type. The test checks isImport before and after. It then finds the created WBS,
 * milestone and task records by template id. Their dates are computed from the project start and a
 * finish-start link with a 2-day lag. Copies of the WBS and task must exist through the sync
 * configuration.
 */
package kd.pmc.pmts.business.helper;

import static kd.SeedData.save;
import static kd.pmc.pmts.business.helper.PmtsSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper.PlanTypeEnum;

/** A milestone template imported into a project plan on the Gantt page. */
class MileStoneTplHelperTest {

    /**
     * Adds a tree row with the given biztype and applies the remaining arguments as field name and
     * value pairs.
     */
    private static DynamicObject row(DynamicObject tpl, String bizType, Object... fieldValues) {
        DynamicObject row = tpl.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("biztype", bizType);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /**
     * The record created from template tplId whose field holds the given value.
     */
    private static DynamicObject made(String entity, long tplId, String field, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("tplid", "=", tplId),
            new QFilter(field, "=", value)});
    }

    @Test
    void importMakesMilestonesWbsAndTasksOfTheProject() {
        // Sync configuration MASTER to REGION for WBS and tasks; the copyOf checks at the end
        // depend on it.
        PmtsSeed.planTypeConf("pmts_wbs,pmts_task", "");
        DynamicObject project = PmtsSeed.project();
        project.set("planperiod", 30);
        SaveServiceHelper.save(new DynamicObject[] {project});
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("pmpd_milestonetpl");
        DynamicObject pack = row(tpl, "B", "wbsname", "阶段一");
        // Saved after each row, so a parent row has a primary key before a child's pid refers to
        // it.
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        DynamicObject start = row(tpl, "A", "pid", pack.getPkValue(), "milestonename", "开工");
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        // Task row of 10 days following the milestone row under relation "1" with a 2-day delay.
        row(tpl, "C", "pid", pack.getPkValue(), "taskname", "设计", "plantime", 10, "fronttask", "开工", "fronttaskid",
            start.getPkValue(), "frontrelation", "1", "frontdelay", 2);
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        // The page filter restricts the plan type to MASTER.
        ListView view = PmtsSeed.page(project, Map.of("plantype.id", Arrays.asList(PlanTypeEnum.MASTER.getId())));
        view.getPageCache().put("createOrg", save("bos_org", "number", "ORG-MST").getString("id"));
        long tplId = tpl.getLong("id");
        long projectId = project.getLong("id");
        assertFalse(MileStoneTplHelper.isImport(tplId, projectId));

        MileStoneTplHelper.importTplDatas(view, tplId, projectId);

        assertTrue(MileStoneTplHelper.isImport(tplId, projectId));
        DynamicObject wbs = made("pmts_wbs", tplId, "name", "阶段一");
        DynamicObject milestone = made("pmts_task", tplId, "scheduletype", "3");
        DynamicObject task = made("pmts_task", tplId, "name", "设计");
        // The WBS sits at level 1, its long number equals its number, it spans days 0 to 12 (12
        // days) and it has plan type MASTER.
        assertEquals(Arrays.asList(1, wbs.getString("number"), day(0), day(12), 12, PlanTypeEnum.MASTER.getId()),
            Arrays.asList(wbs.getInt("level"), wbs.getString("longnumber"), wbs.getDate("planstartdate"),
                wbs.getDate("planenddate"), wbs.getInt("plandays"), wbs.get("plantype_id")));
        // The milestone starts and ends on day 0, inside the WBS, at orderno 1.
        assertEquals(Arrays.asList("开工", day(0), day(0), wbs.getPkValue(), 1),
            Arrays.asList(milestone.getString("name"), milestone.getDate("planstartdate"),
                milestone.getDate("planenddate"), milestone.get("wbs_id"), milestone.getInt("orderno")));
        DynamicObjectCollection pre = task.getDynamicObjectCollection("prepositiontaskentry");
        // The task starts on day 2 (milestone day 0 plus the 2-day delay) and ends on day 12 (2 +
        // 10), at orderno 2. Its predecessor link points at the milestone with relation "1".
        assertEquals(Arrays.asList(day(2), day(12), 10, 2, projectId, milestone.getPkValue(), "1"),
            Arrays.asList(task.getDate("planstartdate"), task.getDate("planenddate"), task.getInt("plantime"),
                task.getInt("orderno"), task.get("projectnum_id"), pre.get(0).get("prepositiontask_id"),
                pre.get(0).getString("taskrelation")));
        // Imported WBS and task are copied to the target plan type by the sync configuration.
        assertNotNull(ProjectPlanActionTest.copyOf(wbs));
        assertNotNull(ProjectPlanActionTest.copyOf(task));
    }
}
