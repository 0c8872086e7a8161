// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.ganttmodel;

/** The log line of a Gantt command: the object changed and its contents before and after. */
public class GanttLogModel {
    private String billNo;
    private String beforeContent;
    private String afterContent;
    private String name;

    public void setBusinessObj(String businessObj) {
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBeforeContent() {
        return beforeContent;
    }

    public void setBeforeContent(String beforeContent) {
        this.beforeContent = beforeContent;
    }

    public String getAfterContent() {
        return afterContent;
    }

    public void setAfterContent(String afterContent) {
        this.afterContent = afterContent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
