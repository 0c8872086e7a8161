// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Large objects of a Gantt page (its rows, its data source, its filter values), by page id and name. */
public class GanttBigObjectCache {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    public static Object get(String pageId, String key) {
        return VALUES.get(pageId + "/" + key);
    }

    public static void put(String pageId, String key, Object value) {
        VALUES.put(pageId + "/" + key, value);
    }
}
