/*
 * Tests RouteOldVersionInitBusiness in two ways. Running exec with "init" for one org turns each
 * route's old process version into a new route version record, numbered from material, rule and
 * sequence. Running it with "opensysparam" for a second org, whose switch is already on, reuses a
 * matching version record and numbers routes that have no old version. A second test fills the
 * base-data filter cache for two orgs and two entities, then clears only org 501's route entry and
 * afterwards its material entry. Helpers save routes and reload records, so the assertions read
 * stored values.
 */
package kd.mmc.fmm.business.route;

import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Old route versions moved to the new version data; the org's base-data cache cleared. */
class RouteOldVersionInitTest {

    /**
     * Midnight on 1 January of the given year in the default time zone; month index 0 is January
     * in GregorianCalendar.
     */
    private static Date date(int year) {
        return new GregorianCalendar(year, 0, 1).getTime();
    }

    /**
     * Saves a pdm_route of process type "A" for the org and material, pointing at the given old
     * version record, which may be null.
     */
    private static DynamicObject route(DynamicObject org, DynamicObject material, DynamicObject oldVersion) {
        return save("pdm_route", "createorg", org, "processtype", "A", "material", material, "version", oldVersion);
    }

    /**
     * Loads a fresh copy by primary key and entity name, so fields the business code wrote after
     * the save become visible.
     */
    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDynamicObjectType().getName());
    }

    /**
     * Number of the new route version the stored route points to, or null when routeversion is
     * unset.
     */
    private static String versionNumber(DynamicObject route) {
        DynamicObject version = reload(route).getDynamicObject("routeversion");
        return version == null ? null : version.getString("number");
    }

    @Test
    void oldRouteVersionsBecomeNewVersionsOnInitialisationAndWhenSwitchedOn() {
        // First org: two routes on V1, one on a version without orderseq, one type "C" route with
        // no material or version, and one on V1b.
        DynamicObject org = save("bos_org", "number", "RV-ORG", "name", "RV");
        Long orgId = (Long) org.getPkValue();
        DynamicObject v1 = save("mpdm_processversion", "name", "V1", "orderseq", 1, "effectivedate", date(2020));
        DynamicObject unordered = save("mpdm_processversion", "name", "V2", "effectivedate", date(2021));
        DynamicObject m1 = save("bd_material", "number", "RV-M1");
        DynamicObject r1 = route(org, m1, v1);
        DynamicObject r2 = route(org, m1, unordered);
        DynamicObject r3 = route(org, m1, v1);
        DynamicObject r4 = save("pdm_route", "createorg", org, "processtype", "C");
        // V1b shares orderseq 1 with V1 but starts in 2019; r1's new version later carries the
        // 2019 effect date, so the orderseq-1 group takes the earlier date.
        route(org, m1, save("mpdm_processversion", "name", "V1b", "orderseq", 1, "effectivedate", date(2019)));

        // The test expects an empty result string from a successful init run; the second argument
        // is empty here and null in the later call.
        assertEquals("", new RouteOldVersionInitBusiness().exec(orgId, "", "init"));
        // The version saved without orderseq gets one assigned, and it must be above 1 because V1
        // already holds 1.
        int seq = reload(unordered).getInt("orderseq");
        // isRouteVsersion, under that name, must also report the org as switched on after init.
        assertTrue(seq > 1 && ProcessRouteVersionUtils.isRouteVsersion(orgId));
        assertEquals("RV-M1-ROUTE_DEF_RULE-route-V1.0", versionNumber(r1));
        // r1 and r3 share V1, so both point to one new version record rather than two.
        assertEquals(reload(r1).getLong("routeversion_id"), reload(r3).getLong("routeversion_id"));
        assertEquals(date(2019), reload(r1).getDynamicObject("routeversion").getDate("effectdate"));
        // For example, if seq came out as 2, r2's version number is
        // "RV-M1-ROUTE_DEF_RULE-route-V2.0".
        assertEquals("RV-M1-ROUTE_DEF_RULE-route-V" + seq + ".0", versionNumber(r2));
        // r4 has no material or old version and gets no new version.
        assertNull(versionNumber(r4));
        // The summary is stored as an app parameter keyed by org id plus "_initdesc". It counts 2
        // new versions (V1.0 and the one for the unordered version) and 4 updated routes: r1, r2,
        // r3 and the V1b route, but not r4.
        assertTrue(String.valueOf(SystemParamServiceHelper.loadAppParameterFromCache("pdm", orgId, orgId + "_initdesc"))
            .contains("生成新版本号数据量：2 条，更新工艺路线数据量：4条"));

        DynamicObject org2 = save("bos_org", "number", "RV-ORG2");
        // The second org has isopenrouteversion set directly, and exec then runs with
        // "opensysparam" instead of "init".
        SystemParamServiceHelper.saveAppParameter("pdm", (Long) org2.getPkValue(), "isopenrouteversion", true);
        DynamicObject m2 = save("bd_material", "number", "RV-M2");
        DynamicObject m3 = save("bd_material", "number", "RV-M3");
        // A version record already exists under ROUTE_DEF_RULE with the number the conversion
        // would produce for m2 at V1, dated 2030 to 2031.
        DynamicObject existing = save("bd_bomversion_new", "number", "RV-M2-ROUTE_DEF_RULE-route-V1.0", "type", "B",
            "material", m2, "effectdate", date(2030), "invaliddate", date(2031), "bomversionrule",
            BusinessDataServiceHelper.loadSingle("bd_bomversionrule_new", new QFilter("number", "=",
                "ROUTE_DEF_RULE").toArray()));
        // s1 uses V1; s2 and s3 have no old version and share m3.
        DynamicObject s1 = route(org2, m2, v1);
        DynamicObject s2 = route(org2, m3, null);
        DynamicObject s3 = route(org2, m3, null);

        assertEquals("", new RouteOldVersionInitBusiness().exec((Long) org2.getPkValue(), null, "opensysparam"));
        // s1 is linked to the existing record instead of a new one. That record's dates are reset:
        // the effect date becomes V1's 2020 date and the invalid date becomes 31 December 2999
        // (month index 11).
        assertEquals(existing.getPkValue(), reload(s1).getLong("routeversion_id"));
        assertEquals(date(2020), reload(existing).getDate("effectdate"));
        assertEquals(new GregorianCalendar(2999, 11, 31).getTime(), reload(existing).getDate("invaliddate"));
        // Routes without an old version are numbered in save order, s2 at V1.0 and s3 at V2.0. s2
        // also gets an old version with orderseq 1 assigned.
        assertEquals("RV-M3-ROUTE_DEF_RULE-route-V1.0", versionNumber(s2));
        assertEquals(1, reload(s2).getDynamicObject("version").getInt("orderseq"));
        assertEquals("RV-M3-ROUTE_DEF_RULE-route-V2.0", versionNumber(s3));
    }

    @Test
    void clearingTheRouteCacheEmptiesTheOrgsBaseDataFilterCache() {
        // Cache type of base-data filter entries; as the assertions read them, keys are the entity
        // name followed by the org id.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        // Fills entries for routes at orgs 501 and 502 and for materials at 501.
        BaseDataServiceHelper.getBaseDataFilter("pdm_route", 501L);
        BaseDataServiceHelper.getBaseDataFilter("pdm_route", 502L);
        BaseDataServiceHelper.getBaseDataFilter("bd_material", 501L);

        // Only the pdm_route entry of org 501 is removed; org 502's entry is left as it was.
        new RouteOldVersionInitBusiness().clearRouteCache(501L);
        assertNull(BaseDataCtrlCacheMrg.get(type, "pdm_route501"));
        assertEquals(List.of(502L), BaseDataCtrlCacheMrg.get(type, "pdm_route502"));
        // refreshBaseDataCache clears the named entity's entry for the org, here the material
        // filter of 501.
        new RouteOldVersionInitBusiness().refreshBaseDataCache("bd_material", 501L);
        assertNull(BaseDataCtrlCacheMrg.get(type, "bd_material501"));
    }
}
