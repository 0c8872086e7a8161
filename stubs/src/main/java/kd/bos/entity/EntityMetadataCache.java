// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
