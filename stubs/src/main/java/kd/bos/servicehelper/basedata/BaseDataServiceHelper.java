// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.servicehelper.basedata;

import java.util.Collections;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Base data that an organisation may use: here, the data it created. */
public class BaseDataServiceHelper {
    /** The control strategy when the organisation has no own setting: shared by all ("5"). */
    private static final String DEFAULT_CTRL_STRATEGY = "5";

    /** Data created by the organisations whose data the org may use (cached per entity and org: itself). */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        Object orgIds = BaseDataCtrlCacheMrg.get(type, entityName + orgId);
        if (orgIds == null) {
            orgIds = Collections.singletonList(orgId);
            BaseDataCtrlCacheMrg.put(type, entityName + orgId, orgIds);
        }
        return new QFilter("createorg", "in", orgIds);
    }

    public static String getBdCtrlStrgy(String entityName, String orgId) {
        return DEFAULT_CTRL_STRATEGY;
    }

    /** Assigns new base data to its organisations; all of them use what they created, so nothing is to do. */
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }
}
