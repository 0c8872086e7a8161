// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.util;

import java.util.Arrays;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bos.dataentity.entity.DynamicObject;

public class GanttCommandUtils {
    public static String getBillNo(DynamicObject obj) {
        return obj.getString("number");
    }

    public static String getBillName(DynamicObject obj) {
        return obj.getString("name");
    }

    /** The fields a Gantt group row (project, WBS) is loaded with. */
    public static String getQueryField(String entityNumber) {
        return "id,number,name";
    }

    /**
     * The group (resource) row a row belongs to: from the row with the given id up through its parents, the first
     * row whose entity is not one of the task entities.
     */
    public static String getFirstResourceId(List<GanttRowDataModel> rows, String taskEntityIds, String id) {
        List<String> taskEntities = Arrays.asList(taskEntityIds.split(","));
        String current = id;
        while (current != null) {
            GanttRowDataModel row = null;
            for (GanttRowDataModel r : rows) {
                if (current.equals(r.getObjId())) {
                    row = r;
                    break;
                }
            }
            if (row == null) {
                return current;
            }
            if (!taskEntities.contains(row.getEntityFlag())) {
                return row.getObjId();
            }
            current = row.getParentObjId();
        }
        return null;
    }
}
