// Stand-in for the ERP platform's validation result of one bill: its error infos.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {

    private final List<ErrorInfo> errorInfos = new ArrayList<>();

    public List<ErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
