// Stand-in for the kd.bos.ext.mmc module, written from this project's callers.
package kd.bos.ext.mmc.business.query.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Base of the manufacturing query services: cached look-ups of one entity. */
public abstract class MmcBizQueryImpl {
    protected DynamicObject loadSingleFromCache(QFilter[] filters, String selectProperties, String entityNumber) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectProperties, filters);
    }
}
