// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Application parameters per application and organisation, kept in memory. */
public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(String appId, long orgId, String name) {
        return PARAMS.get(appId + "/" + orgId + "/" + name);
    }

    public static void saveAppParameter(String appId, long orgId, String name, Object value) {
        PARAMS.put(appId + "/" + orgId + "/" + name, value);
    }
}
