// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The errors one validator found. */
public class ValidateResult {
    private final String validatorKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
