// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.dataentity;

/** Options of an operation; the stand-in's standard operations take none, so the values are not kept. */
public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
