// Stand-in for the ERP platform's operation result: successful when no validation failed.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
