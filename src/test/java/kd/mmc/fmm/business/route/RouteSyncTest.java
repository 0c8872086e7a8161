/*
 * Tests route synchronisation after audit. RouteSyncCostUtils.syncCost on two routes of one org
 * sends nothing to cost while the org's issynccostroute parameter is unset. It sends both ids to
 * the quality service and logs one row for the route carrying a change order number. Once the
 * parameter is set, RouteAfterAuditSyncDataBusiness.syncData sends one route to cost and calls
 * quality once more. Stubbed services keep each call's arguments in a Receiver, so the test
 * compares counts before and after.
 */
package kd.mmc.fmm.business.route;

import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Receiver;

/** Audited routes pushed to the cost and quality clouds, each push logged. */
class RouteSyncTest {

    /**
     * Argument arrays the stubbed dispatch service has recorded so far, in call order.
     */
    private static List<Object[]> received(String cloud, String app, String service) {
        return ((Receiver) DispatchServiceHelper.getService(cloud, app, service)).getReceived();
    }

    /**
     * Sync log rows for a bill number, each written as "moduler/status/number" and separated by
     * spaces, e.g. "pdm_eco_qc/0/ECO-RS".
     */
    private static String logs(String billNo) {
        StringBuilder sb = new StringBuilder();
        QueryServiceHelper.query("pdm_costbomsynclog", "moduler,status,number",
            new QFilter("billno", "=", billNo).toArray()).forEach(r -> sb.append(r.getString("moduler")).append('/')
            .append(r.getString("status")).append('/').append(r.getString("number")).append(' '));
        return sb.toString().trim();
    }

    @Test
    void auditedRoutesGoToCostWhenSwitchedOnAndToQualityWithAChangeOrder() {
        DynamicObject org = save("bos_org", "number", "RS-ORG");
        DynamicObject r1 = save("pdm_route", "number", "RS-1", "createorg", org);
        // r2 is built by hand so it can carry a process entry with change order number ECO-RS
        // before it is saved.
        DynamicObject r2 = BusinessDataServiceHelper.newDynamicObject("pdm_route");
        r2.set("number", "RS-2");
        r2.set("createorg", org);
        r2.getDynamicObjectCollection("processentry").addNew().set("entryecnno", "ECO-RS");
        SaveServiceHelper.save(new DynamicObject[] {r2});
        // Loading with processentry.entryecnno puts the change order numbers on the routes handed
        // to the sync.
        DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", "id,number,createorg,processentry.entryecnno",
            new QFilter("createorg", "=", org.getPkValue()).toArray());
        // Counts taken before syncing, so later assertions measure only the new calls.
        int cost = received("macc", "cad", "syncCostRouterService").size();
        int quality = received("qmc", "qcbd", "ManufactureRouteSyncService").size();

        RouteSyncCostUtils.syncCost(routes);
        // No cost call yet, because the org's parameter has not been set.
        assertEquals(cost, received("macc", "cad", "syncCostRouterService").size());
        // Both sides are parsed as JSON, so key order and spacing don't matter; the new quality
        // call's first argument lists both route ids.
        assertEquals(JSON.parse("{\"routerIds\":[" + r1.getPkValue() + "," + r2.getPkValue() + "]}"),
            JSON.parse((String) received("qmc", "qcbd", "ManufactureRouteSyncService").get(quality)[0]));
        // A single log row with billno "RS-1 RS-2", the route numbers joined by a space, for the
        // change order module.
        assertEquals("pdm_eco_qc/0/ECO-RS", logs("RS-1 RS-2"));

        SystemParamServiceHelper.saveAppParameter("pdm", (Long) org.getPkValue(), "issynccostroute", true);
        // Syncs only r1, with an empty third argument.
        new RouteAfterAuditSyncDataBusiness().syncData((Long) org.getPkValue(), List.of((Long) r1.getPkValue()), "");
        List<Object[]> costCalls = received("macc", "cad", "syncCostRouterService");
        // The latest cost call names the entity and lists r1 alone.
        assertEquals(JSON.parse("{\"entity\":\"pdm_route\",\"routerIds\":[" + r1.getPkValue() + "]}"),
            JSON.parse((String) costCalls.get(costCalls.size() - 1)[0]));
        assertEquals("pdm_route/0/", logs("RS-1"));
        // The audit sync also makes exactly one more quality call.
        assertEquals(quality + 1, received("qmc", "qcbd", "ManufactureRouteSyncService").size());
    }
}
