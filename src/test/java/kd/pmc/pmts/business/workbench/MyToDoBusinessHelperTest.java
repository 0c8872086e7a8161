/*
 * Seeds clues, opportunities, WBS rows and tasks, some of which should match and some of which
 * should not, then switches the request context to the seeded user. For each to-do key, it runs
 * the query on the entity name the helper gives, with the filters the helper builds, and compares
 * the ids found with the rows that key should match.
 */
package kd.pmc.pmts.business.workbench;

import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The workbench to-do items of the current user. */
class MyToDoBusinessHelperTest {

    /**
     * Adds no user condition of its own, so the helper's filters alone must narrow the rows to the
     * current user.
     */
    private static Set<Object> items(String key) {
        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query(MyToDoBusinessHelper.getQueryName(key), "id",
            MyToDoBusinessHelper.getQFilterList(key).toArray(new QFilter[0])).forEach(r -> ids.add(r.get("id")));
        return ids;
    }

    @Test
    void eachItemFindsTheCurrentUsersData() {
        DynamicObject user = save("bos_user", "number", "TODO-U");
        DynamicObject other = save("bos_user", "number", "TODO-O");
        DynamicObject manager = save("pmps_cluemanager", "managernumber", user);
        // A manufacturing person linked to the user. WBS rows and task rows point at this person,
        // not at the user directly.
        DynamicObject person = save("mpdm_manuperson", "number", "TODO-U", "user", user);
        // A Gantt version. WBS and task rows that carry it are expected to be left out.
        DynamicObject version = save("mpdm_gantt_version_task", "name", "TODO-V");
        // Clue status 2 with bill status B is expected under pending allocation, and status 4 with
        // bill status C under pending confirmation. The status 2 row in bill status A matches
        // neither.
        Object allocate = save("pmps_clueget", "cluemanager", manager, "cluestatus", "2", "billstatus", "B")
            .getPkValue();
        Object confirm = save("pmps_clueget", "cluemanager", manager, "cluestatus", "4", "billstatus", "C")
            .getPkValue();
        save("pmps_clueget", "cluemanager", manager, "cluestatus", "2", "billstatus", "A");
        // Self status 1 splits by bill status: C goes to proceed and B to review. The status 8 row
        // and the other user's row are expected nowhere.
        Object proceed = save("pmps_bismanage", "businessmid", user, "selfstatus", "1", "billstatus", "C").getPkValue();
        Object review = save("pmps_bismanage", "businessmid", user, "selfstatus", "1", "billstatus", "B").getPkValue();
        save("pmps_bismanage", "businessmid", user, "selfstatus", "8", "billstatus", "C");
        save("pmps_bismanage", "businessmid", other, "selfstatus", "1", "billstatus", "C");
        Object wbs = save("pmts_wbs", "responsperson", person).getPkValue();
        save("pmts_wbs", "responsperson", person, "version", version);
        // Audited tasks with execute status 2 are expected in progress and those with status 4
        // completed. The draft with status 5 and the versioned copy are left out, and no task is
        // expected as not started.
        Object started = save("pmts_mytask", "responsperson", person, "status", "C", "executestatus", "2").getPkValue();
        Object done = save("pmts_mytask", "responsperson", person, "status", "C", "executestatus", "4").getPkValue();
        save("pmts_mytask", "responsperson", person, "status", "A", "executestatus", "5");
        save("pmts_mytask", "responsperson", person, "status", "C", "executestatus", "2", "version", version);
        // The current user id lives in the shared request context, so it is saved here and set
        // back in finally, even when an assertion fails.
        long previous = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        try {
            Map<String, Set<Object>> expected = Map.of("clue_pending_allocation", Set.of(allocate),
                "clue_pending_confirmation", Set.of(confirm), "opportunity_pending_proce", Set.of(proceed),
                "opportunity_pending_revie", Set.of(review), "my_wbs", Set.of(wbs), "task_not_started", Set.of(),
                "task_in_progress", Set.of(started), "task_completed", Set.of(done));
            expected.forEach((key, ids) -> assertEquals(ids, items(key), key));
            // An unknown key is expected to give no filters and an empty entity name rather than
            // throw.
            assertEquals(List.of(), MyToDoBusinessHelper.getQFilterList("unknown"));
            assertEquals("", MyToDoBusinessHelper.getQueryName("unknown"));
        } finally {
            RequestContext.get().setCurrUserId(previous);
        }
    }
}
