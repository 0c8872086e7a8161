// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A multi-basedata field: rows of a relation table, each with the referenced object in `fbasedataid`. */
public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, String relTable, String refEntity, String displayName) {
        super(name, relTable, Kind.MULBASEDATA, refEntity, displayName);
    }
}
