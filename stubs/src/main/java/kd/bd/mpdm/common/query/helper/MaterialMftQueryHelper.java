// Stand-in for the kd.bd.mpdm module, written from this project's callers.
package kd.bd.mpdm.common.query.helper;

import kd.bd.mpdm.common.query.IMaterialMftQuery;
import kd.bos.dataentity.entity.DynamicObject;

public class MaterialMftQueryHelper {
    public static DynamicObject getDataCacheByID(Long pk) {
        return IMaterialMftQuery.getImpl().getDataCacheByID(pk);
    }
}
