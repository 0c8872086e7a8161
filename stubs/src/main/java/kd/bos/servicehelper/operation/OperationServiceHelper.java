// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * The platform's standard operations on stored data: save, delete, submit (A to B), audit (B to C), unsubmit (B to
 * A), unaudit (C to B), enable and disable. Any other operation key changes nothing. A wrong starting status is a
 * validation error of the result.
 */
public class OperationServiceHelper {
    /**
     * The option argument is ignored, and no validators or operation plugins run: save writes the
     * objects first and then reports every one as a success, whereas the platform's save operation
     * validates the data before it writes.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs,
        OperateOption option) {
        if ("save".equals(operationKey)) {
            Store.save(objs);
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objs) {
            pks.add(obj.getPkValue());
        }
        return "save".equals(operationKey) ? run("", entityNumber, pks) : run(operationKey, entityNumber, pks);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
        OperateOption option) {
        return run(operationKey, entityNumber, Arrays.asList(pks));
    }

    private static OperationResult run(String op, String entity, List<Object> pks) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult(op + "Validator");
        if ("delete".equals(op)) {
            Store.delete(entity, pks);
            result.getSuccessPkIds().addAll(pks);
            return result;
        }
        String[] change = statusChange(op);
        boolean audit = "audit".equals(op);
        for (Object pk : pks) {
            if (change == null) {
                result.getSuccessPkIds().add(pk);
                continue;
            }
            String field = change[0];
            DynamicObject[] found = Store.load(Store.subset(entity, field + (audit ? auditFields(entity) : "")),
                Arrays.asList(pk));
            if (found.length == 0) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(pk, String.format("数据%s不存在。", pk)));
                continue;
            }
            DynamicObject obj = found[0];
            if (!change[1].isEmpty() && !change[1].equals(obj.getString(field))) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(pk,
                    String.format("数据%s的状态为%s，不能执行该操作。", pk, obj.getString(field))));
                continue;
            }
            obj.set(field, change[2]);
            if (audit && !auditFields(entity).isEmpty()) {
                obj.set("auditor", RequestContext.get().getCurrUserId());
                obj.set("auditdate", new Date());
            }
            Store.save(new DynamicObject[] {obj});
            result.getSuccessPkIds().add(pk);
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
            result.setSuccess(false);
            result.setMessage(errors.getAllErrorInfo().get(0).getMessage());
        }
        return result;
    }

    /** The field an operation changes, the value it must start from ("" for any) and the value it sets. */
    private static String[] statusChange(String op) {
        switch (op) {
            case "submit":
                return new String[] {"status", "A", "B"};
            case "audit":
                return new String[] {"status", "B", "C"};
            case "unsubmit":
                return new String[] {"status", "B", "A"};
            case "unaudit":
                return new String[] {"status", "C", "B"};
            case "enable":
                return new String[] {"enable", "", "1"};
            case "disable":
                return new String[] {"enable", "", "0"};
            default:
                return null;
        }
    }

    private static String auditFields(String entity) {
        return Meta.type(entity).getProperty("auditor") != null && Meta.type(entity).getProperty("auditdate") != null
            ? ",auditor,auditdate" : "";
    }
}
