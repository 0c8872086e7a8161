/*
 * Groups pdm_route objects by their creating org and starts one
 * RouteAfterAuditSyncDataBusiness.syncData call per org, passing the ids and a space-joined number
 * string. Objects of any other entity type are skipped both when grouping and when looking up the
 * change number. If no change number is passed in, the first non-empty entryecnno found in any
 * route's processentry rows is used, and that one number goes to every org group.
 */
package kd.mmc.fmm.business.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;

public class RouteSyncCostUtils {

    public static void syncCost(DynamicObject[] objArray){
        syncCost(objArray,"");
    }

    public static void syncCost(DynamicObject[] objArray,String ecnBillNo){
        // A null or empty array triggers no sync at all.
        if(objArray==null || objArray.length <= 0){
            return;
        }
        // 按组织区分
        Map<Long, List<Long>> orgMap = new HashMap<>(16);
        Map<Long,String> orgNumberMap = new HashMap<>(16);
        DynamicObject routeObj;
        for (int i = 0; i < objArray.length; i++) {
            routeObj = objArray[i];
            // 该接口只适用于pdm_route
            if(!"pdm_route".equals(routeObj.getDynamicObjectType().getName())){
                continue;
            }
            // Every route must have createorg set. The primary key is cast to Long.
            Long orgId = routeObj.getDynamicObject("createorg").getLong("id");
            List<Long> routeIdList = orgMap.get(orgId);
            if(routeIdList==null){
                routeIdList = new ArrayList<>(16);
            }
            routeIdList.add((Long)routeObj.getPkValue());
            String rtNumber = routeObj.getString("number");
            orgMap.put(orgId,routeIdList);
            // Numbers build up per org in array order. Routes R1 and then R2 in org 5 give "R1
            // R2", so the background task does not have to query them again.
            String routeNumbers = orgNumberMap.get(orgId);
            if(routeNumbers==null){
                routeNumbers = rtNumber;
            }else{
                routeNumbers = routeNumbers+" "+rtNumber;
            }
            orgNumberMap.put(orgId,routeNumbers);
        }
        // 获取变更单号
        ecnBillNo = getEcnBillNo(objArray,ecnBillNo);
        // 分组向成本系统执行同步路线
        for (Map.Entry<Long,List<Long>> rts:orgMap.entrySet()){
            Long orgId = rts.getKey();
            List<Long> rtIdList = rts.getValue();
            // Lists are only created when an id is added, so this guard is defensive.
            if(rtIdList==null || rtIdList.isEmpty()){
                continue;
            }
            RouteAfterAuditSyncDataBusiness business =  new RouteAfterAuditSyncDataBusiness();
            business.syncData(orgId,rtIdList,ecnBillNo,orgNumberMap.get(orgId));
        }
    }

    private static String getEcnBillNo(DynamicObject[] objArray, String ecnBillNo) {
        // 未传 从路线分录上获取
        if(StringUtils.isEmpty(ecnBillNo)){
            DynamicObject routeObj;
            for (int i = 0; i < objArray.length; i++) {
                routeObj = objArray[i];
                // 该接口只适用于pdm_route
                if (!"pdm_route".equals(routeObj.getDynamicObjectType().getName())) {
                    continue;
                }
                DynamicObjectCollection coll = routeObj.getDynamicObjectCollection("processentry");
                for (DynamicObject entry : coll){
                    String entryecnno = entry.getString("entryecnno");
                    if(!StringUtils.isEmpty(entryecnno)){
                        // The first match across all routes wins, even when other routes carry
                        // different change numbers.
                        return entryecnno;
                    }
                }
            }
        }
        return ecnBillNo;
    }
}
