// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form;

/** Which plug-in (by class) hears that a shown form closed, and under which action id. */
public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
