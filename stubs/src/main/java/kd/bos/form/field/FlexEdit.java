// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form.field;

/** The editor of a flex (auxiliary property) field, a kind of reference to base data. */
public class FlexEdit extends BasedataEdit {
    public FlexEdit(String key) {
        super(key);
    }
}
