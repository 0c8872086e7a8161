// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class GanttVersionUtils {
    /** The number of a new Gantt version: "V" and the time it was made. */
    public static String getVersionNumber(DynamicObject version) {
        return "V" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }
}
