// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * A data object: values by property name. A basedata field holds the id of the referenced object, which is loaded
 * from its own entity when it is read; {@code x_id} reads and writes that id. Reading or writing a property that the
 * type does not have throws. The object remembers which properties were set since it was loaded, so that a save
 * writes only those.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();
    private final Set<String> changed = new HashSet<>();
    private boolean fromDatabase;
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            values.put(dp.getName(), initial(dp));
        }
    }

    private Object initial(DynamicProperty p) {
        switch (p.getKind()) {
            case TEXT:
            case COMBO:
            case LOCALE:
                return "";
            case INT:
                return 0;
            case LONG:
            case BASEDATA:
                return 0L;
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOL:
                return Boolean.FALSE;
            case ENTRY:
                return new DynamicObjectCollection(p.getItemType(), this);
            case MULBASEDATA:
                return new MulBasedataDynamicObjectCollection(p.getItemType(), this);
            default:
                return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(int index) {
        return get((DynamicProperty) type.getProperties().get(index));
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (!(head instanceof DynamicObject)) {
                throw new IllegalArgumentException(name + ": " + name.substring(0, dot) + " is not a reference");
            }
            return ((DynamicObject) head).get(name.substring(dot + 1));
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicProperty ref = refOfId(name);
            return values.get(ref.getName());
        }
        return get(p);
    }

    private Object get(DynamicProperty p) {
        if (p.getKind() != Kind.BASEDATA) {
            return values.get(p.getName());
        }
        DynamicObject ref = refs.get(p.getName());
        long id = Values.toLong(values.get(p.getName()));
        if (ref == null && id != 0L) {
            ref = Store.loadReference(p.getRefEntity(), id);
            refs.put(p.getName(), ref);
        }
        return ref;
    }

    /** The basedata property behind a name {@code x_id}; throws when the name is not a property of the type. */
    private DynamicProperty refOfId(String name) {
        DynamicProperty ref = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (ref == null || ref.getKind() != Kind.BASEDATA) {
            throw new IllegalArgumentException("实体类型" + type.getName() + "中不存在名为" + name + "的属性");
        }
        return ref;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            p = refOfId(name);
            value = Values.toLong(value);
        }
        switch (p.getKind()) {
            case BASEDATA:
                refs.remove(p.getName());
                if (value instanceof DynamicObject) {
                    refs.put(p.getName(), (DynamicObject) value);
                }
                values.put(p.getName(), Values.toLong(value));
                break;
            case ENTRY:
            case MULBASEDATA:
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
                if (value != rows) {
                    rows.clear();
                    if (value != null) {
                        rows.addAll((DynamicObjectCollection) value);
                    }
                }
                break;
            default:
                values.put(p.getName(), Values.convert(p.getKind(), value));
        }
        changed.add(p.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        // This stub makes a new one-language LocaleString on each call, so changing it leaves the
        // object unchanged; the platform returns the multilingual value the object itself holds.
        return new LocaleString(getString(name));
    }

    // ---- used by the stand-in's store: values as stored, and the state since the last load or save ----

    /** The stored value: for a basedata field its id. */
    public Object getStoredValue(DynamicProperty p) {
        return values.get(p.getName());
    }

    /** Puts a value read from the database, without marking it as changed. */
    public void loadStoredValue(DynamicProperty p, Object value) {
        values.put(p.getName(), p.isCollection() ? values.get(p.getName()) : Values.convert(p.getKind(), value));
        refs.remove(p.getName());
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public boolean isChanged(String name) {
        return changed.contains(name);
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
    }

    /** Copies the values (references, entries and multi-basedata rows deeply) into a new object. */
    public DynamicObject copy(boolean clearPrimaryKeys) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                DynamicObjectCollection to = (DynamicObjectCollection) copy.values.get(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) values.get(p.getName())) {
                    DynamicObject r = row.copy(clearPrimaryKeys || p instanceof MulBasedataProp);
                    r.setParent(copy);
                    to.add(r);
                }
            } else {
                copy.values.put(p.getName(), values.get(p.getName()));
                if (refs.get(p.getName()) != null) {
                    copy.refs.put(p.getName(), refs.get(p.getName()));
                }
            }
        }
        if (clearPrimaryKeys && type.getPrimaryKey() != null) {
            copy.values.put(type.getPrimaryKey().getName(), 0L);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
