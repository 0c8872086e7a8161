/*
 * Supports the route old-version initialisation: it looks up org names, checks whether an org
 * already has pdm_route rows, and records runs and completion flags as per-org application
 * parameters of the pdm app. Each write goes through SystemParamServiceHelper.saveAppParameter
 * under its own key for the org, so run records, the end tag, the done flag and business flags are
 * separate parameters.
 */
package kd.mmc.fmm.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 工艺路线旧版本数据升级（初始化）的参数与运行记录
 */
public class RouteOldVsersionInitUtils {

    /**
     * 默认工艺路线版本规则的编码
     */
    private static final String DEF_RULE_NUMBER = "ROUTE_DEF_RULE";

    /**
     * 开启系统参数（工艺路线启用版本）时执行的操作标识
     */
    public static final String OPKEY_OPEN_SYSPARAM = "opensysparam";

    /**
     * 操作是否来自开启系统参数（否则为初始化）
     *
     * @param opKey 操作标识
     */
    public static boolean isFromSysParamOpen(String opKey) {
        // The constant is on the left, so a null opKey gives false rather than an exception.
        return OPKEY_OPEN_SYSPARAM.equals(opKey);
    }

    /**
     * 组织名称
     *
     * @param orgId 组织id
     */
    public static String getOrgName(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", orgId).toArray());
        // With no matching bos_org row the id itself is shown, e.g. org 100 gives "100".
        return org == null ? String.valueOf(orgId) : org.getString("name");
    }

    /**
     * 保存一次运行的记录
     *
     * @param orgId    组织id
     * @param key      记录的标识
     * @param name     记录的名称
     * @param costText 耗时
     * @param shortMsg 信息（前250个字符）
     * @param fullMsg  完整信息
     */
    public static void setParamData(Long orgId, String key, String name, String costText, String shortMsg, String fullMsg) {
        // The four values are stored together as one JSON text under key; shortMsg is stored as
        // given, so cutting it to 250 characters is left to the caller.
        JSONObject data = new JSONObject();
        data.put("name", name);
        data.put("cost", costText);
        data.put("msg", shortMsg);
        data.put("fullmsg", fullMsg);
        SystemParamServiceHelper.saveAppParameter(PDMAPPArgLoadUtil.APP_ID, orgId, key, data.toJSONString());
    }

    /**
     * 标记组织的运行已结束
     *
     * @param orgId 组织id
     */
    public static void addEndTag(Long orgId) {
        SystemParamServiceHelper.saveAppParameter(PDMAPPArgLoadUtil.APP_ID, orgId, "routeversioninit_end", true);
    }

    /**
     * 组织是否有历史工艺路线数据
     *
     * @param orgId  组织id
     * @param filter 另加的过滤条件，可为空
     */
    public static boolean isExistsHisRt(Long orgId, QFilter filter) {
        // The org condition is always applied and the extra filter only narrows it, so rows of
        // other orgs never count.
        QFilter qFilter = new QFilter("createorg", "=", orgId);
        if (filter != null) {
            qFilter.and(filter);
        }
        return QueryServiceHelper.exists("pdm_route", qFilter.toArray());
    }

    /**
     * 设置组织的应用参数
     *
     * @param orgId 组织id
     * @param key   参数标识
     * @param value 参数值
     */
    public static void setBizAppParamData(Long orgId, String key, boolean value) {
        SystemParamServiceHelper.saveAppParameter(PDMAPPArgLoadUtil.APP_ID, orgId, key, value);
    }

    /**
     * 标记组织的初始化已完成
     *
     * @param orgId 组织id
     */
    public static void setEndInit(Long orgId) {
        // This key is separate from the end tag written by addEndTag, so an org can be marked
        // ended without being marked done.
        SystemParamServiceHelper.saveAppParameter(PDMAPPArgLoadUtil.APP_ID, orgId, "routeversioninit_done", true);
    }

    /**
     * 默认工艺路线版本规则的编码
     */
    public static String getDefRuleNumber() {
        return DEF_RULE_NUMBER;
    }

    /**
     * 默认工艺路线版本规则的名称
     */
    public static String getDefRuleName() {
        return ResManager.loadKDString("工艺路线默认版本规则", "RouteOldVsersionInitUtils_0", "mmc-fmm-business", new Object[0]);
    }
}
