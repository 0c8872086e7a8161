/*
 * Drives two event handlers with EntityEvent objects built by event, then reloads stored records
 * to check the results. The material handler leaves BOM rows alone on delete. On audit or save it
 * copies the stored material's configproperties into only those BOM rows whose entrymaterialid is
 * that material, and audit returns the keys it was given. The project handler resets selfstatus to
 * "0" on the business-management orders of a deleted project and leaves other projects' orders as
 * they are.
 */
package kd.mmc.fmm.business.event;

import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Events on materials and projects, handed over as the event centre does. */
class BomEventsTest {

    /**
     * Keys pass through String.valueOf, so Long primary keys arrive as decimal text, the form the
     * handlers receive.
     */
    private static EntityEvent event(String operation, Object... ids) {
        EntityEvent event = new EntityEvent();
        event.setOperation(operation);
        event.setBusinesskeys(Arrays.stream(ids).map(String::valueOf).collect(Collectors.toList()));
        return event;
    }

    /**
     * Reloads the BOM from storage on each call, so the assertions see what a handler persisted
     * rather than the in-memory bom.
     */
    private static String rowConfig(DynamicObject bom, int row) {
        return BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "pdm_mftbom")
            .getDynamicObjectCollection("entry").get(row).getString("configproperties");
    }

    @Test
    void auditedOrSavedMaterialCopiesItsConfigPropertyIntoBomRows() {
        DynamicObject mat = save("bd_material", "number", "M-CFG", "configproperties", "3");
        DynamicObject other = save("bd_material", "number", "M-STD", "configproperties", "1");
        // Both rows start at "1". After audit, row 0 reading "3" shows the copy happened, and row
        // 1 staying "1" shows that only the audited material's rows change.
        DynamicObject bom = save("pdm_mftbom", "entry", new Object[][] {
            {"entrymaterialid", mat, "configproperties", "1"}, {"entrymaterialid", other, "configproperties", "1"}});
        MaterialAuditConfigPropSynBomEvent plugin = new MaterialAuditConfigPropSynBomEvent();

        plugin.handleEvent(event("delete", mat.getPkValue()));
        assertEquals("1", rowConfig(bom, 0));

        assertEquals(Arrays.asList(String.valueOf(mat.getPkValue())), plugin.handleEvent(event("audit",
            mat.getPkValue())));
        assertEquals("3", rowConfig(bom, 0));
        assertEquals("1", rowConfig(bom, 1));

        // The material is saved before the event so that the stored value is already 2 when the
        // handler runs; the event also names other, whose value is still 1.
        mat.set("configproperties", "2");
        SaveServiceHelper.save(new DynamicObject[] {mat});
        plugin.handleEvent(event("save", mat.getPkValue(), other.getPkValue()));
        assertEquals("2", rowConfig(bom, 0));
    }

    @Test
    void deletedProjectsResetTheirBusinessManagementOrders() {
        DynamicObject deleted = save("pmpd_project", "number", "DEL-1");
        DynamicObject kept = save("pmpd_project", "number", "KEEP-1");
        DynamicObject order = save("pmps_bismanage", "busiproj", deleted, "selfstatus", "3");
        DynamicObject otherOrder = save("pmps_bismanage", "busiproj", kept, "selfstatus", "3");

        new ProjectDelSysBusiManagEvent().handleEvent(event("delete", deleted.getPkValue()));

        assertEquals("0", BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pmps_bismanage")
            .getString("selfstatus"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(otherOrder.getPkValue(), "pmps_bismanage")
            .getString("selfstatus"));
    }
}
