// Stand-in for the kd.bd.mpdm module (Gantt framework), written from this project's callers.
package kd.bd.mpdm.common.gantt.ganttmodel;

/** What the Gantt builds its bars with: the page and its display scheme. */
public class GanttBuildContext {
    private String pageId;
    private final GanttSchemModel schemModel = new GanttSchemModel();

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public GanttSchemModel getSchemModel() {
        return schemModel;
    }
}
