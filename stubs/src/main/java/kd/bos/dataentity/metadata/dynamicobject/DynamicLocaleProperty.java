// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name, String alias, String displayName) {
        super(name, alias, Kind.LOCALE, null, displayName);
    }
}
