// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Which plug-in hears the answer to a confirmation, under which callback id. */
public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        // The plug-in is not kept in this stub.
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
