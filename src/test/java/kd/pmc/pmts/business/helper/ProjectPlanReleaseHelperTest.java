/*
 * Builds a two-level WBS with two tasks linked as predecessor and successor, plus one
 * fmm_task_relations row. It releases them through ProjectPlanReleaseHelper into a named version,
 * checks the clones, and then undoes the release. Release runs twice under one name and once more
 * for another project; the version's task count shows that neither extra call adds clones.
 * unRelease writes some fields of the clones back onto the originals and restores their status and
 * links.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.PmtsSeed.load;
import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A project plan released as a version and rolled back. */
class ProjectPlanReleaseHelperTest {

    /**
     * Counts relation rows whose targetbillid equals the task id in text form, which is the form
     * used when the row is saved.
     */
    private static long relations(Object taskId) {
        return QueryServiceHelper.query("fmm_task_relations", "id",
            new QFilter("targetbillid", "=", String.valueOf(taskId)).toArray()).size();
    }

    @Test
    void releaseClonesThePlanIntoAVersionAndUnReleaseCopiesItBack() {
        DynamicObject project = save("pmpd_project", "number", "REL-1");
        DynamicObject root = save("pmts_wbs", "number", "W1", "status", "A", "projectnum", project);
        DynamicObject wbs = save("pmts_wbs", "number", "W2", "status", "A", "parent", root);
        DynamicObject first = save("pmts_task", "number", "T1", "status", "A", "wbs", wbs);
        DynamicObject second = save("pmts_task", "number", "T2", "status", "A", "wbs", wbs);
        first.getDynamicObjectCollection("postpositiontaskentry").addNew().set("postpositiontask", second);
        second.getDynamicObjectCollection("prepositiontaskentry").addNew().set("prepositiontask", first);
        SaveServiceHelper.save(new DynamicObject[] {first, second});
        save("fmm_task_relations", "sourcebilltype", "sfc_mromanuftech", "targetbilltype", "pmts_task",
            "targetbillid", String.valueOf(first.getPkValue()));
        Set<Long> ids = Set.of((Long) root.getPkValue(), (Long) wbs.getPkValue(), (Long) first.getPkValue(),
            (Long) second.getPkValue());

        ProjectPlanReleaseHelper.release(Map.of("name", "REL-1-V"), project.getPkValue(), 0L, ids, "{}");
        // Repeating the release under the same name must not add a second set of clones, so the
        // version still holds two tasks afterwards.
        ProjectPlanReleaseHelper.release(Map.of("name", "REL-1-V"), project.getPkValue(), 0L, ids, "{}");

        DynamicObject version = QueryServiceHelper.queryOne("mpdm_gantt_version_task", "id,versiontype,projectnum",
            new QFilter("name", "=", "REL-1-V").toArray());
        assertEquals(1565962687752550400L, version.getLong("versiontype"));
        assertEquals(project.getPkValue(), version.getLong("projectnum"));
        QFilter ofVersion = new QFilter("version", "=", version.get("id"));
        assertEquals(2, QueryServiceHelper.query("pmts_task", "id", ofVersion.toArray()).size());
        // Each original points to its clone through releasetask. The clone's number is the
        // original number, an ampersand and the version name, and its initid leads back to the
        // original.
        DynamicObject t1 = load(load(first.getPkValue(), "pmts_task").get("releasetask_id"), "pmts_task");
        DynamicObject t2 = load(load(second.getPkValue(), "pmts_task").get("releasetask_id"), "pmts_task");
        DynamicObject w2 = t1.getDynamicObject("wbs");
        assertEquals("T1&REL-1-V", t1.getString("number"));
        assertEquals(first.getPkValue(), t1.getLong("initid"));
        assertEquals(version.get("id"), t1.get("version_id"));
        // Links between clones are remapped: the clone of T1 lists the clone of T2 as its
        // successor, and the clone of T2 lists the clone of T1 as its predecessor.
        assertEquals(t2.getPkValue(), t1.getDynamicObjectCollection("postpositiontaskentry").get(0)
            .get("postpositiontask_id"));
        assertEquals(t1.getPkValue(), t2.getDynamicObjectCollection("prepositiontaskentry").get(0)
            .get("prepositiontask_id"));
        assertEquals(wbs.getPkValue(), w2.getLong("initid"));
        // The cloned WBS keeps its source in initid and sits under the root's clone, which is
        // found through the root's releasewbs.
        assertEquals(load(root.getPkValue(), "pmts_wbs").get("releasewbs_id"), w2.get("parent_id"));
        // Originals are marked released with releasestatus 1 and status C, and the relation row is
        // duplicated onto the clone, so the clone has exactly one row.
        assertEquals("1", load(first.getPkValue(), "pmts_task").getString("releasestatus"));
        assertEquals("C", load(first.getPkValue(), "pmts_task").getString("status"));
        assertEquals(1, relations(t1.getPkValue()));
        // A release under the same version name for another project adds none of that project's
        // tasks to the version.
        DynamicObject other = save("pmpd_project", "number", "REL-2");
        ProjectPlanReleaseHelper.release(Map.of("name", "REL-1-V"), other.getPkValue(), 0L,
            Set.of((Long) save("pmts_task", "number", "T9", "status", "A").getPkValue()), "{}");
        assertEquals(2, QueryServiceHelper.query("pmts_task", "id", ofVersion.toArray()).size());

        // The clone is edited before the rollback to show which fields return: executestatus 2
        // comes back, but the name set on the clone does not, so the original keeps its empty
        // name.
        t1.set("name", "kept");
        t1.set("executestatus", "2");
        SaveServiceHelper.save(new DynamicObject[] {t1});
        ProjectPlanReleaseHelper.unRelease(version.get("id"));

        DynamicObject back = load(first.getPkValue(), "pmts_task");
        assertEquals("2", back.getString("executestatus"));
        assertEquals("", back.getString("name"));
        // The rollback restores releasestatus 0, status A, and the original WBS, successor and
        // parent links, and the original keeps its single relation row.
        assertEquals("0", back.getString("releasestatus"));
        assertEquals("A", back.getString("status"));
        assertEquals(wbs.getPkValue(), back.get("wbs_id"));
        assertEquals(second.getPkValue(), back.getDynamicObjectCollection("postpositiontaskentry").get(0)
            .get("postpositiontask_id"));
        assertEquals(root.getPkValue(), load(wbs.getPkValue(), "pmts_wbs").get("parent_id"));
        assertEquals(1, relations(first.getPkValue()));
    }
}
