// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.ganttmodel;

/** One bar of a Gantt row (JSON between page and server): the object, its dates and how it may be moved. */
public class GanttTaskModel {
    private String objId;
    private String metaKey;
    private String taskId;
    private String taskSubEntryId;
    private boolean subcross;
    private boolean rightLine;
    private boolean leftLine;
    private Long startDate;
    private Long endDate;
    private String starttimeToField;
    private String endtimeToField;
    private String crossObj;
    private String crossType;
    private boolean adjustable = true;
    private boolean showPercent;
    private boolean leftDrag = true;
    private boolean draggable = true;
    private long planDateTimeStamp;
    private String innerDesc;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskSubEntryId() {
        return taskSubEntryId;
    }

    public void setTaskSubEntryId(String taskSubEntryId) {
        this.taskSubEntryId = taskSubEntryId;
    }

    public boolean isSubcross() {
        return subcross;
    }

    public void setSubcross(boolean subcross) {
        this.subcross = subcross;
    }

    public boolean isRightLine() {
        return rightLine;
    }

    public void setRightLine(boolean rightLine) {
        this.rightLine = rightLine;
    }

    public boolean isLeftLine() {
        return leftLine;
    }

    public void setLeftLine(boolean leftLine) {
        this.leftLine = leftLine;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getStarttimeToField() {
        return starttimeToField;
    }

    public void setStarttimeToField(String starttimeToField) {
        this.starttimeToField = starttimeToField;
    }

    public String getEndtimeToField() {
        return endtimeToField;
    }

    public void setEndtimeToField(String endtimeToField) {
        this.endtimeToField = endtimeToField;
    }

    public String getCrossObj() {
        return crossObj;
    }

    public void setCrossObj(String crossObj) {
        this.crossObj = crossObj;
    }

    public String getCrossType() {
        return crossType;
    }

    public void setCrossType(String crossType) {
        this.crossType = crossType;
    }

    public boolean isAdjustable() {
        return adjustable;
    }

    public void setAdjustable(boolean adjustable) {
        this.adjustable = adjustable;
    }

    public boolean isShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public boolean isLeftDrag() {
        return leftDrag;
    }

    public void setLeftDrag(boolean leftDrag) {
        this.leftDrag = leftDrag;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public long getPlanDateTimeStamp() {
        return planDateTimeStamp;
    }

    public void setPlanDateTimeStamp(long planDateTimeStamp) {
        this.planDateTimeStamp = planDateTimeStamp;
    }

    public String getInnerDesc() {
        return innerDesc;
    }

    public void setInnerDesc(String innerDesc) {
        this.innerDesc = innerDesc;
    }
}
