// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data object: an entity, an entry of it, or the row of a query. Entity and entry types carry their
 * table, primary-key column and (for entries) the column that points to the parent row.
 */
public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private String table;
    private String parentColumn;
    private DynamicProperty primaryKey;
    private DynamicObjectType fullType;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public DynamicProperty getProperty(String name) {
        return byName.get(name.toLowerCase());
    }

    public void addProperty(DynamicProperty p) {
        if (byName.putIfAbsent(p.getName().toLowerCase(), p) == null) {
            properties.add(p);
        }
    }

    public void setPrimaryKey(DynamicProperty pk) {
        addProperty(pk);
        this.primaryKey = getProperty(pk.getName());
    }

    /** The table of an entity or entry type; null for the row of a query. */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /** For an entry: the column that holds the id of the parent row. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** A type with the same name and table that holds only the given properties (and the primary key). */
    public <T extends DynamicObjectType> T copyEmpty(T copy) {
        ((DynamicObjectType) copy).fullType = getFullType();
        copy.setTable(table);
        copy.setParentColumn(parentColumn);
        if (primaryKey != null) {
            copy.setPrimaryKey(primaryKey);
        }
        return copy;
    }

    /** For a type limited to some properties: the type it was taken from; else this type. */
    public DynamicObjectType getFullType() {
        return fullType == null ? this : fullType;
    }

    @Override
    public String toString() {
        return name;
    }
}
