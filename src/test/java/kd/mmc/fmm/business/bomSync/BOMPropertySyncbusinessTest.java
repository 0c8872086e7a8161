/*
 * Seeds a manufacturing info record, a field-sync configuration for bd_materialmftinfo and three
 * BOMs of the same material, runs syncBom for that info record, then reloads each BOM. Config rows
 * with issync "1" are copied (id to the header material, issuemode to entryissuemode). The row
 * with issync "0" leaves entryisbackflush untouched. BOMs of an excluded type or of another org
 * keep their values.
 */
package kd.mmc.fmm.business.bomSync;

import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Configured fields of the material manufacturing info are written into BOM headers and rows. */
class BOMPropertySyncbusinessTest {

    /**
     * Reloading from storage reads what syncBom saved, not the in-memory objects. The result lists
     * the header material and three fields of the first row, in that order.
     */
    private static List<Object> synced(DynamicObject bom) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "pdm_mftbom");
        DynamicObject row = stored.getDynamicObjectCollection("entry").get(0);
        return Arrays.asList(stored.get("material_id"), row.getString("entryissuemode"),
            row.getBoolean("entryisjumplevel"), row.getString("entryisbackflush"));
    }

    @Test
    void configuredMftInfoFieldsAreCopiedIntoBomsOfItsOrgAndMaterialExceptExcludedTypes() {
        DynamicObject org = save("bos_org", "number", "ORG-SYNC"), otherOrg = save("bos_org", "number", "ORG-SYNC2");
        DynamicObject excluded = save("pdm_bomtype", "number", "SYNC-EX");
        DynamicObject mat = save("bd_material", "number", "SYNC-M");
        // isbackflush "B" differs from the BOMs' "A", so an unchanged "A" afterwards shows the
        // field was not synced.
        DynamicObject info = save("bd_materialmftinfo", "masterid", mat, "createorg", org, "status", "C",
            "enable", "1", "materialattr", "10020", "issuemode", "11020", "isbackflush", "B");
        save("fmm_bomsyncfieldconfig", "businesstype", "bd_materialmftinfo",
            "excludebomtype", new Object[][] {{"fbasedataid", excluded}}, "entryentity", new Object[][] {
                {"field", "id", "bomfield", "material", "issync", "1"},
                {"field", "issuemode", "bomfield", "entryissuemode", "issync", "1"},
                {"field", "isbackflush", "bomfield", "entryisbackflush", "issync", "0"}});
        // All three BOMs share this one row definition, so any difference afterwards comes from
        // the sync alone.
        Object[][] rows = {{"entrymaterialid", mat, "entryisbackflush", "A"}};
        DynamicObject bom = save("pdm_mftbom", "createorg", org, "materialid", mat, "entry", rows);
        DynamicObject excludedBom = save("pdm_mftbom", "createorg", org, "materialid", mat, "type", excluded,
            "entry", rows);
        DynamicObject otherOrgBom = save("pdm_mftbom", "createorg", otherOrg, "materialid", mat, "entry", rows);

        new BOMPropertySyncbusiness().syncBom("bd_materialmftinfo", Set.of((Long) info.getPkValue()));

        // entryisjumplevel is expected true even though no config row targets it.
        assertEquals(Arrays.asList(info.getPkValue(), "11020", true, "A"), synced(bom));
        // Unsynced BOMs keep their defaults: material 0, empty issue mode, false jump level and
        // their own "A".
        List<Object> untouched = Arrays.asList(0L, "", false, "A");
        assertEquals(untouched, synced(excludedBom));
        assertEquals(untouched, synced(otherOrgBom));
    }
}
