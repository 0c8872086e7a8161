// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The caches of base-data control: by cache type, then by key (entity number + org id). */
public class BaseDataCtrlCacheMrg {
    private static final String BASEDATA_FILTER = "basedatafilter";
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static String getType4BaseDataFilter() {
        return BASEDATA_FILTER;
    }

    public static Object get(String type, String key) {
        return CACHES.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).get(key);
    }

    public static void put(String type, String key, Object value) {
        CACHES.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void clearCache(String type, String key) {
        CACHES.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).remove(key);
    }
}
