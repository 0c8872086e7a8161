// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity.datamodel;

/** A row selected in a list: the id of the data (what the list shows of it is not kept here). */
public class ListSelectedRow {
    private Object primaryKeyValue;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setBillStatus(String billStatus) {
    }

    public void setName(String name) {
    }

    public void setNumber(String number) {
    }

    public void setMainOrgId(long mainOrgId) {
    }

    public void setRowKey(int rowKey) {
    }

    public void setSelected(boolean selected) {
    }

    public void setPkLongType(boolean pkLongType) {
    }

    public void setEntryPkLongType(boolean entryPkLongType) {
    }

    public void setSubEntryPkLongType(boolean subEntryPkLongType) {
    }
}
