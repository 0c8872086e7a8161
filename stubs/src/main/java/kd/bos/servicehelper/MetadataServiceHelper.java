// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
