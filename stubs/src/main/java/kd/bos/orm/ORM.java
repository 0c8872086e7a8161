// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.stub.Meta;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.type(entityName));
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long genLongId(DynamicObjectType type) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return ID.genLongIds(count);
    }
}
