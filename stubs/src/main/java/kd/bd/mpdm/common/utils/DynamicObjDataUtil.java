// Stand-in for the kd.bd.mpdm module, written from this project's callers.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/** Reads a field of an object that may be null or may not have the field. */
public class DynamicObjDataUtil {
    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String field) {
        return obj != null && obj.containsProperty(field) && obj.getBoolean(field);
    }

    public static Object getDynamicObjectData(DynamicObject obj, String field) {
        return obj != null && obj.containsProperty(field) ? obj.get(field) : null;
    }
}
