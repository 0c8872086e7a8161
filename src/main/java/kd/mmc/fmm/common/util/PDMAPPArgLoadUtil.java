package kd.mmc.fmm.common.util;

/**
 * PDM 应用参数（按组织）
 */
public class PDMAPPArgLoadUtil {

    /**
     * 是否同步成本BOM（PDM应用参数）
     *
     * @param orgId 组织id
     * @return true 同步，false 不同步
     */
    public static boolean isSyncCostBom(Long orgId) {
        // TODO(issue 5/7): read the per-org app parameter
        return false;
    }

    /**
     * 是否同步成本工艺路线（PDM应用参数）
     *
     * @param orgId 组织id
     * @return true 同步，false 不同步
     */
    public static boolean isSyncCostRount(Long orgId) {
        // TODO(issue 5/7): read the per-org app parameter
        return false;
    }
}
