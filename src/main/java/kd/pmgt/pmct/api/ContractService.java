package kd.pmgt.pmct.api;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The tests show updateContractField adding "reimbursedamt" to totalapplyoftaxamount and "paidamt"
 * to totalrealoftaxamount, and refusing an empty map with KDBizException.
 */
public interface ContractService {

    /** Adds the amounts ("reimbursedamt", "paidamt") to the outgoing contract's totals. */
    void updateContractField(long contractPk, Map<String, BigDecimal> fieldToAmtMap);

    /** Adds the amounts to the contract pay item's fields and to its contract's totals. */
    void updateContractPayItemField(long payItemId, Map<String, BigDecimal> fieldToAmtMap);

    /** Records an invoice result of the tax system as an output invoice; gives back errorcode and errormsg. */
    JSONObject updateContractInvoiceInfo(JSONObject jsonObject);
}
