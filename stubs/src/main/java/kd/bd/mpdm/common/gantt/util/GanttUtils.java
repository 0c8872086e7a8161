// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.util;

import java.util.Map;

public class GanttUtils {
    /** The page's filter values are kept under "filterValue" of the page: a map from filter key to value. */
    public static final String FILTER_VALUE = "filterValue";

    /** The value of a filter of the Gantt page (a single value or a List), or null. */
    @SuppressWarnings("unchecked")
    public static Object getFilterValue(String key, String pageId) {
        Map<String, Object> values = (Map<String, Object>) GanttBigObjectCache.get(pageId, FILTER_VALUE);
        return values == null ? null : values.get(key);
    }
}
