/*
 * Seeding helpers for pmts tests. They create projects, WBS, tasks dated in days after a fixed T0,
 * task segments, predecessor links and the plan type sync configuration. page builds a ListView of
 * pmts_task and places its Gantt state in GanttBigObjectCache and the page cache for the helpers
 * under test. A static counter keeps numbers distinct: projects and tasks increment it, and WBS
 * numbers append its current value.
 */
package kd.pmc.pmts.business.helper;

import static kd.SeedData.save;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper.PlanTypeEnum;

/** Seeds projects, WBS and tasks, and a Gantt page of pmts_task showing them. */
public final class PmtsSeed {
    /**
     * Milliseconds in one day.
     */
    public static final long DAY = 86_400_000L;
    /**
     * Fixed base in epoch milliseconds; every day() value is an offset from it.
     */
    public static final long T0 = 1_736_150_400_000L;
    /**
     * Incremented by project and task and read by wbs.
     */
    private static int counter;

    public static DynamicObject load(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The stored objects, as a list or Gantt hands its selection over. */
    public static DynamicObjectCollection selection(String entity, DynamicObject... objs) {
        // Each object is loaded fresh by its primary key.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject obj : objs) {
            rows.add(load(obj.getPkValue(), entity));
        }
        return rows;
    }

    public static DynamicObject project() {
        // Pre-increment, so the first project of a run is "PMT-1".
        String number = "PMT-" + ++counter;
        return save("pmpd_project", "number", number, "name", "项目" + number, "planstartdate", new Date(T0));
    }

    public static DynamicObject wbs(DynamicObject project, String name) {
        // The number is the name plus the current counter, e.g. "WBS甲3" when the counter is 3.
        return save("pmts_wbs", "projectnum", project, "name", name, "number", name + counter);
    }

    /** A task from day {@code from} to day {@code to} (days after T0), in the WBS or (null) under the project. */
    public static DynamicObject task(DynamicObject project, DynamicObject wbs, int orderno, double from, double to,
        Object... fieldValues) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("pmts_task");
        task.set("projectnum", project);
        task.set("wbs", wbs);
        task.set("number", "T" + ++counter);
        task.set("name", "任务" + counter);
        task.set("orderno", orderno);
        task.set("planstartdate", day(from));
        task.set("planenddate", day(to));
        // Plan time is the span in days as a double, e.g. 0 to 2 gives 2.0.
        task.set("plantime", to - from);
        // Extra name and value pairs are applied after the defaults, so they can override fields
        // such as status.
        for (int i = 0; i < fieldValues.length; i += 2) {
            task.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task;
    }

    public static Date day(double days) {
        // Multiplies before the cast, so fractional days work: day(0.5) is T0 + 43,200,000.
        return new Date(T0 + (long) (days * DAY));
    }

    public static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDynamicObjectType().getName());
    }

    /** The plan types MASTER and REGION, and the one default sync configuration: MASTER copies to REGION. */
    public static void planTypeConf(String syncobj, String updatestatus) {
        // Plan type records are saved with the fixed ids from PlanTypeEnum.
        save("pmbd_plantype", "id", PlanTypeEnum.MASTER.getId(), "number", "master");
        save("pmbd_plantype", "id", PlanTypeEnum.REGION.getId(), "number", "region");
        // Any existing default configuration is deleted first, so only the one saved here is the
        // default.
        DeleteServiceHelper.delete("fmm_projectplan_conf", new QFilter[] {new QFilter("defconf", "=", true)});
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("fmm_projectplan_conf");
        conf.set("defconf", true);
        conf.set("status", "C");
        conf.set("enable", "1");
        conf.set("syncobj", syncobj);
        DynamicObject row = conf.getDynamicObjectCollection("entryentity").addNew();
        row.set("sourceplantype", PlanTypeEnum.MASTER.getId());
        row.set("targetplantype", PlanTypeEnum.REGION.getId());
        // New, edit and delete are all switched on for the MASTER to REGION row.
        row.set("enew", true);
        row.set("eedit", true);
        row.set("edelete", true);
        row.set("updatestatus", updatestatus);
        SaveServiceHelper.save(new DynamicObject[] {conf});
    }

    /** Splits a stored task into bar segments: from and to days of each. */
    public static DynamicObject segments(DynamicObject task, double... days) {
        // Works on the stored copy, so new rows are appended to the task's current entries.
        DynamicObject obj = load(task);
        // Days are read in pairs, start then end, one row per pair.
        for (int i = 0; i < days.length; i += 2) {
            DynamicObject row = obj.getDynamicObjectCollection("subsectionentry").addNew();
            row.set("subplanstartdate", day(days[i]));
            row.set("subsubplanenddate", day(days[i + 1]));
            row.set("subplantime", days[i + 1] - days[i]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** {@code post} follows {@code pre} by the relation ("1" finish-start .. "4" start-finish), {@code lag} days after. */
    public static void link(DynamicObject pre, DynamicObject post, String relation, double lag) {
        // Both sides are written: a successor row on pre and a predecessor row on post, with the
        // same relation and lag, saved together.
        DynamicObject from = load(pre);
        DynamicObject row = from.getDynamicObjectCollection("postpositiontaskentry").addNew();
        row.set("postpositiontask", post.getPkValue());
        row.set("taskrelationtwo", relation);
        row.set("postdelayed", lag);
        DynamicObject to = load(post);
        row = to.getDynamicObjectCollection("prepositiontaskentry").addNew();
        row.set("prepositiontask", pre.getPkValue());
        row.set("taskrelation", relation);
        row.set("predelayed", lag);
        SaveServiceHelper.save(new DynamicObject[] {from, to});
    }

    /** A Gantt list page of pmts_task whose rows are {object, parent object} pairs, filtered on the project. */
    public static ListView page(DynamicObject project, Map<String, Object> filters, DynamicObject... rowsAndParents) {
        ListView view = new ListView("pmts_task");
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("mpdm_gantt_datasource");
        // One entity selection with one relation, task rows under WBS rows.
        DynamicObject relation = source.getDynamicObjectCollection("entityselect").addNew()
            .getDynamicObjectCollection("entityrelation").addNew();
        relation.set("rentity", save("bos_entityobject", "number", "pmts_task"));
        relation.set("ruplevelentity", save("bos_entityobject", "number", "pmts_wbs"));
        // Copies the filters and adds the project id; in the data source the ".id" suffix is
        // dropped, e.g. "plantype.id" becomes "plantype".
        Map<String, Object> values = new HashMap<>(filters);
        values.put("projectnum.id", project.getString("id"));
        for (String field : values.keySet()) {
            source.getDynamicObjectCollection("entityfilter").addNew().set("entitycondalign", field.replace(".id", ""));
        }
        SaveServiceHelper.save(new DynamicObject[] {source});
        List<GanttRowDataModel> rows = new ArrayList<>();
        // Arguments are read as object and parent pairs; a null parent makes a top-level row, and
        // the entity flag is the object's entity name.
        for (int i = 0; i < rowsAndParents.length; i += 2) {
            GanttRowDataModel row = new GanttRowDataModel();
            row.setObjId(rowsAndParents[i].getString("id"));
            row.setEntityFlag(rowsAndParents[i].getDynamicObjectType().getName());
            row.setParentObjId(rowsAndParents[i + 1] == null ? null : rowsAndParents[i + 1].getString("id"));
            rows.add(row);
        }
        // Row list, data source and filter values are cached under the page id.
        GanttBigObjectCache.put(view.getPageId(), "dataList", rows);
        GanttBigObjectCache.put(view.getPageId(), "datasource", source);
        GanttBigObjectCache.put(view.getPageId(), "filterValue", values);
        // Request id "req" is the prefix that DragPmtsTaskHelperTest.command puts before the
        // target object id.
        view.getPageCache().put("requestId", "req");
        view.getPageCache().put("taskEntityIds", "pmts_task");
        // viewSchemEntity holds the id of the data source's entity selection row.
        view.getPageCache().put("viewSchemEntity", source.getDynamicObjectCollection("entityselect").get(0).getString("id"));
        return view;
    }
}
