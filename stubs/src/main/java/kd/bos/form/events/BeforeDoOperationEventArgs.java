// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Handed to a plug-in before an operation runs; setting cancel stops the operation. */
public class BeforeDoOperationEventArgs {
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        // The source is not kept in this stub, unlike the platform's event args.
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
