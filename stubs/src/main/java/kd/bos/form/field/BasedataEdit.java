// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
    public BasedataEdit(String key) {
        super(key);
    }
}
