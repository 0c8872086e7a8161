/*
 * Plays the platform's part in one project audit: it saves an organisation and a user, makes them
 * the request context's org and current user, and saves a pmpd_project in audited state whose
 * number and name come from the arguments. The project is saved twice so that masterid can hold
 * the key the first save assigns. An audit EntityEvent carrying that key is then passed straight
 * to the project handler and then to the task-code handler. Last, the bd_project and
 * pmts_task_code rows found under the project's key are printed.
 */
package kd.pmc.example;

import java.util.Collections;
import java.util.Date;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.audit.CreateProjectServiceEvent;
import kd.pmc.event.project.audit.CreateTaskCodeServiceEvent;

/**
 * Does the platform's part for one project audit: seeds an audited pmpd_project (number and name from the
 * arguments) with its organisation and auditor, hands the audit event to the two plugins registered on it, as the
 * event centre would, and prints the standard project and the task-code rule that were stored.
 */
public class ProjectAuditExample {
    public static void main(String[] args) {
        // With no arguments the project is PRJ-001 with the default name; a single argument
        // replaces only the number.
        String number = args.length > 0 ? args[0] : "PRJ-001";
        String name = args.length > 1 ? args[1] : "示例项目";

        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-01");
        org.set("name", "示例组织");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "admin");
        // This save must come before the context is set, because the casts that follow read the
        // keys it assigns.
        SaveServiceHelper.save(new DynamicObject[] {org, user});
        RequestContext.get().setOrgId((Long) org.getPkValue());
        RequestContext.get().setCurrUserId((Long) user.getPkValue());

        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        project.set("number", number);
        project.set("name", name);
        project.set("createorg", org);
        project.set("useorg", org);
        project.set("org", org);
        project.set("status", "C");
        project.set("planstartdate", new Date());
        project.set("jobcodeprefix", "RW");
        project.set("jobcodepreincre", 10);
        project.set("auditor", user);
        project.set("auditdate", new Date());
        // masterid needs the project's own key, which exists only after this first save; the
        // second save stores it.
        SaveServiceHelper.save(new DynamicObject[] {project});
        project.set("masterid", project.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {project});

        EntityEvent event = new EntityEvent();
        event.setEventId(1L);
        event.setEntityNumber("pmpd_project");
        event.setOperation("audit");
        // The business key is the project key as text, the only entry in the list.
        event.setBusinesskeys(Collections.singletonList(String.valueOf(project.getPkValue())));
        new CreateProjectServiceEvent().handleEvent(event);
        new CreateTaskCodeServiceEvent().handleEvent(event);

        DynamicObject bdProject = QueryServiceHelper.queryOne("bd_project", "number,name,status",
            new QFilter("id", "=", project.getPkValue()).toArray());
        System.out.printf("bd_project: number=%s name=%s status=%s%n", bdProject.getString("number"),
            bdProject.getString("name"), bdProject.getString("status"));
        DynamicObject code = QueryServiceHelper.queryOne("pmts_task_code", "number,taskstring,taskstep",
            new QFilter("project", "=", project.getPkValue()).toArray());
        System.out.printf("pmts_task_code: number=%s taskstring=%s taskstep=%s%n", code.getString("number"),
            code.getString("taskstring"), code.getInt("taskstep"));
    }
}
