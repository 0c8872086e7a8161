// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.enums;

/** What a Gantt bar stands for. */
public enum GanttCrossObjectEnum {
    TASK("task"), LANDMARKS("landmarks");

    private final String value;

    GanttCrossObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
