// Stand-in for the kd.bd.mpdm module, written from this project's callers.
package kd.bd.mpdm.common.route;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProcessRouteVersionUtils {
    /** Whether the org's PDM parameter "isopenrouteversion" (routes have versions) is on. */
    public static boolean isRouteVsersion(Long orgId) {
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache("pdm", orgId,
            "isopenrouteversion"));
    }

    public static DynamicObject getDefaultVersionRule(String type) {
        throw new UnsupportedOperationException("written with the route jobs");
    }

    public static DynamicObject createAndGetRouteVersion(DynamicObject route, boolean save, Set<Long> usedIds) {
        throw new UnsupportedOperationException("written with the route jobs");
    }

    public static void syncOldVersion(DynamicObject route) {
        throw new UnsupportedOperationException("written with the route jobs");
    }

    public static void updateProcessVersionSeq() {
        throw new UnsupportedOperationException("written with the route jobs");
    }
}
