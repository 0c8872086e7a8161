// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored in this stub, which copies every property, unlike the
        // platform, which then copies only stored properties.
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        return obj.copy(clearPrimaryKeyValue);
    }
}
