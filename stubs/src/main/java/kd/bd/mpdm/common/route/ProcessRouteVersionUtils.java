// Stand-in for the kd.bd.mpdm module, written from this project's callers.
package kd.bd.mpdm.common.route;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProcessRouteVersionUtils {
    /** Whether the org's PDM parameter "isopenrouteversion" (routes have versions) is on. */
    public static boolean isRouteVsersion(Long orgId) {
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache("pdm", orgId,
            "isopenrouteversion"));
    }

    /** The audited, enabled default version rule of a type ("B": routes), with its version names. */
    public static DynamicObject getDefaultVersionRule(String type) {
        QFilter filter = new QFilter("multype", "like", "%," + type + ",%");
        filter.and(new QFilter("B".equals(type) ? "isdefaultroute" : "isdefault", "=", true));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingle("bd_bomversionrule_new", filter.toArray());
    }

    /**
     * The route's version under the default route rule: for the first version name of the rule whose version of the
     * route's material (else control group) is not in usedIds, that version, made (and saved) when it does not exist.
     */
    public static DynamicObject createAndGetRouteVersion(DynamicObject route, boolean save, Set<Long> usedIds) {
        DynamicObject rule = getDefaultVersionRule("B");
        if (rule == null) {
            throw new KDBizException("不存在默认的工艺路线版本规则。");
        }
        DynamicObject material = route.getDynamicObject("material");
        DynamicObject group = route.getDynamicObject("materialgroup");
        String prefix = material != null ? material.getString("number") + "-"
            : group != null ? group.getString("number") + "-" : "";
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            String name = entry.getLocaleString("version").getLocaleValue();
            String number = prefix + rule.getString("number") + "-route-" + name;
            QFilter filter = new QFilter("type", "=", "B");
            filter.and(new QFilter("bomversionrule", "=", rule.getPkValue()));
            filter.and(new QFilter("number", "=", number));
            filter.and(new QFilter("material", "=", route.getLong("material_id")));
            filter.and(new QFilter("materialgroup", "=", route.getLong("materialgroup_id")));
            DynamicObject version = BusinessDataServiceHelper.loadSingle("bd_bomversion_new", filter.toArray());
            if (version == null) {
                return newRouteVersion(route, rule, entry, number, name, save);
            }
            if (!usedIds.contains(version.getLong("id"))) {
                return version;
            }
        }
        throw new KDBizException(String.format("工艺路线“%s”在版本规则“%s”中已无可用的版本。", route.getString("number"),
            rule.getString("number")));
    }

    private static DynamicObject newRouteVersion(DynamicObject route, DynamicObject rule, DynamicObject entry,
        String number, String name, boolean save) {
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("bd_bomversion_new");
        long id = ORM.create().genLongId("bd_bomversion_new");
        version.set("id", id);
        version.set("masterid", id);
        version.set("number", number);
        version.set("name", name);
        version.set("type", "B");
        version.set("versionname", entry.getPkValue());
        version.set("bomversionrule", rule);
        version.set("material", route.getLong("material_id"));
        version.set("materialgroup", route.getLong("materialgroup_id"));
        version.set("createorg", route.getLong("createorg_id"));
        version.set("effectdate", new Date());
        version.set("invaliddate", new GregorianCalendar(2999, 11, 31).getTime());
        version.set("ctrlstrategy", "5");
        version.set("enable", "1");
        version.set("status", "C");
        version.set("srcbillid", route.getPkValue());
        if (save) {
            SaveServiceHelper.save(new DynamicObject[] {version});
        }
        return version;
    }

    /** Points the route's old version (mpdm_processversion) at the one ordered as its new version's name; made if none. */
    public static void syncOldVersion(DynamicObject route) {
        DynamicObject version = route.getDynamicObject("routeversion");
        DynamicObject name = version == null ? null : version.getDynamicObject("versionname");
        if (name == null) {
            return;
        }
        int seq = name.getInt("entryseq");
        DynamicObject old = BusinessDataServiceHelper.loadSingle("mpdm_processversion",
            new QFilter("orderseq", "=", seq).toArray());
        if (old == null) {
            old = BusinessDataServiceHelper.newDynamicObject("mpdm_processversion");
            old.set("number", name.getLocaleString("version").getLocaleValue());
            old.set("name", name.getLocaleString("version").getLocaleValue());
            old.set("orderseq", seq);
            old.set("effectivedate", version.getDate("effectdate"));
            old.set("expirationdate", version.getDate("invaliddate"));
            SaveServiceHelper.save(new DynamicObject[] {old});
        }
        route.set("version", old);
    }

    /** Gives the old process versions without an order the next orders, by effective date and number. */
    public static void updateProcessVersionSeq() {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("mpdm_processversion", "orderseq",
            new QFilter("orderseq", ">", 0).toArray())) {
            max = Math.max(max, row.getInt("orderseq"));
        }
        DynamicObject[] versions = BusinessDataServiceHelper.load("mpdm_processversion", "id,orderseq",
            new QFilter("orderseq", "<=", 0).toArray(), "effectivedate,number");
        for (DynamicObject version : versions) {
            version.set("orderseq", ++max);
        }
        SaveServiceHelper.save(versions);
    }
}
