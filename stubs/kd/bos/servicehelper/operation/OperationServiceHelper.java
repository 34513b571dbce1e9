// Stand-in for the ERP platform's operation service: "submit" takes a bill at status "A" to "B",
// "audit" takes one at "B" to "C", and each saves it to the MemoryStore; a bill at any other status
// fails with one error message that names it, and is not saved.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorInfo;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MemoryStore;

public class OperationServiceHelper {

    /**
     * Only submit and audit are known here and option is ignored, whereas the platform runs any
     * operation the entity defines.
     */
    private static final Map<String, String[]> STATUS_CHANGES = Map.of("submit", new String[]{"A", "B"}, "audit", new String[]{"B", "C"});

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        String[] statusChange = STATUS_CHANGES.get(operationKey);
        if (statusChange == null) {
            throw new KDBizException("unknown operation: " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            String status = bill.getString("billstatus");
            if (statusChange[0].equals(status)) {
                bill.set("billstatus", statusChange[1]);
                MemoryStore.save(bill);
            } else {
                ValidateResult error = new ValidateResult();
                error.getAllErrorInfo().add(new ErrorInfo(String.format("%s: %s needs bill status %s, the bill is at %s.",
                        bill.getString("billno"), operationKey, statusChange[0], status)));
                result.getValidateResult().getValidateErrors().add(error);
            }
        }
        return result;
    }
}
