/*
 * Seeds orgs, materials, manufacturing info, replacement plans, BOMs and configuration records
 * through SeedData.save, then checks what the static helpers of BomReplaceUtils return for them.
 * Each test builds its own records, except the formula-settings test, which first empties the
 * configuration table so that only its three records count. The expectations show several rules. A
 * plan matches a component row by org, audited status "C" and covered materials. Rows are keyed as
 * "<bomId>_<group>". Each failed plan check has its own message. The option-control filter keeps
 * only BOMs that meet all of its conditions.
 */
package kd.mmc.fmm.business.bom;

import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/** Replacement plans and groups of BOM component rows, the formula settings, option control. */
class BomReplaceUtilsTest {

    /**
     * Primary keys of the saved objects are read as Long, and the cast fails if a key has another
     * type.
     */
    private static Long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    /**
     * Saves an enabled plan for org with the given status, one mainmaterentry row per material, so
     * plan(org, "C", i1, i2) has two main-material rows, and returns the new plan id.
     */
    private static Long plan(DynamicObject org, String status, DynamicObject... mainMaterials) {
        return id(save("mpdm_replaceplan", "createorg", org, "status", status, "enable", "1", "mainmaterentry",
            Arrays.stream(mainMaterials).map(m -> new Object[] {"material", m}).toArray(Object[][]::new)));
    }

    @Test
    void componentRowsAreMatchedToTheirReplacementPlansAndGroups() {
        DynamicObject org = save("bos_org", "number", "ORG-REP");
        DynamicObject m1 = save("bd_material", "number", "REP-M1"), m2 = save("bd_material", "number", "REP-M2");
        DynamicObject i1 = save("bd_materialmftinfo", "masterid", m1, "createorg", org);
        DynamicObject i2 = save("bd_materialmftinfo", "masterid", m2, "createorg", org);
        // planA is the only plan that is audited, belongs to org and covers both i1 and i2. The
        // plans saved below differ in one point each: only i1, status "A", or another org.
        Long planA = plan(org, "C", i1, i2);
        plan(org, "C", i1);
        plan(org, "A", i1, i2);
        plan(save("bos_org", "number", "ORG-REP-OTHER"), "C", i1, i2);
        // Rows 0 to 2 sit in group G1 of planA, and row 2 is also flagged as a replacement. Rows 3
        // and 4 are plain ungrouped rows of m1 and m2, and row 5 has entrytype "B".
        DynamicObject bom = save("pdm_mftbom", "number", "BOM-REP", "enable", "1", "entry", new Object[][] {
            {"entrymaterialid", m1, "entryreplacegroup", "G1", "entryreplaceplan", planA},
            {"entrymaterialid", m2, "entryreplacegroup", "G1", "entryreplaceplan", planA},
            {"entrymaterialid", m2, "entryreplacegroup", "G1", "entryreplaceplan", planA, "entryisreplace", true},
            {"entrymaterialid", m1}, {"entrymaterialid", m2}, {"entrymaterialid", m1, "entrytype", "B"}});
        // Row ids are kept in saved order, so r.get(i) is the i-th row above.
        List<Long> r = bom.getDynamicObjectCollection("entry").stream().map(BomReplaceUtilsTest::id)
            .collect(Collectors.toList());
        // Keys join the BOM id and group name with "_", and an ungrouped row keeps the bare "_",
        // e.g. BOM 100 gives "100_G1" and "100_".
        String g1 = bom.getPkValue() + "_G1", noGroup = bom.getPkValue() + "_";

        // With the flag true, the three ungrouped rows (including the type "B" row) map under one
        // key to planA alone, and none of the other three plans appears.
        assertEquals(Map.of(noGroup, Set.of(planA)),
            BomReplaceUtils.getBomReplacePlanMap(id(org), Set.of(r.get(3), r.get(4), r.get(5)), true));
        assertEquals(Map.of(g1, Set.of(planA)), BomReplaceUtils.getBomReplacePlanMap(id(org), Set.of(r.get(2)), false));
        // One map is filled by all three queryBomKeyGroup calls below, so its entries are checked
        // only after the last call.
        Map<String, String> groups = new HashMap<>();
        // For delete, the whole G1 group is returned, including the flagged row 2. For reset, row
        // 2 is left out, leaving rows 0 and 1.
        assertEquals(Map.of(g1, Set.of(r.get(0), r.get(1), r.get(2))),
            BomReplaceUtils.queryBomKeyGroup(Set.of(r.get(2)), "btn_delreplace", groups));
        assertEquals(Map.of(g1, Set.of(r.get(0), r.get(1))),
            BomReplaceUtils.queryBomKeyGroup(Set.of(r.get(2)), "btn_resetreplace", groups));
        // For an ungrouped row, btn_replace returns the no-group key with just that row.
        assertEquals(Map.of(noGroup, Set.of(r.get(3))),
            BomReplaceUtils.queryBomKeyGroup(Set.of(r.get(3)), "btn_replace", groups));
        assertEquals("G1", groups.get(g1));
        // Only the suffix of the value stored for the no-group key is checked.
        assertTrue(groups.get(noGroup).endsWith("_4"));
        // Each cache helper gets a fresh empty map, so its value must come from the stored record.
        assertEquals("BOM-REP", BomReplaceUtils.getBomNumberFromCache(id(bom), new HashMap<>()));
        assertTrue(BomReplaceUtils.getBomIsEnableFromCache(id(bom), new HashMap<>()));
        assertEquals("REP-M2", BomReplaceUtils.getMaterialNumberFromCache(id(m2), new HashMap<>()));
        // A bracketed list of numbers and a JSON array of quoted numbers parse to the same Long
        // set.
        assertEquals(Set.of(1L, 22L), BomReplaceUtils.ParseStringToLongSet("[1, 22]"));
        assertEquals(Set.of(1L, 22L), BomReplaceUtils.ParseStringToLongSet("[\"1\",\"22\"]"));
    }

    /**
     * Starts from plan "RP-3", which passes every check, then overrides it with key/value pairs,
     * e.g. check("enable", "0") changes only enable. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String check(Object... changes) {
        DynamicObject info = save("bd_materialmftinfo");
        // One info record serves as both main and replacement material, with both flags set.
        Map<Object, Object> plan = new LinkedHashMap<>(Map.of("number", "RP-3", "enable", "1", "status", "C",
            "mainmaterentry", new Object[][] {{"material", info, "isreplace", true}},
            "repmaterentry", new Object[][] {{"repmaterial", info, "isrep", true}}));
        for (int i = 0; i < changes.length; i += 2) {
            plan.put(changes[i], changes[i + 1]);
        }
        // The map is flattened back into the key, value argument list of save, and the check
        // result for the new plan id is returned.
        return BomReplaceUtils.checkReplacePlanData(id(save("mpdm_replaceplan",
            plan.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray())));
    }

    @Test
    void aReplacementPlanIsUsableOnlyWhenEnabledAuditedAndMarked() {
        // A fresh id that no plan has reaches the deleted-plan message, which names the id because
        // there is no number to show.
        long missing = ID.genLongId();
        // An empty string means the plan passed every check.
        assertEquals("", check());
        assertEquals("替代方案ID“" + missing + "”已经被删除。", BomReplaceUtils.checkReplacePlanData(missing));
        assertEquals("替代方案“RP-3”不可用，不允许进行替代操作。", check("enable", "0"));
        assertEquals("替代方案“RP-3”不是已审核状态，不允许操作。", check("status", "B"));
        // Empty entry arrays save the plan with no rows in that entry.
        assertEquals("替代方案“RP-3”没有设置主物料分录数据。", check("mainmaterentry", new Object[0][]));
        assertEquals("替代方案“RP-3”没有设置替代物料分录数据。", check("repmaterentry", new Object[0][]));
        // Rows that exist but have the flag cleared give their own message for each entry.
        assertEquals("替代方案“RP-3”的主物料分录中没有设置“替代主料”勾选项。",
            check("mainmaterentry", new Object[][] {{"isreplace", false}}));
        assertEquals("替代方案“RP-3”的替代物料分录中没有设置“替代主料”勾选项。",
            check("repmaterentry", new Object[][] {{"isrep", false}}));
    }

    @Test
    void formulaSettingsComeFromTheNewestEnabledConfiguration() {
        // Emptying the table on the scm route keeps records from other tests out of the "newest"
        // choice, and it makes the empty result checkable.
        DB.execute(DBRoute.of("scm"), "delete from t_mpdm_bomrepconfig", new Object[0]);
        assertTrue(BomReplaceUtils.getRepConfigSet().isEmpty());
        // The three records get modify times of yesterday, now and tomorrow, one day apart.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        save("mpdm_bomrepconfig", "enable", "1", "modifytime", new Date(now - day), "createorg", true, "numrate", true);
        save("mpdm_bomrepconfig", "enable", "1", "modifytime", new Date(now), "entrymaterial", true, "iscalculate", true);
        // The newest record is disabled, so the "now" record should win.
        save("mpdm_bomrepconfig", "enable", "0", "modifytime", new Date(now + day), "createorg", true, "entryver", true);

        // Only the fields set on the "now" record are true. createorg and numrate from the older
        // record are not merged in, so all seven keys are present and the rest are false.
        Map<String, Boolean> expected = Map.of("isNeedOrg", false, "isNeedMat", true, "isNeedVer", false,
            "isNeedAuxp", false, "isNeedNum", false, "isCalculate", true, "isReduction", false);
        assertEquals(expected, BomReplaceUtils.getRepConfigSet());
    }

    @Test
    void optionControlledConfiguredBomsArePicked() {
        // picked is the only asked BOM with optioncontrol "A", a type whose configtype is "A" and
        // a material whose configproperties is "3". Each of the other three differs in one of
        // these.
        DynamicObject cfgType = save("pdm_bomtype", "configtype", "A"), stdType = save("pdm_bomtype", "configtype", "B");
        DynamicObject product = save("bd_material", "configproperties", "3");
        DynamicObject standard = save("bd_material", "configproperties", "1");
        Long picked = id(save("pdm_mftbom", "optioncontrol", "A", "type", cfgType, "materialid", product));
        Set<Long> asked = Set.of(picked, id(save("pdm_mftbom", "optioncontrol", "B", "type", cfgType, "materialid",
            product)), id(save("pdm_mftbom", "optioncontrol", "A", "type", stdType, "materialid", product)),
            id(save("pdm_mftbom", "optioncontrol", "A", "type", cfgType, "materialid", standard)));
        // This BOM meets every condition but is not passed in, so the result is limited to the
        // given ids.
        save("pdm_mftbom", "optioncontrol", "A", "type", cfgType, "materialid", product);

        assertEquals(Set.of(picked), BomReplaceUtils.getOptBomIdSet(asked));
    }
}
