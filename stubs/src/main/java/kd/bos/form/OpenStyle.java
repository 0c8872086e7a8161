// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form;

/** How a form opens; no UI is drawn, so the style is not kept. */
public class OpenStyle {
    public void setShowType(ShowType showType) {
    }

    public void setTargetKey(String targetKey) {
    }
}
