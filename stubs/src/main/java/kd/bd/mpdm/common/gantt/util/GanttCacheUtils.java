// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.util;

public class GanttCacheUtils {
    public static Object getCacheBigObject(String pageId, String key) {
        return GanttBigObjectCache.get(pageId, key);
    }
}
