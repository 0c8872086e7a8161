// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, Store.queryPks(entityName, filters, null));
    }

    public static int delete(String entityName, Object[] pks) {
        return Store.delete(entityName, java.util.Arrays.asList(pks));
    }
}
