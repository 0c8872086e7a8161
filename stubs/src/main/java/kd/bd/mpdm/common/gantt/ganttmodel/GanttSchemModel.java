// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.ganttmodel;

/** The display scheme of a Gantt page. */
public class GanttSchemModel {
    private final Boolean showPercentValue = Boolean.FALSE;

    public Boolean getShowPercentValue() {
        return showPercentValue;
    }
}
