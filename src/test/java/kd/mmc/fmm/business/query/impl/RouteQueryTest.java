package kd.mmc.fmm.business.query.impl;

import static kd.SeedData.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.query.IProMaterdtbQuery;
import kd.mmc.fmm.business.query.IProcessRouteQuery;

/** The route and material-distribution queries, through their interfaces. */
class RouteQueryTest {

    /**
     * Builds and saves a manufacturing-info record for the material. The control entry is added
     * only when a group is given, so a null group yields a record with no control group to match
     * on.
     */
    private static DynamicObject mftInfo(DynamicObject material, DynamicObject group) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bd_materialmftinfo");
        info.set("masterid", material);
        if (group != null) {
            info.getDynamicObjectCollection("mftcontrolentry").addNew().set("materialcontrol", group);
        }
        SaveServiceHelper.save(new DynamicObject[] {info});
        return info;
    }

    /**
     * Saves a route that is audited, enabled and marked as the main process. The trailing
     * arguments are field/value pairs set after these defaults, so they can override them (status
     * "A" below). An odd count throws on the missing value.
     */
    private static DynamicObject route(DynamicObject org, String type, Object... more) {
        DynamicObject route = save("pdm_route", "createorg", org, "processtype", type, "status", "C", "enable", "1",
            "ismainprocess", "1");
        for (int i = 0; i < more.length; i += 2) {
            route.set((String) more[i], more[i + 1]);
        }
        // Saved a second time so that the overriding pairs are stored too.
        SaveServiceHelper.save(new DynamicObject[] {route});
        return route;
    }

    @Test
    void mainRouteIsFoundByMaterialThenControlGroupThenForAll() {
        DynamicObject org = save("bos_org", "number", "RQ-ORG");
        DynamicObject otherOrg = save("bos_org", "number", "RQ-ORG2");
        DynamicObject group = save("bd_materialcontrolgroup", "number", "RQ-G");
        DynamicObject mat = save("bd_material", "number", "RQ-M1");
        DynamicObject draftVersion = save("bd_bomversion_new", "status", "A", "enable", "1");
        DynamicObject draftMat = save("bd_material", "number", "RQ-M2");
        // This route's version is still in status A. The main-route lookup returns it anyway, but
        // the map query skips it until the version is audited.
        DynamicObject byMaterial = route(org, "A", "material", mat, "routeversion", draftVersion);
        // A draft route for draftMat, so the lookup for draftMat must fall through to the control
        // group.
        route(org, "A", "material", draftMat, "status", "A");
        // Same group in another org. It must never be chosen for org.
        route(otherOrg, "B", "materialgroup", group);
        DynamicObject byGroup = route(org, "B", "materialgroup", group);
        DynamicObject forAll = route(org, "C");
        IProcessRouteQuery query = new ProcessRouteQueryImpl();

        // A route for the material itself wins over the group and the for-all route.
        assertEquals(byMaterial.getPkValue(), query.getRouteFromCache(mftInfo(mat, group), org).getPkValue());
        assertEquals(byGroup.getPkValue(),
            query.getRouteFromCache(mftInfo(draftMat, group), org).getPkValue());
        assertEquals(forAll.getPkValue(),
            query.getRouteFromCache(mftInfo(save("bd_material", "number", "RQ-M3"), null), org).getPkValue());
        // An org with no routes yields null, not a route from another org.
        assertNull(query.getRouteFromCache(mftInfo(mat, group), save("bos_org", "number", "RQ-ORG3")));

        // With the route version still a draft, the map holds only the group route, not the
        // material route or the for-all one.
        assertEquals(Set.of(byGroup.getPkValue()),
            query.queryRouteMapFromCache(mftInfo(mat, group), org, "id,number").keySet());
        // Auditing the version makes the material route count in the map.
        draftVersion.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {draftVersion});
        assertEquals(Set.of(byMaterial.getPkValue()),
            query.queryRouteMapFromCache(mftInfo(mat, group), org, "id,number").keySet());
    }

    @Test
    void auditedDistributionOfBomAndRouteIsReadWithItsEntries() {
        DynamicObject bom = save("pdm_mftbom", "number", "RQ-BOM");
        DynamicObject route = save("pdm_route", "number", "RQ-R");
        DynamicObject draftRoute = save("pdm_route", "number", "RQ-R2");
        DynamicObject dtb = BusinessDataServiceHelper.newDynamicObject("pdm_promaterdtb");
        dtb.set("bom", bom);
        dtb.set("processroute", route);
        dtb.set("status", "C");
        dtb.set("enable", "1");
        dtb.getDynamicObjectCollection("dtbmaterentry").addNew().set("dtballocatoperationno", "0010");
        dtb.getDynamicObjectCollection("notallocatentry").addNew().set("nallocatbomentryid", 7L);
        dtb.getDynamicObjectCollection("workprocedure").addNew().set("operationno", "0020");
        SaveServiceHelper.save(new DynamicObject[] {dtb});
        save("pdm_promaterdtb", "bom", bom, "processroute", draftRoute, "status", "A", "enable", "1");
        IProMaterdtbQuery query = new ProMaterdtbQueryImpl();

        DynamicObject found = query.getRoutMaterialDtbFromCache((Long) bom.getPkValue(), (Long) route.getPkValue());
        assertEquals(dtb.getPkValue(), found.getPkValue());
        assertEquals("0010", found.getDynamicObjectCollection("dtbmaterentry").get(0).getString("dtballocatoperationno"));
        assertEquals(7L, found.getDynamicObjectCollection("notallocatentry").get(0).getLong("nallocatbomentryid"));
        assertEquals("0020", found.getDynamicObjectCollection("workprocedure").get(0).getString("operationno"));
        assertNull(query.getRoutMaterialDtbFromCache((Long) bom.getPkValue(), (Long) draftRoute.getPkValue()));
    }
}
