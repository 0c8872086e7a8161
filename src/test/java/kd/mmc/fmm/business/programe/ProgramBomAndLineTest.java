/*
 * Three tests of ProgramBusiness look-ups against saved master data. BOM loading takes org,
 * product, version and expand-config ids plus a batch quantity, and returns components and
 * substitutes as JSON; getMaterial and getQtyEntry then index those rows. The production-line test
 * reads process rows from a saved line operation by org and line, and derives the next process
 * number and the row holding the highest number. The last test fills or resets a component row's
 * manufacturing defaults when its material changes.
 */
package kd.mmc.fmm.business.programe;

import static kd.mmc.fmm.business.programe.ProgramData.num;
import static kd.mmc.fmm.business.programe.ProgramData.row;
import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** BOM components, production-line processes and material defaults from stored data. */
class ProgramBomAndLineTest {
    private final ProgramBusiness business = new ProgramBusiness();

    @Test
    void bomComponentsStepQuantitiesAndSubstitutesAreLoaded() {
        DynamicObject org = save("bos_org", "number", "PRG3-ORG");
        // The product and the first component have status C while the second component is status
        // A, so the two can be told apart in getMaterial.
        DynamicObject product = save("bd_material", "number", "PRG3-P", "status", "C", "enable", "1");
        DynamicObject part = save("bd_material", "number", "PRG3-C1", "status", "C", "enable", "1");
        DynamicObject draft = save("bd_material", "number", "PRG3-C2", "status", "A", "enable", "1");
        DynamicObject sub = save("bd_material", "number", "PRG3-S", "status", "C", "enable", "1");
        DynamicObject subMft = save("bd_materialmftinfo", "masterid", sub, "materialattr", "10020",
            "supplyorgunitid", org);
        DynamicObject type = save("pdm_bomtype", "number", "PRG3-T");
        // The expand config lists the BOM type, which getBomTypeByConfigExpand later returns as a
        // one-element set.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");
        row(config, "entryentity", "bomtype", type);
        DynamicObject version = save("bd_bomversion_new", "number", "PRG3-V");
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        ProgramData.set(bom, "createorg", org, "materialid", product, "type", type, "version", version, "status", "C",
            "enable", "1");
        DynamicObject partRow = row(bom, "entry", "entrymaterialid", part, "entryqtynumerator", 2,
            "entryqtydenominator", 1);
        row(partRow, "qtyentry", "qtyentrybatchstartqty", 0, "qtyentrybatchendqty", 10, "qtyentryqtynumerator", 3,
            "qtyentryisstepfix", true);
        row(bom, "entry", "entrymaterialid", draft, "entryqtynumerator", 1, "entryqtydenominator", 1);
        // Valid from one day earlier (86,400,000 ms is one day) through 2999, so this substitute
        // row is in force today.
        row(bom, "copentry", "copentrytype", "10720", "copentrymaterial", subMft, "copentrymaterialid", sub,
            "copentryqty", 4, "copentryvaliddate", new Date(System.currentTimeMillis() - 86_400_000L),
            "copentryinvaliddate", "2999-12-31");
        // A second substitute row with no type, whose manufacturing info lacks a supply org, so
        // its entrysupplyorg comes back null.
        row(bom, "copentry", "copentrymaterial", save("bd_materialmftinfo", "masterid", sub), "copentrymaterialid",
            sub, "copentryqty", 1, "copentryvaliddate", "2000-01-01", "copentryinvaliddate", "2999-12-31");
        SaveServiceHelper.save(new DynamicObject[] {config, bom});
        long orgId = (Long) org.getPkValue();
        long matId = (Long) product.getPkValue();
        long verId = (Long) version.getPkValue();
        long cfgId = (Long) config.getPkValue();

        // With batch quantity 5, both component rows come back and the part's numerator of 2 per
        // unit is returned as 10.
        JSONArray rows = business.loadBom(orgId, matId, verId, cfgId, 0L, new BigDecimal(5));
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals(partRow.getPkValue(), first.getLong("entry_Id"));
        assertEquals(part.getPkValue(), first.getLong("entrymaterialId"));
        num(10, first.get("entryqtynumerator"));
        // A version id with no BOM gives an empty array.
        assertEquals(0, business.loadBom(orgId, matId, verId + 1, cfgId, 0L, null).size());

        // Only the part is keyed; the status A component is left out.
        assertEquals(Collections.singleton(part.getPkValue()), business.getMaterial(rows).keySet());
        // Step rows are grouped under the BOM entry's pk, and only the part's row has any.
        Map<Long, Set<JSONObject>> steps = business.getQtyEntry(rows);
        assertEquals(Collections.singleton(partRow.getPkValue()), steps.keySet());
        JSONObject step = steps.get(partRow.getPkValue()).iterator().next();
        num(3, step.get("qtyentryqtynumerator"));
        num(10, step.get("qtyentrybatchendqty"));
        assertTrue(step.getBoolean("qtyentryisstepfix"));

        assertEquals(Collections.singleton(type.getPkValue()), business.getBomTypeByConfigExpand(cfgId));
        // The typed substitute row has quantity 4 over 1, commonused 20 for batch 5, prodtype A,
        // the jump-level flag, and the supply org from its manufacturing info.
        JSONArray subs = business.loadCopEntry(orgId, matId, verId, cfgId, 0L, new BigDecimal(5));
        assertEquals(2, subs.size());
        assertNull(subs.getJSONObject(1).get("entrysupplyorg"));
        JSONObject s = subs.getJSONObject(0);
        assertEquals(sub.getPkValue(), s.getLong("entrymaterialId"));
        num(4, s.get("entryqtynumerator"));
        num(1, s.get("entryqtydenominator"));
        num(20, s.get("commonused"));
        assertEquals("A", s.get("prodtype"));
        assertEquals(true, s.get("entryisjumplevel"));
        assertEquals(org.getPkValue(), s.getLong("entrysupplyorg"));
        // An org without the BOM gives no substitutes.
        assertEquals(0, business.loadCopEntry(orgId + 1, matId, verId, cfgId, 0L, BigDecimal.ONE).size());
    }

    @Test
    void productionLineProposesProcessesAndNextNumber() {
        DynamicObject org = save("bos_org", "number", "PRG4-ORG");
        DynamicObject line = save("fmm_productline", "number", "PRG4-L");
        DynamicObject cut = save("mpdm_process", "number", "PRG4-CUT", "name", "Cut");
        DynamicObject weld = save("mpdm_process", "number", "PRG4-WELD", "name", "Weld");
        DynamicObject phase = save("pmpd_projectphase", "number", "PRG4-PH");
        DynamicObject opera = BusinessDataServiceHelper.newDynamicObject("fmm_productline_opera");
        ProgramData.set(opera, "createorg", org, "product_line", line, "status", "C", "enable", "1");
        // Process 10 carries a phase; process 20 is a milestone whose parent sequence is 10.
        row(opera, "proseq_entryentity", "step_sequence_seq", "10", "step_sequence_num", cut, "step", phase);
        row(opera, "proseq_entryentity", "step_sequence_seq", "20", "step_sequence_num", weld, "milestone", true,
            "parent_sequence_new", "10");
        SaveServiceHelper.save(new DynamicObject[] {opera});

        // Given org, line and process, the matching sequence row comes back with the process id
        // and milestone flag. Passing the line's pk instead of the object returns cut's row
        // carrying the operation's id, and a null process gives null.
        DynamicObject proposed = business.getProRouteProcess(org, line, weld);
        assertEquals(weld.getPkValue(), proposed.getLong("proNoId"));
        assertTrue(proposed.getBoolean("milestone"));
        assertEquals(opera.getPkValue(), business.getProRouteProcess(org, line.getPkValue(), cut).getLong("id"));
        assertNull(business.getProRouteProcess(org, line, null));

        // The list overload returns every sequence row with its number, description and parent
        // number, in no order the test relies on. An org with no operation gets nothing.
        DynamicObjectCollection processes = business.getProRouteProcess((Long) line.getPkValue(), org);
        assertEquals(2, processes.size());
        DynamicObject second = processes.get(0).getString("procNo").equals("20") ? processes.get(0) : processes.get(1);
        assertEquals("Weld", second.getString("proDesc"));
        assertEquals("10", second.getString("parentProNo"));
        assertEquals(0, business.getProRouteProcess((Long) line.getPkValue(), save("bos_org")).size());

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fmm_programassign");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // On an empty entry the next number is 10 and the max index is 0. Numbers compare
        // numerically: "100" beats "25", so the max sits at index 1 and the next number is 100 +
        // 10 = 110.
        assertEquals(10, business.getNextProNo(rows));
        assertEquals(0, business.getMaxIndex(rows));
        row(bill, "entryentity", "processno", "25");
        row(bill, "entryentity", "processno", "100");
        assertEquals(110, business.getNextProNo(rows));
        assertEquals(1, business.getMaxIndex(rows));
    }

    @Test
    void materialChangeFillsManufacturingDefaultsOnTheComponentRow() {
        DynamicObject org = save("bos_org", "number", "PRG5-ORG");
        DynamicObject jump = save("bd_material", "number", "PRG5-J");
        DynamicObject plain = save("bd_material", "number", "PRG5-N");
        DynamicObject store = save("bd_warehouse", "number", "PRG5-W");
        // Manufacturing info exists only for the jump material, with attribute 10020 as on the
        // substitute that came back jump-level.
        save("bd_materialmftinfo", "masterid", jump, "createorg", org, "status", "C", "enable", "1",
            "materialattr", "10020", "issuemode", "11010", "isbackflush", "B", "supplyorgunitid", org,
            "isstockallot", true, "warehouse", store);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fmm_programassign");
        bill.set("createorg", org);
        row(bill, "groupentity");
        // Row 1 starts with an issue mode and a warehouse so that their reset is visible.
        row(bill, "groupentity", "entryissuemode", "11010", "entrywarehouse", store);
        FormDataModel model = new FormDataModel(bill);
        FormView view = new FormView(model);

        // A material with manufacturing info in the bill's org copies attribute, issue mode,
        // backflush, supply org, warehouse and stock-allot flag onto row 0. It also marks the row
        // jump-level and disables that cell.
        business.setMatInfo(view, model, jump, 0);
        DynamicObject filled = bill.getDynamicObjectCollection("groupentity").get(0);
        assertTrue(filled.getBoolean("entryisjumplevel"));
        assertEquals(Boolean.FALSE, view.getEnable("entryisjumplevel", 0));
        assertEquals("10020", filled.getString("entrymaterialattr"));
        assertEquals("11010", filled.getString("entryissuemode"));
        assertEquals("B", filled.getString("entryisbackflush"));
        assertEquals(org.getPkValue(), filled.get("entrysupplyorg_id"));
        assertEquals(store.getPkValue(), filled.get("entrywarehouse_id"));
        assertTrue(filled.getBoolean("entryisstockalloc"));

        // A material without manufacturing info resets the row: issue mode 11040, backflush A, no
        // warehouse, not jump-level.
        business.setMatInfo(view, model, plain, 1);
        DynamicObject reset = bill.getDynamicObjectCollection("groupentity").get(1);
        assertEquals("11040", reset.getString("entryissuemode"));
        assertEquals("A", reset.getString("entryisbackflush"));
        assertNull(reset.getDynamicObject("entrywarehouse"));
        assertFalse(reset.getBoolean("entryisjumplevel"));
    }
}
