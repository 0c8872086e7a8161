// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

/** Opens the form of one base data object (or a new one). */
public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /**
     * The status is not kept in this stub, unlike the platform, which opens the form in the status
     * set.
     */
    public void setStatus(OperationStatus status) {
    }
}
