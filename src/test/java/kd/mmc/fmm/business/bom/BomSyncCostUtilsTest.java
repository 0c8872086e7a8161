/*
 * Calls BomSyncCostUtils.syncCost, then reads the calls recorded by the cost-cloud service stub
 * and the entries in pdm_costbomsynclog, found by bill number. The org's "issynccostbom" PDM
 * parameter controls the push. While it is off, nothing is sent or logged. Once it is on, the BOM
 * ids are sent as JSON and a log entry is written. A push for a BOM id that does not exist is
 * logged with status "1" and a reason holding that id.
 */
package kd.mmc.fmm.business.bom;

import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Receiver;

/** Audited BOMs go to the cost cloud when the org's PDM parameter says so, and each push is logged. */
class BomSyncCostUtilsTest {
    /**
     * The stub's received list keeps growing across tests, so counts are compared with a size
     * taken beforehand.
     */
    private static final Receiver COST_CLOUD =
        (Receiver) DispatchServiceHelper.getService("macc", "cad", "syncCostBomService");

    /**
     * Returns null when no log has that bill number, which is how an unlogged sync is detected.
     */
    private static DynamicObject log(String billNo) {
        return QueryServiceHelper.queryOne("pdm_costbomsynclog", "status,moduler,reason,number",
            new QFilter("billno", "=", billNo).toArray());
    }

    @Test
    void auditedBomsAreSentToTheCostCloudAndLoggedOnlyWhenSwitchedOn() {
        DynamicObject org = save("bos_org", "number", "ORG-COST1");
        // The first row has an empty ECO number and the second "ECO-COST1". The log is expected to
        // carry "ECO-COST1" with module "pdm_eco".
        DynamicObject bom = save("pdm_mftbom", "number", "BOM-COST1", "createorg", org,
            "entry", new Object[][] {{"entryecnno", ""}, {"entryecnno", "ECO-COST1"}});
        int before = COST_CLOUD.getReceived().size();

        BomSyncCostUtils.syncCost(new DynamicObject[] {bom});
        assertEquals(before, COST_CLOUD.getReceived().size());
        assertNull(log("BOM-COST1"));

        // The parameter is switched on only for this org.
        SystemParamServiceHelper.saveAppParameter("pdm", (Long) org.getPkValue(), "issynccostbom", true);
        BomSyncCostUtils.syncCost(new DynamicObject[] {bom});
        List<Object[]> received = COST_CLOUD.getReceived();
        // The first argument of the latest call is a JSON string holding the entity name and the
        // list of BOM ids.
        JSONObject sent = JSONObject.parseObject((String) received.get(received.size() - 1)[0]);
        assertEquals("pdm_mftbom", sent.getString("entity"));
        assertEquals(Arrays.asList(bom.getPkValue()), sent.getJSONArray("bomIds").toJavaList(Long.class));
        DynamicObject log = log("BOM-COST1");
        // Status "0" here stands against "1" in the refused case below.
        assertEquals(Arrays.asList("0", "pdm_eco", "ECO-COST1"),
            Arrays.asList(log.getString("status"), log.getString("moduler"), log.getString("number")));
    }

    @Test
    void aRefusedSyncIsLoggedAsFailedWithItsReason() {
        DynamicObject org = save("bos_org", "number", "ORG-COST2");
        SystemParamServiceHelper.saveAppParameter("pdm", (Long) org.getPkValue(), "issynccostbom", true);
        long missingBom = ID.genLongId();

        // This overload takes an org id, a BOM id and a string, and its log's bill number is the
        // BOM id in brackets, e.g. "[123]".
        BomSyncCostUtils.syncCost((Long) org.getPkValue(), missingBom, "");

        DynamicObject log = log("[" + missingBom + "]");
        assertEquals("1", log.getString("status"));
        assertEquals("pdm_mftbom", log.getString("moduler"));
        assertTrue(log.getString("reason").startsWith("成本BOM同步失败：") && log.getString("reason").contains(
            String.valueOf(missingBom)));
    }
}
