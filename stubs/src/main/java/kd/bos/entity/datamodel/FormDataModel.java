// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * The model of a form: a DynamicObject of the form's entity. A field of an entry is read and written on a row of
 * that entry (the current row when no row is given); a sub-entry's rows are those of its parent entry's current row.
 */
public class FormDataModel implements IDataModel {
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, List<String>> entryPaths = new HashMap<>();
    private final Map<String, String> fieldEntries = new HashMap<>();

    public FormDataModel(String entityNumber) {
        this(new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber)));
    }

    public FormDataModel(DynamicObject data) {
        this.data = data;
        index(data.getDynamicObjectType(), new ArrayList<>());
    }

    private void index(DynamicObjectType type, List<String> path) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getKind() == DynamicProperty.Kind.ENTRY) {
                List<String> entryPath = new ArrayList<>(path);
                entryPath.add(p.getName());
                entryPaths.put(p.getName(), entryPath);
                index(p.getItemType(), entryPath);
            } else if (!path.isEmpty()) {
                fieldEntries.putIfAbsent(p.getName(), path.get(path.size() - 1));
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /** The entry a field belongs to; null for a header field. */
    public String getEntryOf(String name) {
        return data.getDynamicObjectType().getProperty(name) != null ? null : fieldEntries.get(name);
    }

    @Override
    public Object getValue(String name) {
        String entry = getEntryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = getEntryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        return row == null ? null : row.get(name);
    }

    /**
     * Stores the value only; this stub raises no property-changed event for form plug-ins, unlike
     * the platform's model.
     */
    @Override
    public void setValue(String name, Object value) {
        String entry = getEntryOf(name);
        if (entry == null) {
            data.set(name, value);
        } else {
            setValue(name, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = getEntryOf(name);
        if (entry == null) {
            data.set(name, value);
            return;
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        if (row != null) {
            row.set(name, value);
        }
    }

    @Override
    public void setItemValueByID(String name, Object pk) {
        setValue(name, pk);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> path = entryPaths.get(entryKey);
        if (path == null) {
            throw new IllegalArgumentException("实体" + data.getDynamicObjectType().getName() + "中不存在分录" + entryKey);
        }
        DynamicObject owner = data;
        for (int i = 0; i < path.size() - 1; i++) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(path.get(i));
            int current = getEntryCurrentRowIndex(path.get(i));
            if (current < 0 || current >= rows.size()) {
                DynamicObjectType type = rows.getDynamicObjectType();
                for (String entry : path.subList(i + 1, path.size())) {
                    type = type.getProperty(entry).getItemType();
                }
                return new DynamicObjectCollection(type, null);
            }
            owner = rows.get(current);
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
