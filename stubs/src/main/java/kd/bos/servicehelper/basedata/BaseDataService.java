// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.servicehelper.basedata;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;

public class BaseDataService {
    public void clearBaseDataFilterCache(String entityNumber, Long orgId) {
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), entityNumber + orgId);
    }
}
