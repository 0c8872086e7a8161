// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
