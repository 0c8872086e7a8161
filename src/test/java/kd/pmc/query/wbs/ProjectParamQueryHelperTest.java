/*
 * Links one project parameter to an audited project type and another to a draft one. It checks
 * that a project's parameter is found through the project's type: by project object, by project
 * id, and in batch keyed by project id. A project whose type has only a draft parameter, a project
 * with no type, and a missing id all give null and stay out of the batch.
 */
package kd.pmc.query.wbs;

import static kd.pmc.pmts.business.helper.PmtsSeed.load;
import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** The parameters of a project's type, by project, by id and in batch. */
class ProjectParamQueryHelperTest {

    /**
     * Saves the project with its type, then loads it again by its key, so the helper receives a
     * loaded project object.
     */
    private static DynamicObject project(String number, DynamicObject type) {
        return load(save("pmpd_project", "number", number, "pjtype", type).getPkValue(), "pmpd_project");
    }

    @Test
    void projectsGetTheParametersOfTheirType() {
        DynamicObject type = save("pmbd_projecttype", "number", "PPT-1");
        DynamicObject draftType = save("pmbd_projecttype", "number", "PPT-2");
        // Only this parameter, audited (C) and enabled, is expected to be found. PP-2 differs by
        // being a draft (A).
        Object param = save("bd_projectparam", "number", "PP-1", "projectkind", type, "status", "C", "enable", "1")
            .getPkValue();
        save("bd_projectparam", "number", "PP-2", "projectkind", draftType, "status", "A", "enable", "1");
        DynamicObject a = project("PP-A", type);
        DynamicObject b = project("PP-B", type);
        DynamicObject c = project("PP-C", draftType);
        DynamicObject none = save("pmpd_project", "number", "PP-D");

        assertEquals("PP-1", ProjectParamQueryHelper.queryByProjectDyn(a, "id,number").getString("number"));
        assertEquals(param, ProjectParamQueryHelper.queryProjParamByProjId((Long) b.getPkValue(), "id").get("id"));
        assertNull(ProjectParamQueryHelper.queryProjParamByProjId((Long) c.getPkValue(), "id"));
        assertNull(ProjectParamQueryHelper.queryProjParamByProjId((Long) none.getPkValue(), "id"));
        assertNull(ProjectParamQueryHelper.queryProjParamByProjId(-1L, "id"));

        // The batch input mixes two matching projects with one whose parameter is a draft, one
        // without a type, and a null entry. It is expected not to throw on any of them.
        Map<Long, DynamicObject> batch = ProjectParamQueryHelper.batchQueryByProjectDyn(
            new DynamicObject[] {a, b, c, none, null}, "id,projectkind");
        assertEquals(Map.of(a.getPkValue(), param, b.getPkValue(), param), Map.of(
            a.getPkValue(), batch.get(a.getPkValue()).get("id"), b.getPkValue(), batch.get(b.getPkValue()).get("id")));
        // A size of 2 shows that the non-matching projects and the null entry add no keys, rather
        // than keys with null values.
        assertEquals(2, batch.size());
    }
}
