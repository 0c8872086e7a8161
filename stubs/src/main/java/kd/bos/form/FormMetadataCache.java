// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form;

import kd.bos.form.operate.FormOperate;

public class FormMetadataCache {
    public static Object getFormOperation(String entityId, String operateKey) {
        return new FormOperate(entityId, operateKey);
    }
}
