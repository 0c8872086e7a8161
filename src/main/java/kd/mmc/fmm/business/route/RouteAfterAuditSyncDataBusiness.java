/*
 * After a route audit, sends route ids to a cost service and, when there is a change-bill number,
 * to a quality service. Each outcome is written as a row in pdm_costbomsynclog. syncData queues
 * one background task that runs runSyncCost and then runSyncQC. Both resolve a text of route
 * numbers: the caller's value first, then a pdm_route query, then the id list's toString.
 * Exceptions from the remote calls are caught and logged with status "1" instead of being thrown,
 * and a failure to save a log row only reaches the logger.
 */
package kd.mmc.fmm.business.route;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.PDMAPPArgLoadUtil;

public class RouteAfterAuditSyncDataBusiness {
    private static final Log log = LogFactory.getLog(RouteAfterAuditSyncDataBusiness.class);

    /**
     * Passes an empty route-number string, so the numbers are looked up from pdm_route inside the
     * task.
     */
    public void syncData(Long orgId, List<Long> routeIdList,String ecnBillNo){
        syncData(orgId,routeIdList,ecnBillNo,"");
    }

    /**
     * 工艺路线审核后同步数据
     * 1、成本路线同步数据to单据成本云
     * 2、有变更单号时同步数据to质量云
     * @param orgId
     * @param routeIdList
     */
    public void syncData(Long orgId, List<Long> routeIdList,String ecnBillNo,String routeNumbers) {
        // The key is built from the list's toString, so ids [101, 102] give
        // "MMC-RouteAfterAuditSyncDataBusiness-ids-[101, 102]". The same ids in a different order
        // give a different key.
        String tagId = String.format("MMC-RouteAfterAuditSyncDataBusiness-ids-%s",routeIdList);
        ThreadPools.executeOnceIncludeRequestContext(tagId, new Runnable() {
            @Override
            public void run() {
                // The cost sync always runs before the QC sync on the same thread. Each catches
                // its own remote-call exception, so a failing cost service call does not stop the
                // QC call.
                runSyncCost(orgId,routeIdList,ecnBillNo,routeNumbers);
                runSyncQC(orgId,routeIdList,ecnBillNo,routeNumbers);

            }
        });
    }

    /**
     * 成本路线同步数据to单据成本云
     * @param orgId
     * @param routeIdList
     */
    private  void runSyncCost(Long orgId, List<Long> routeIdList,String ecnBillNo,String srcRtNumbers){
        // When the org's parameter turns cost-route sync off, it returns at once and writes no log
        // row.
        if(!PDMAPPArgLoadUtil.isSyncCostRount(orgId)){
            return;
        }
        JSONObject params = new JSONObject();
        params.put("entity", "pdm_route");
        // The payload always names pdm_route as its entity, even when a change number makes the
        // log module pdm_eco.
        params.put("routerIds", routeIdList);

        // A space-joined number list from the caller saves a query. An empty one is looked up by
        // id.
        String routeNumbers = srcRtNumbers;
        if(StringUtils.isEmpty(routeNumbers)){
            routeNumbers = getRouteNumbers(routeIdList);
        }
        // 日志信息
        String entity = "pdm_route";
        // The log module marks whether the sync came from a change bill (pdm_eco) or from a plain
        // route audit (pdm_route).
        if(!StringUtils.isEmpty(ecnBillNo)) {
            entity = "pdm_eco";
        }
        // If no pdm_route row matched the ids, the log falls back to the list text, such as "[101,
        // 102]".
        if(StringUtils.isEmpty(routeNumbers)){
            routeNumbers = routeIdList.toString();
        }
        try {
            DispatchServiceHelper.invokeBizService("macc", "cad", "syncCostRouterService", "syncCostRouter", new Object[]{params.toJSONString()});
            // Status "0" marks success and leaves the reason empty.
            addlog("0", entity, "", routeNumbers,ecnBillNo);
        } catch (Exception ex) {
            // 失败输出日志
            String msg = String.format(ResManager.loadKDString("成本工艺路线同步失败：%s", "RouteAfterAuditSyncDataBusiness_1", "mmc-fmm-business", new Object[0]),ExceptionUtils.getExceptionStackTraceMessage(ex));
            // Status "1" stores the localized message together with the full stack trace as the
            // reason.
            addlog("1", entity,msg,  routeNumbers,ecnBillNo);
        }
    }

    /**
     * 有变更单号时同步数据to质量云
     * @param orgId
     * @param routeIdList
     */
    private void runSyncQC(Long orgId, List<Long> routeIdList,String ecnBillNo,String srcRtNumbers) {
        String entity = "pdm_route_qc";
        // Only a non-empty change number triggers the quality sync. Without one, the method does
        // nothing and writes no log row.
        if(!StringUtils.isEmpty(ecnBillNo)) {
            entity = "pdm_eco_qc";
            JSONObject params = new JSONObject();
            params.put("routerIds", routeIdList);
            String routeNumbers = srcRtNumbers;
            if(StringUtils.isEmpty(routeNumbers)){
                routeNumbers = getRouteNumbers(routeIdList);
            }
            if(StringUtils.isEmpty(routeNumbers)){
                routeNumbers = routeIdList.toString();
            }
            try {
                DispatchServiceHelper.invokeBizService("qmc", "qcbd", "ManufactureRouteSyncService", "alterProcessEntry", new Object[]{params.toJSONString()});
                addlog("0", entity, "", routeNumbers,ecnBillNo);
            } catch (Exception ex) {
                // 失败输出日志
                String msg = String.format(ResManager.loadKDString("质量工艺路线同步失败：%s", "RouteAfterAuditSyncDataBusiness_2", "mmc-fmm-business", new Object[0]),ExceptionUtils.getExceptionStackTraceMessage(ex));
                addlog("1", entity,msg,  routeNumbers,ecnBillNo);
            }
        }
    }

    private String getRouteNumbers(List<Long> routeIds) {
        // Reads only the number column for the given ids. The order of the joined numbers follows
        // the query result.
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_route","number",
                new QFilter[]{new QFilter("id", "in",routeIds)});
        StringBuilder sb = new StringBuilder();
        for (DynamicObject route : coll){
            sb.append(route.getString("number")).append(" ");
        }
        int size = sb.length();
        if(size>0){
            // Drops the trailing space, so rows R1 and R2 give "R1 R2". No matching rows give "".
            return sb.toString().substring(0,size-1);
        }
        return "";
    }

    /**
     * Maps the arguments onto log fields: moduler takes the entity tag, number takes the change
     * number, billno takes the route numbers, and creator is the current user.
     */
    private void addlog(String status, String entity, String msg,String billNos,String ecoBillNo) {
        try {
            ORM orm = ORM.create();
            DynamicObject logObj = orm.newDynamicObject("pdm_costbomsynclog");
            logObj.set("status", status);
            logObj.set("moduler", entity);
            logObj.set("reason", msg);
            logObj.set("number", ecoBillNo);
            logObj.set("billno", billNos);
            logObj.set("creator", getCurrentUserId());
            logObj.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{logObj});
        } catch (Exception e) {
            log.error("成本BOM同步失败：" + e.getMessage());
            log.error(e);
        }
    }

    private Long getCurrentUserId(){
        return UserServiceHelper.getCurrentUserId();
    }
}
