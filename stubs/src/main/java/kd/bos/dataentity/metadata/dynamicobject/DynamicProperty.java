// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** A property read from a metadata file: its kind, column and, for references, the entity it points to. */
public class DynamicProperty implements ISimpleProperty {
    public enum Kind { TEXT, INT, LONG, DECIMAL, BOOL, DATE, COMBO, LOCALE, BASEDATA, MULBASEDATA, ENTRY }

    private final String name;
    private final String alias;
    private final Kind kind;
    private final String refEntity;
    private final LocaleString displayName;
    protected Map<String, String> items;
    protected DynamicObjectType itemType;

    public DynamicProperty(String name, String alias, Kind kind, String refEntity, String displayName) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public Kind getKind() {
        return kind;
    }

    /** The entity a basedata property points to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or multi-basedata property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public void setItems(Map<String, String> items) {
        this.items = items;
    }

    public boolean isCollection() {
        return kind == Kind.ENTRY || kind == Kind.MULBASEDATA;
    }

    @Override
    public String toString() {
        return name;
    }
}
