// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity (bill or basedata), read from its metadata file. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
