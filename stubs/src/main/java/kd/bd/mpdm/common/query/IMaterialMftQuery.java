// Stand-in for the kd.bd.mpdm module, written from this project's callers.
package kd.bd.mpdm.common.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Look-ups of material manufacturing info (bd_materialmftinfo). */
public interface IMaterialMftQuery {
    static IMaterialMftQuery getImpl() {
        return pk -> BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_materialmftinfo");
    }

    DynamicObject getDataCacheByID(Object pk);
}
