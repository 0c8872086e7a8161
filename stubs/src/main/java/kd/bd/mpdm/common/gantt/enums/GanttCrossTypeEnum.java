// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.enums;

/** Which dates a Gantt bar shows. */
public enum GanttCrossTypeEnum {
    PLAN("plan"), ACTUAL("actual"), NEED("need"), PERCENT("percent");

    private final String value;

    GanttCrossTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
