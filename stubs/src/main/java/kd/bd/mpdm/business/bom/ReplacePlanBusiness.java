// Stand-in for the kd.bd.mpdm module, written from this project's callers.
package kd.bd.mpdm.business.bom;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReplacePlanBusiness {
    /** Whether the plan's main materials are the materials of those BOM component rows. */
    public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryIds) {
        Set<Long> planMaterials = materials("mpdm_replaceplan", "mainmaterentry.material.masterid",
            new QFilter("id", "=", replacePlanId));
        return !planMaterials.isEmpty() && planMaterials.equals(
            materials("pdm_mftbomentry", "entrymaterialid", new QFilter("entryid", "in", bomEntryIds)));
    }

    private static Set<Long> materials(String entity, String path, QFilter filter) {
        return QueryServiceHelper.query(entity, path + " m", filter.toArray()).stream()
            .map(row -> row.getLong("m")).collect(Collectors.toSet());
    }
}
