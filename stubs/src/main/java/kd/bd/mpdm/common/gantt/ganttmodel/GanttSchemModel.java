// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.ganttmodel;

/** The display scheme of a Gantt page. */
public class GanttSchemModel {
    private Boolean showPercentValue = Boolean.FALSE;

    public Boolean getShowPercentValue() {
        return showPercentValue;
    }

    public void setShowPercentValue(Boolean showPercentValue) {
        this.showPercentValue = showPercentValue;
    }
}
