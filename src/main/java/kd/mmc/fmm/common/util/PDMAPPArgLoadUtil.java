package kd.mmc.fmm.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * PDM 应用参数（按组织）
 */
public class PDMAPPArgLoadUtil {

    /**
     * PDM 应用
     */
    public static final String APP_ID = "pdm";

    /**
     * 是否同步成本BOM（PDM应用参数）
     *
     * @param orgId 组织id
     * @return true 同步，false 不同步
     */
    public static boolean isSyncCostBom(Long orgId) {
        return getBooleanParam(orgId, "issynccostbom");
    }

    /**
     * 是否同步成本工艺路线（PDM应用参数）
     *
     * @param orgId 组织id
     * @return true 同步，false 不同步
     */
    public static boolean isSyncCostRount(Long orgId) {
        return getBooleanParam(orgId, "issynccostroute");
    }

    /**
     * 组织的PDM应用参数，未设置时为 false
     */
    private static boolean getBooleanParam(Long orgId, String key) {
        // Only a stored Boolean.TRUE counts. A missing value, null or any other type, even the
        // string "true", gives false.
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(APP_ID, orgId, key));
    }
}
