/*
 * Tests the project event-centre plugins by building EntityEvent objects with ids as business keys
 * and calling handleEvent directly. On audit, CreateProjectServiceEvent creates or updates the
 * bd_project that shares the pmpd_project's id, copying number, name, dates and orgs, and marks
 * the source as synced. RsyncProjectStateServiceEvent copies the project state.
 * CreateTaskCodeServiceEvent creates one pmts_task_code for a project with a job code prefix. Each
 * test starts from seedProject, which stores an audited project with its own org and auditor.
 */
package kd.pmc.event.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.audit.CreateProjectServiceEvent;
import kd.pmc.event.project.audit.CreateTaskCodeServiceEvent;

/** The project events, handed over as the event centre does. */
class ProjectEventsTest {

    /**
     * Saves a new org and user, then an audited project (status C, state "2") using them, with the
     * given job code prefix and increment. The project is saved twice because masterid must hold
     * its primary key, which exists only after the first save.
     */
    static DynamicObject seedProject(String number, String prefix, int step) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-" + number);
        org.set("name", "组织" + number);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "U-" + number);
        SaveServiceHelper.save(new DynamicObject[] {org, user});
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        project.set("number", number);
        project.set("name", "项目" + number);
        project.set("createorg", org);
        project.set("useorg", org);
        project.set("org", org);
        // Fixed plan start date, so the date copied to the standard project can be compared
        // exactly.
        project.set("planstartdate", new Date(1_700_000_000_000L));
        project.set("status", "C");
        project.set("prjstate", "2");
        project.set("jobcodeprefix", prefix);
        project.set("jobcodepreincre", step);
        project.set("auditor", user);
        project.set("auditdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {project});
        project.set("masterid", project.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {project});
        return project;
    }

    /**
     * Builds an event as the event centre would: event id 7, entity, operation and the ids as
     * strings. With no ids the business keys are null rather than an empty list. It returns
     * whatever the plugin returns.
     */
    static Object handle(IEventServicePlugin plugin, String entity, String operation, Object... ids) {
        EntityEvent event = new EntityEvent();
        event.setEventId(7L);
        event.setEntityNumber(entity);
        event.setOperation(operation);
        event.setBusinesskeys(ids.length == 0 ? null : java.util.Arrays.stream(ids).map(String::valueOf)
            .collect(java.util.stream.Collectors.toList()));
        return plugin.handleEvent(event);
    }

    private static DynamicObject bdProject(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_project");
    }

    @Test
    void auditedProjectBecomesAnAuditedStandardProject() {
        DynamicObject project = seedProject("P-100", "T", 1);
        // The plugin returns the id of the event it handled, 7.
        assertEquals(7L, handle(new CreateProjectServiceEvent(), "pmpd_project", "audit", project.getPkValue()));

        DynamicObject bd = bdProject(project.getPkValue());
        assertEquals("P-100", bd.getString("number"));
        assertEquals("项目P-100", bd.getString("name"));
        assertEquals("C", bd.getString("status"));
        // The standard project gets control strategy "5", and its use org is the source project's
        // create org.
        assertEquals("5", bd.getString("ctrlstrategy"));
        assertEquals(project.getDynamicObject("createorg").getPkValue(), bd.getDynamicObject("useorg").getPkValue());
        assertEquals(project.getDate("planstartdate"), bd.getDate("planbegindate"));
        // The source is reloaded to see ispsync and sysproject written by the plugin; sysproject
        // points to the record with the project's own id.
        DynamicObject synced = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "pmpd_project");
        assertTrue(synced.getBoolean("ispsync"));
        assertEquals(project.getPkValue(), synced.getDynamicObject("sysproject").getPkValue());
    }

    @Test
    void existingStandardProjectIsUpdatedAndAuditedFromItsStatus() {
        // A bd_project already exists with the same id, number OLD and status A or B; in both
        // cases the audit event replaces the number and sets status C.
        for (String status : new String[] {"A", "B"}) {
            DynamicObject project = seedProject("P-2" + status, "T", 1);
            DynamicObject bd = BusinessDataServiceHelper.newDynamicObject("bd_project");
            bd.set("id", project.getPkValue());
            bd.set("number", "OLD");
            bd.set("status", status);
            SaveServiceHelper.save(new DynamicObject[] {bd});

            handle(new CreateProjectServiceEvent(), "pmpd_project", "audit", project.getPkValue());

            assertEquals("P-2" + status, bdProject(project.getPkValue()).getString("number"));
            assertEquals("C", bdProject(project.getPkValue()).getString("status"));
        }
    }

    @Test
    void eventWithoutBusinessKeysChangesNothing() {
        DynamicObject project = seedProject("P-300", "T", 1);
        // Without business keys no bd_project is created.
        handle(new CreateProjectServiceEvent(), "pmpd_project", "audit");
        assertNull(bdProject(project.getPkValue()));
    }

    @Test
    void projectStateIsCopiedToTheStandardProject() {
        DynamicObject project = seedProject("P-400", "T", 1);
        handle(new CreateProjectServiceEvent(), "pmpd_project", "audit", project.getPkValue());
        // Reloaded so prjstate is changed on the stored record, which already has the plugin's
        // updates.
        project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "pmpd_project");
        project.set("prjstate", "4");
        SaveServiceHelper.save(new DynamicObject[] {project});

        // The state event, sent on save, copies prjstate into the standard project's prostatus.
        handle(new RsyncProjectStateServiceEvent(), "pmpd_project", "save", project.getPkValue());

        assertEquals("4", bdProject(project.getPkValue()).getString("prostatus"));
    }

    @Test
    void auditedProjectGetsOneTaskCodeRuleWhenItHasAPrefix() {
        // One project has prefix "RW" with step 10; the other has an empty prefix.
        DynamicObject project = seedProject("P-500", "RW", 10);
        DynamicObject noPrefix = seedProject("P-501", "", 10);
        CreateTaskCodeServiceEvent plugin = new CreateTaskCodeServiceEvent();
        // The first event covers both projects; the second repeats the first one, and the count
        // check below shows no second rule appears.
        handle(plugin, "pmpd_project", "audit", project.getPkValue(), noPrefix.getPkValue());
        handle(plugin, "pmpd_project", "audit", project.getPkValue());

        QFilter ofProject = new QFilter("project", "=", project.getPkValue());
        DynamicObject code = QueryServiceHelper.queryOne("pmts_task_code",
            "number,name,taskstring,taskstep,initdata,positionnumber,status,creator", ofProject.toArray());
        assertEquals("P-500", code.getString("number"));
        // The rule name is the project name, then "_", then the project number.
        assertEquals("项目P-500_P-500", code.getString("name"));
        assertEquals("RW", code.getString("taskstring"));
        assertEquals(10, code.getInt("taskstep"));
        assertEquals(5, code.getInt("positionnumber"));
        // The rule's creator is the project's auditor, not the current user.
        assertEquals(project.getDynamicObject("auditor").getPkValue(), code.getLong("creator"));
        assertEquals(1, QueryServiceHelper.query("pmts_task_code", "id", ofProject.toArray()).size());
        assertFalse(QueryServiceHelper.exists("pmts_task_code",
            new QFilter("project", "=", noPrefix.getPkValue()).toArray()));
    }
}
