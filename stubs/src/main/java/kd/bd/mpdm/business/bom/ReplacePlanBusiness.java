// Stand-in for the kd.bd.mpdm module, written from this project's callers.
package kd.bd.mpdm.business.bom;

import java.util.Set;

public class ReplacePlanBusiness {
    public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryIds) {
        throw new UnsupportedOperationException("written with the BOM data jobs");
    }
}
