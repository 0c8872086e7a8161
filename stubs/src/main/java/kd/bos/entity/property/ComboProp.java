// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name, String alias, String displayName) {
        super(name, alias, Kind.COMBO, null, displayName);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        if (items != null) {
            for (Map.Entry<String, String> e : items.entrySet()) {
                list.add(new ValueMapItem(e.getKey(), new LocaleString(e.getValue())));
            }
        }
        return list;
    }
}
