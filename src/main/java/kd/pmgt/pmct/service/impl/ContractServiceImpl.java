/*
 * Records changes to contract and pay-item amounts, and keeps output invoices in step with an
 * external invoicing payload. For an issue or cancel message, updateContractInvoiceInfo hands the
 * JSON to updateInvoiceInfo, which branches on issue type (blue or red) and on invoice status
 * (cancel or issue). Issuing builds or reuses a pmct_outinvoice record and then runs submit and
 * audit. Cancelling marks the stored invoice as cancelled, for a red invoice re-derives the status
 * of the blue original, and then recomputes the invoice totals of the linked income contract. Each
 * path reports through a JSON object with errorcode and errormsg, where an empty object means
 * success until the final success fill.
 */
package kd.pmgt.pmct.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.OutInvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TextHelper;
import kd.pmgt.pmct.api.ContractService;

/**
 * Apart from the static logger the class holds no state, so each call works only on the records it
 * loads and saves itself.
 */
public class ContractServiceImpl implements ContractService {

    /**
     * Matched against the payload's issuetype to choose the blue (issue) branch in
     * updateInvoiceInfo and cancelOutInvoice.
     */
    public static final String BILLPROPERTY_BLUE = "0";
    /**
     * Matched against issuetype for the red branch; in cancelOutInvoice it also selects error code
     * "4040" and the update of the original blue invoice.
     */
    public static final String BILLPROPERTY_RED = "1";
    /**
     * A payload invoicestatus equal to this value sends both blue and red messages down the cancel
     * path instead of the create path.
     */
    public static final String INVOICESTATUS_6 = "6";
    private static final Log log = LogFactory.getLog(ContractServiceImpl.class);

    /**
     * Amounts are deltas added to the running totals, not new values: with totalapplyoftaxamount
     * at 1000 and an entry reimbursedamt=250, the total becomes 1250, and a negative delta lowers
     * it.
     */
    @Override
    public void updateContractField(long contractPk, Map<String, BigDecimal> fieldToAmtMap) {
        // A null or empty map is rejected before any record is loaded, so nothing is read or
        // saved.
        if (fieldToAmtMap == null || fieldToAmtMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("更新字段集为空，请填写要更新的字段。", "ContractServiceImpl_0", "pmgt-pmct-mservice", new Object[0]));
        }
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractPk, "pmct_outcontract");
        // Only the keys reimbursedamt and paidamt change anything; other keys pass through the
        // loop with no effect on the contract.
        for (Map.Entry<String, BigDecimal> entry : fieldToAmtMap.entrySet()) {
            String fieldName = entry.getKey();
            BigDecimal amount = entry.getValue();
            if (StringUtils.equals(fieldName, "reimbursedamt")) {
                BigDecimal totalApplyOfTaxAmount = (BigDecimal) contract.get("totalapplyoftaxamount");
                contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.add(amount));
            } else if (StringUtils.equals(fieldName, "paidamt")) {
                BigDecimal totalRealOfTaxAmount = (BigDecimal) contract.get("totalrealoftaxamount");
                contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(amount));
            }
        }
        // One save after the loop, so several entries in one map are written together.
        SaveServiceHelper.update(contract);
    }

    /**
     * Every key in the map names a BigDecimal field on the pay item and is added to it as a delta;
     * reimbursedamt and paidamt are also added to the owning contract's totals, as in
     * updateContractField.
     */
    @Override
    public void updateContractPayItemField(long payItemId, Map<String, BigDecimal> fieldToAmtMap) {

        if (fieldToAmtMap == null || fieldToAmtMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("更新字段集为空，请填写要更新的字段。", "ContractServiceImpl_0", "pmgt-pmct-mservice", new Object[0]));
        }
        // The pay item is loaded whole because any field named in the map may be read and written.
        DynamicObject payItemObj = BusinessDataServiceHelper.loadSingle(payItemId, "pmbs_contractpayitem");
        DynamicObject contract = (DynamicObject) payItemObj.get("contract");
        QFilter idFilter = new QFilter("id", "=", contract.getPkValue());
        // The contract is reloaded by id with only the two totals fields, so the later save works
        // on a record holding just the values this method changes.
        contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract", "totalapplyoftaxamount,totalrealoftaxamount", new QFilter[]{idFilter});
        for (Map.Entry<String, BigDecimal> entry : fieldToAmtMap.entrySet()) {
            String fieldName = entry.getKey();
            BigDecimal amount = entry.getValue();
            // The current field value must be non-null, since add is called on it; for example
            // paidamt 300 plus a delta of 50 becomes 350.
            BigDecimal oldAmount = (BigDecimal) payItemObj.get(fieldName);
            payItemObj.set(fieldName, oldAmount.add(amount));
            if (StringUtils.equals(fieldName, "reimbursedamt")) {
                BigDecimal totalApplyOfTaxAmount = (BigDecimal) contract.get("totalapplyoftaxamount");
                contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.add(amount));
            } else if (StringUtils.equals(fieldName, "paidamt")) {
                BigDecimal totalRealOfTaxAmount = (BigDecimal) contract.get("totalrealoftaxamount");
                contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(amount));
            }
        }
        // The pay item is saved before the contract, in two separate updates.
        SaveServiceHelper.update(payItemObj);
        SaveServiceHelper.update(contract);
    }

    /**
     * Logs the raw payload at info level, then delegates to the protected updateInvoiceInfo, which
     * a subclass may override.
     */
    @Override
    public JSONObject updateContractInvoiceInfo(JSONObject jsonObject) {
        log.info("doCustomService params:{}", jsonObject);
        return updateInvoiceInfo(jsonObject);
    }

    /**
     * Recomputes the contract's invoice totals from scratch by summing invoices instead of
     * adjusting them by a delta. A contract with no matching invoice ends with both totals at
     * zero.
     */
    private void calAmount(DynamicObject singleContract) {
        QFilter filter = new QFilter("contract", "=", Long.parseLong(singleContract.getPkValue().toString()));
        // Cancelled invoices are excluded, so an invoice saved as cancelled just before this call
        // no longer counts.
        filter.and(new QFilter("invoicestatus", "!=", OutInvoiceStatusEnum.CANCEL_6.getValue()));
        // Only invoices in checked bill status are summed; submitted or saved ones are left out.
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
        // For example, matching invoices with totalamount 100 and 50 and totaloftaxamount 113 and
        // 56.5 give totals of 150 and 169.5.
        DynamicObject[] outInvoices = BusinessDataServiceHelper.load("pmct_outinvoice", "totaloftaxamount,totalamount", new QFilter[]{filter});
        if (outInvoices != null && outInvoices.length > 0) {
            for (DynamicObject outInvoice : outInvoices) {
                totalAmount = totalAmount.add(outInvoice.getBigDecimal("totalamount"));
                totalOfTaxAmount = totalOfTaxAmount.add(outInvoice.getBigDecimal("totaloftaxamount"));
            }
        }
        // The values are only set on the passed object; the caller must save it, as
        // updateInContract does.
        singleContract.set("totalinvoiceamount", totalAmount);
        singleContract.set("totalinvoiceoftaxamount", totalOfTaxAmount);
    }

    /**
     * Reads the contract number and source system from the first BillInfos element only. Blue or
     * red is decided by issuetype and issue or cancel by invoicestatus. Any other issuetype yields
     * error "2001". Helpers return an empty JSON object on success and a filled one on failure.
     */
    protected JSONObject updateInvoiceInfo(JSONObject jsonObject) {
        JSONObject invoiceData = jsonObject.getJSONObject("invoiceData");
        JSONArray billInfo = jsonObject.getJSONArray("BillInfos");
        String invoiceNo = invoiceData.getString("invoiceno");
        String invoiceCode = invoiceData.getString("invoicecode");
        String oriInvoiceCode = invoiceData.getString("originalinvoicecode");
        String oriInvoiceNo = invoiceData.getString("originalinvoiceno");
        // Entries of BillInfos after the first are not read.
        String billNo = billInfo.getJSONObject(0).getString("contractno");
        String resultStatus = invoiceData.getString("invoicestatus");
        String formType = invoiceData.getString("issuetype");
        // The source type is the third underscore-separated part of systemsource: "X_Y_INCONTRACT"
        // gives "INCONTRACT". A value with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String sourceType = billInfo.getJSONObject(0).getString("systemsource").split("_")[2];
        JSONObject result = new JSONObject();
        if (StringUtils.equals(formType, BILLPROPERTY_RED)) {
            //红字
            if (StringUtils.equals(resultStatus, INVOICESTATUS_6)) {
                //红字作废
                result = cancelOutInvoice(BILLPROPERTY_RED, invoiceNo, invoiceCode, oriInvoiceCode, oriInvoiceNo);
                // Contract totals are recomputed only after a cancel that succeeded. The cancelled
                // invoice has already been saved by then, so calAmount leaves it out. The create
                // branches do not call this.
                if (result.isEmpty()) {
                    updateContractInfo(sourceType, billNo);
                }
            } else {
                // 红字开立
                result = createRedInvoice(jsonObject);
            }
        } else if (StringUtils.equals(formType, BILLPROPERTY_BLUE)) {
            //蓝字
            if (StringUtils.equals(resultStatus, INVOICESTATUS_6)) {
                // 蓝字作废
                result = cancelOutInvoice(BILLPROPERTY_BLUE, invoiceNo, invoiceCode, oriInvoiceCode, oriInvoiceNo);
                if (result.isEmpty()) {
                    updateContractInfo(sourceType, billNo);
                }
            } else {
                // 蓝字开立
                result = createBlueInvoice(jsonObject);
            }
        } else {
            // The unknown issuetype value is placed into the localized message through
            // String.format.
            result.put("errorcode", "2001");
            result.put("errormsg", String.format(ResManager.loadKDString("不支持的开票类型“%s”。", "ContractServiceImpl_5", "pmgt-pmct-mservice", new Object[0]), formType));
        }
        // An empty result is the shared success signal of every branch, and it is turned into code
        // "0000" here.
        if (result.isEmpty()) {
            result.put("errorcode", "0000");
            result.put("errormsg", "success");
        }
        return result;

    }

    /**
     * Header and lines come from createInvoiceInfo, which may return an invoice already stored
     * with the same number and code. The amounts and status set here then overwrite its values
     * before submit.
     */
    private JSONObject createBlueInvoice(JSONObject jsonObject) {
        JSONObject invoiceData = jsonObject.getJSONObject("invoiceData");
        DynamicObject outInvoice = createInvoiceInfo(jsonObject);
        outInvoice.set("invoicestatus", InvoiceStatusEnum.NORMAL_0.getValue());
        // The payload's invoiceamount is the amount before tax and is stored as totalamount. The
        // payload's totalamount is the amount with tax and goes into totaloftaxamount.
        BigDecimal totalAmount = invoiceData.getBigDecimal("invoiceamount");
        outInvoice.set("totalamount", totalAmount);
        BigDecimal totalOfTaxAmount = invoiceData.getBigDecimal("totalamount");
        outInvoice.set("totaloftaxamount", totalOfTaxAmount);
        // Tax is the difference of the two amounts: 113 with tax minus 100 without tax stores 13.
        outInvoice.set("totaltax", NumberHelper.subtract(totalOfTaxAmount, totalAmount));
        // Submit runs with the option from create; audit runs only if submit succeeds, inside
        // doInvoiceAuditOP.
        OperationResult operationResultSubmit = OperationServiceHelper.executeOperate("submit", "pmct_outinvoice", new DynamicObject[]{outInvoice}, create(OperateOption.create()));
        return doInvoiceAuditOP(outInvoice, operationResultSubmit);
    }

    /**
     * Built the same way as a blue invoice. It also links the original blue invoice, found by
     * originalinvoiceno and originalinvoicecode, into the reverseinvoice multi-value field.
     */
    private JSONObject createRedInvoice(JSONObject jsonObject) {
        JSONObject invoiceData = jsonObject.getJSONObject("invoiceData");
        DynamicObject outInvoiceDynamicObj = createInvoiceInfo(jsonObject);
        outInvoiceDynamicObj.set("invoicestatus", InvoiceStatusEnum.NORMAL_0.getValue());
        BigDecimal totalAmount = invoiceData.getBigDecimal("invoiceamount");
        outInvoiceDynamicObj.set("totalamount", totalAmount);
        BigDecimal totalOfTaxAmount = invoiceData.getBigDecimal("totalamount");
        outInvoiceDynamicObj.set("totaloftaxamount", totalOfTaxAmount);
        outInvoiceDynamicObj.set("totaltax", NumberHelper.subtract(totalOfTaxAmount, totalAmount));

        String oriInvoiceNo = invoiceData.getString("originalinvoiceno");
        String oriInvoiceCode = invoiceData.getString("originalinvoicecode");
        // No status filter is passed, so the original is found whatever its invoice status.
        DynamicObject oriInvoiceDynamicObj = loadInvoice(oriInvoiceNo, oriInvoiceCode, null);
        // When no original matches, the red invoice is still submitted, with an empty
        // reverseinvoice collection.
        if (oriInvoiceDynamicObj != null) {
            String reverseInvoiceId = oriInvoiceDynamicObj.getPkValue().toString();
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_outinvoice");
            // The original is reloaded by primary key against the full pmct_outinvoice type so
            // that the reference row holds a complete object.
            DynamicObject invoiceF7 = BusinessDataServiceHelper.loadSingle(reverseInvoiceId, dt);
            DynamicObjectCollection reverseInvoiceCollection = outInvoiceDynamicObj.getDynamicObjectCollection("reverseinvoice");
            // Each row in the multi-value collection keeps the referenced invoice in its
            // fbasedataid property.
            DynamicObject reverseInvoice = new DynamicObject(reverseInvoiceCollection.getDynamicObjectType());
            reverseInvoice.set("fbasedataid", invoiceF7);
            reverseInvoiceCollection.add(reverseInvoice);
        }
        OperationResult operationResultSubmit = OperationServiceHelper.executeOperate("submit", "pmct_outinvoice", new DynamicObject[]{outInvoiceDynamicObj}, create(OperateOption.create()));
        return doInvoiceAuditOP(outInvoiceDynamicObj, operationResultSubmit);
    }

    /**
     * Runs audit after a successful submit and returns an empty object when both succeed. On
     * either failure it returns code "2001" with the messages of all validation errors joined with
     * no separator. A failure without validation errors gives an empty message.
     */
    private JSONObject doInvoiceAuditOP(DynamicObject outInvoice, OperationResult operationResultSubmit) {
        JSONObject result = new JSONObject();
        StringBuilder errors = new StringBuilder();
        if (operationResultSubmit.isSuccess()) {
            // Audit works on the same in-memory object that was just submitted.
            OperationResult operationResultAudit = OperationServiceHelper.executeOperate("audit", "pmct_outinvoice", new DynamicObject[]{outInvoice}, create(OperateOption.create()));
            if (!operationResultAudit.isSuccess()) {
                ValidateResultCollection validateResult = operationResultAudit.getValidateResult();
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for (ValidateResult errorInfo : validateErrors) {
                    errorInfo.getAllErrorInfo().forEach((item) -> {
                        errors.append(item.getMessage());
                    });
                }
                result.put("errorcode", "2001");
                result.put("errormsg", errors.toString());
                return result;
            }
        } else {
            ValidateResultCollection validateResult = operationResultSubmit.getValidateResult();
            List<ValidateResult> validateErrors = validateResult.getValidateErrors();
            for (ValidateResult errorInfo : validateErrors) {
                errorInfo.getAllErrorInfo().forEach((item) -> {
                    errors.append(item.getMessage());
                });
            }
            result.put("errorcode", "2001");
            result.put("errormsg", errors.toString());
        }
        return result;
    }

    /**
     * Finds the matching invoice that is not already cancelled, sets its status to cancelled and
     * saves it. A red cancel also updates the original blue invoice first. A missing invoice gives
     * "4040" for red and "1001" for blue.
     */
    private JSONObject cancelOutInvoice(String formType, String invoiceNo, String invoiceCode, String oriInvoiceCode, String oriInvoiceNo) {
        JSONObject result = new JSONObject();
        // Because invoices already cancelled are filtered out, a second cancel message for the
        // same invoice ends in the not-found error.
        QFilter qFilter = new QFilter("invoicestatus", "<>", OutInvoiceStatusEnum.CANCEL_6.getValue());
        DynamicObject outInvoiceObj = loadInvoice(invoiceNo, invoiceCode, qFilter);
        if (outInvoiceObj == null) {
            String errorCode = formType.equals(BILLPROPERTY_RED) ? "4040" : "1001";
            result.put("errorcode", errorCode);
            result.put("errormsg", String.format(ResManager.loadKDString("需要作废的发票为空，发票编码“%s”。", "ContractServiceImpl_4", "pmgt-pmct-mservice", new Object[0]), invoiceNo));
            return result;
        }
        // The status is set before updateBlueInvoiceInfo runs, because that method reads it to
        // choose between removing and adding the reverse link.
        outInvoiceObj.set("invoicestatus", OutInvoiceStatusEnum.CANCEL_6.getValue());
        if (formType.equals(BILLPROPERTY_RED)) {
            updateBlueInvoiceInfo(oriInvoiceNo, oriInvoiceCode, outInvoiceObj);
        }
        // The red invoice is saved after the blue original, each in its own update.
        SaveServiceHelper.update(outInvoiceObj);
        return result;
    }

    /**
     * Keeps the blue original's reverseinvoice list and status in line with a red invoice. A
     * cancelled red invoice is removed from the list, any other is added. The original is marked
     * fully reversed only when the reversed amounts add up to its own total with tax. If no
     * original is found, nothing changes.
     */
    private void updateBlueInvoiceInfo(String oriInvoiceNo, String oriInvoiceCode, DynamicObject outInvoiceObj) {
        DynamicObject oriInvoiceDynamicObj = loadInvoice(oriInvoiceNo, oriInvoiceCode, null);
        if (oriInvoiceDynamicObj == null) {
            return;
        }
        // Rows are matched by the id of the referenced invoice in fbasedataid.
        DynamicObjectCollection reverseInvoices = oriInvoiceDynamicObj.getDynamicObjectCollection("reverseinvoice");
        String invoiceStatus = outInvoiceObj.getString("invoicestatus");

        if (OutInvoiceStatusEnum.CANCEL_6.getValue().equals(invoiceStatus)) {
            // 从蓝字发票中删除已作废的红字发票
            if (!reverseInvoices.isEmpty()) {
                // Every row that references the red invoice's primary key is removed.
                reverseInvoices.removeIf(reverseInvoice -> reverseInvoice.getDynamicObject("fbasedataid").get("id").equals(outInvoiceObj.getPkValue()));
            }
        } else {
            // 添加红字发票号
            DynamicObjectType dt = reverseInvoices.getDynamicObjectType();
            DynamicObject reverseInvoice = new DynamicObject(dt);
            reverseInvoice.set("fbasedataid", outInvoiceObj);
            reverseInvoices.add(reverseInvoice);
        }
        if (reverseInvoices.size() > 0) {
            // Duplicate references collapse in the set, so each linked red invoice is loaded and
            // counted once.
            Set<Long> reverseIds = reverseInvoices.stream().map(reverse -> Long.parseLong(reverse.getDynamicObject("fbasedataid").get("id").toString())).collect(Collectors.toSet());
            DynamicObject[] redInvoices = BusinessDataServiceHelper.load("pmct_outinvoice", "totaloftaxamount", new QFilter[]{new QFilter("id", "in", reverseIds)});
            BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
            for (DynamicObject redInvoice : redInvoices) {
                // Each red amount is negated before summing: red totals of -100 and -13 add up to
                // 113.
                totalOfTaxAmount = totalOfTaxAmount.add(BigDecimal.ZERO.subtract(redInvoice.getBigDecimal("totaloftaxamount")));
            }
            // compareTo ignores scale, so 113.00 equals 113. A blue invoice of 113 with reversals
            // summing to 113 becomes red-punched, while a sum of 100 keeps it normal.
            if (oriInvoiceDynamicObj.getBigDecimal("totaloftaxamount").compareTo(totalOfTaxAmount) == 0) {
                oriInvoiceDynamicObj.set("invoicestatus", InvoiceStatusEnum.REDPUNCHING_3.getValue());
            } else {
                oriInvoiceDynamicObj.set("invoicestatus", InvoiceStatusEnum.NORMAL_0.getValue());
            }
        } else {
            // When the last reversal has been removed the original returns to normal status.
            oriInvoiceDynamicObj.set("invoicestatus", InvoiceStatusEnum.NORMAL_0.getValue());
        }
        SaveServiceHelper.update(oriInvoiceDynamicObj);
    }

    /**
     * Finds one invoice by number, plus code when a code is given, within any extra conditions
     * passed in. It returns the fully loaded invoice or null.
     */
    private DynamicObject loadInvoice(String invoiceNo, String invoiceCode, QFilter qFilter) {
        if (qFilter == null) {
            qFilter = new QFilter("invoiceno", "=", invoiceNo);
        } else {
            // The caller's filter object is extended in place, so the conditions it passed in stay
            // combined with the number match.
            qFilter.and("invoiceno", "=", invoiceNo);
        }
        // An empty or null code is not filtered on, so the number alone must then identify the
        // invoice.
        if (!StringUtils.isEmpty(invoiceCode)) {
            qFilter.and("invoicecode", "=", invoiceCode);
        }
        // The first query fetches only the id; the second loads the whole record by that key.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("pmct_outinvoice", "id", new QFilter[]{qFilter});
        if (invoice != null) {
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_outinvoice");
        }
        return invoice;
    }

    /**
     * Only the three income source types lead to a recompute; any other source type leaves
     * contracts unchanged.
     */
    private void updateContractInfo(String sourceType, String billNo) {
        switch (sourceType) {
            case "INCONTRACT":
            case "INCOMEAPPLY":
            case "CONSETTLE":
                updateInContract(billNo);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the income contract by bill number with a wide property list that includes the two
     * invoice totals calAmount writes. If no contract has that number, nothing happens.
     */
    private void updateInContract(String contractNo) {
        DynamicObject contractObj = BusinessDataServiceHelper.loadSingle("pmct_incontract", "billno, billstatus, creator, auditor, modifier, auditdate, createtime, " +
                "modifytime, contracttype, org, fiaccountorg, bizaccountorg, ismulticontract, otherpart, ismulticurrency, stdcurrency, currency, exratetable, exchangedate, " +
                "exchangerate, signamount, stdtaxamount, stdoriginalamount, ismultirate, originaloftaxamount, taxrate, avgtaxrate, taxamount, originalamount, signdate, project, " +
                "isonlist, contstatus, versionnumber, lastversionnumber, hasconttext, billname, description, totalsettleamount, totalsettleoftaxamount, totalapplyamount, " +
                "totalapplyoftaxamount, totalrevisionamount, totalrevisionoftaxamount, totalclaimamount, totalclaimoftaxamount, totalamount, totalinvoiceamount, totalinvoiceoftaxamount, " +
                "totalrealamount, totalrealoftaxamount, performtaxamount, appamount, apptaxamount, totaloftaxamount, totalcalofamt, totalcaloftaxamt, totalnotcalofamt, totalnotcaloftaxamt, " +
                "paydirection, imageno, refcontract, contractstatus, signaddressdetail, signaddress, auditassign, partaperson, partaphone, partbperson, partbphone, partotherperson, " +
                "partotherphone, electronicsign, signtype, usersign, customersign, thirdpartysign, totaladditionamount, totaladditionoftaxamt, parta, partb, multipartsettlement, multipaytype, " +
                "radiofield, radiofield1, openedcontract, budgetitem", new QFilter[]{new QFilter("billno", "=", contractNo)});
        if (contractObj != null) {
            calAmount(contractObj);
            SaveServiceHelper.update(contractObj);
        }
    }

    /**
     * If an invoice with the same number, and code when given, already exists, it is loaded and
     * returned unchanged, so header, lines and contract link come from the stored record.
     * Otherwise a new invoice is built from the payload in saved status and is not yet persisted.
     */
    private DynamicObject createInvoiceInfo(JSONObject jsonObject) {
        JSONObject invoiceData = jsonObject.getJSONObject("invoiceData");
        Date invoiceDate = invoiceData.getDate("issuetime");
        String invoiceNo = invoiceData.getString("invoiceno");
        String invoiceCode = invoiceData.getString("invoicecode");
        String invoiceType = invoiceData.getString("invoicetype");
        JSONArray billInfo = jsonObject.getJSONArray("BillInfos");

        String billNo = billInfo.getJSONObject(0).getString("contractno");
        // Derived the same way as in updateInvoiceInfo and used below only to decide whether the
        // contract is linked.
        String sourceType = billInfo.getJSONObject(0).getString("systemsource").split("_")[2];
        QFilter qFilter = new QFilter("invoiceno", "=", invoiceNo);
        if (!StringUtils.isEmpty(invoiceCode)) {
            qFilter.and("invoicecode", "=", invoiceCode);
        }
        // This lookup ignores invoice status, so a cancelled invoice with the same number and code
        // is also reused.
        if (QueryServiceHelper.exists("pmct_outinvoice", new QFilter[]{qFilter})) {
            return BusinessDataServiceHelper.loadSingle("pmct_outinvoice", "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, " +
                    "invoicetype, connecttype, invoicecode, invoiceno, invoicedate, contract, project, source, invoicestatus, totalamount, " +
                    "totaltax, totaloftaxamount, currency, isclaimed, isprepay, isstate, buyer, buyertaxno, buyerbank, buyeraccount, buyeraddress, " +
                    "buyerphone, seller, sellertaxno, sellerbank, selleraccount, selleraddress, sellerphone, reverseinvoice", new QFilter[]{qFilter});
        } else {
            MainEntityType outInvoiceType = EntityMetadataCache.getDataEntityType("pmct_outinvoice");
            // The primary key is generated now, so the new object has an id before it is first
            // saved.
            DynamicObject outInvoiceDynamicObj = new DynamicObject(outInvoiceType, ORM.create().genLongId(outInvoiceType));
            outInvoiceDynamicObj.set("source", "05");

            // orgid must be an object with an id field that parses as a long; a missing object or
            // non-numeric id throws.
            JSONObject billOrg = invoiceData.getJSONObject("orgid");
            Long orgId = Long.parseLong(billOrg.getString("id"));
            // When the org does not exist, org and currency stay unset, but orgId is still passed
            // to the code-rule calls below.
            boolean orgExists = QueryServiceHelper.exists("bos_org", orgId);
            if (orgExists) {
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
                outInvoiceDynamicObj.set("org", org);
                DynamicObject currencyObj = CurrencyHelper.getCurrency(org.getLong("id"));
                outInvoiceDynamicObj.set("currency", currencyObj);
            }

            // With no coding rule for the org, the bill number is built locally in the else
            // branch.
            boolean existCodeRule = CodeRuleServiceHelper.isExist("pmct_outinvoice", outInvoiceDynamicObj, orgId + "");
            if (existCodeRule) {
                CodeRuleServiceHelper.getCodeRule("pmct_outinvoice", outInvoiceDynamicObj, orgId + "");
            } else {
                // The bill number is "Output_", a 17-digit timestamp in yyyyMMddHHmmssSSS, "_" and
                // a random part.
                String nowTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                SecureRandom secureRandom = new SecureRandom();
                // nextInt(9999) yields 0 to 9998, padded to four digits, so 42 becomes "0042".
                String randomNum = String.format("%04d", secureRandom.nextInt(9999));
                outInvoiceDynamicObj.set("billno", "Output_" + nowTime + "_" + randomNum);
            }
            // 发票号码和发票代码
            outInvoiceDynamicObj.set("invoiceno", invoiceNo);
            outInvoiceDynamicObj.set("invoicecode", invoiceCode);
            // 票据类型
            outInvoiceDynamicObj.set("invoicetype", invoiceType);
            // 开票日期
            outInvoiceDynamicObj.set("invoicedate", invoiceDate);
            // 单据状态
            outInvoiceDynamicObj.set("billstatus", "A");
            // 开票人/维护人员
            JSONObject invoicingOperator = invoiceData.getJSONObject("invoicingoperator");

            //获取创建人
            long userId;
            // The creator is the payload's invoicingoperator id when present and non-empty,
            // otherwise the current request user; a non-numeric id throws NumberFormatException.
            if (invoicingOperator != null) {
                String operator = invoicingOperator.getString("id");
                userId = StringUtils.isNotEmpty(operator) ? Long.parseLong(operator) : RequestContext.get().getCurrUserId();
            } else {
                userId = RequestContext.get().getCurrUserId();
            }
            // The creator and create org are set only for a user and main org that exist;
            // otherwise both stay empty.
            if (QueryServiceHelper.exists("bos_user", userId)) {
                outInvoiceDynamicObj.set("creator", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
                long userMainOrgId = UserServiceHelper.getUserMainOrgId(userId);
                if (QueryServiceHelper.exists("bos_org", userMainOrgId)) {
                    outInvoiceDynamicObj.set("createorg", BusinessDataServiceHelper.loadSingle(userMainOrgId, "bos_org"));
                }
            }
            // 购方信息
            String buyerName = invoiceData.getString("buyername");
            // The buyer is matched by exact business partner name, and the seller below by exact
            // org name; no match leaves the reference empty.
            if (buyerName != null && !buyerName.isEmpty()) {
                QFilter buyerFilter = new QFilter("name", "=", buyerName);
                DynamicObject buyer = BusinessDataServiceHelper.loadSingle("bd_bizpartner", "name", new QFilter[]{buyerFilter});
                if (buyer != null) {
                    outInvoiceDynamicObj.set("buyer", buyer);
                }
            }
            outInvoiceDynamicObj.set("buyertaxno", invoiceData.getString("buyertaxno"));
            String buyerAddress = invoiceData.getString("buyeraddr");
            // The combined address string is passed to TextHelper twice, once for the address and
            // once for the phone number; the bank string is handled the same way for bank name and
            // account.
            outInvoiceDynamicObj.set("buyeraddress", TextHelper.getAddress(buyerAddress));
            outInvoiceDynamicObj.set("buyerphone", TextHelper.getPhoneNum(buyerAddress));
            String buyerBank = invoiceData.getString("buyerbank");
            outInvoiceDynamicObj.set("buyerbank", TextHelper.getBankName(buyerBank));
            outInvoiceDynamicObj.set("buyeraccount", TextHelper.getBankNum(buyerBank));

            // 销方信息
            String sellerName = invoiceData.getString("salername");
            if (sellerName != null && !sellerName.isEmpty()) {
                QFilter saleFilter = new QFilter("name", "=", sellerName);
                DynamicObject seller = BusinessDataServiceHelper.loadSingle("bos_org", "name", new QFilter[]{saleFilter});
                if (seller != null) {
                    outInvoiceDynamicObj.set("seller", seller);
                }
            }
            outInvoiceDynamicObj.set("sellertaxno", invoiceData.getString("salertaxno"));
            String sellerAddress = invoiceData.getString("saleraddr");
            outInvoiceDynamicObj.set("selleraddress", TextHelper.getAddress(sellerAddress));
            outInvoiceDynamicObj.set("sellerphone", TextHelper.getPhoneNum(sellerAddress));
            String sellerBank = invoiceData.getString("salerbank");
            outInvoiceDynamicObj.set("sellerbank", TextHelper.getBankName(sellerBank));
            outInvoiceDynamicObj.set("selleraccount", TextHelper.getBankNum(sellerBank));
            // 明细信息
            JSONArray entries = invoiceData.getJSONArray("items");
            DynamicObjectCollection entityEntries = outInvoiceDynamicObj.getDynamicObjectCollection("entryentity");
            // One entry line is added per element of items; each element must be a JSON object,
            // and a missing items array throws NullPointerException.
            for (Object json : entries) {
                JSONObject jsonEntry = (JSONObject) json;
                DynamicObject entity = entityEntries.addNew();
                // 项目名称
                entity.set("name", jsonEntry.getString("goodsname"));
                // 规格型号
                entity.set("model", jsonEntry.getString("specification"));
                // 计量单位
                entity.set("unit", getUnit(jsonEntry.getString("unit")));
                // 数量
                entity.set("qty", jsonEntry.getString("num"));
                // 含税单价
                entity.set("oftaxprice", jsonEntry.getString("taxunitprice"));
                // 税率
                entity.set("taxvalue", NumberHelper.multiply(NumberHelper.ONE_HUNDRED, jsonEntry.getBigDecimal("taxrate"), 4));
                // 含税金额
                entity.set("oftaxamount", jsonEntry.getString("taxamount"));
                // 税额
                entity.set("tax", jsonEntry.getString("tax"));
                // 不含税单价
                entity.set("price", jsonEntry.getString("unitprice"));
                //金额
                entity.set("amount", jsonEntry.getString("amount"));
            }
            // The collection is set back on the invoice after the lines are added through addNew.
            outInvoiceDynamicObj.set("entryentity", entityEntries);
            // 关联合同
            if (QueryServiceHelper.exists("pmct_contractf7", new QFilter[]{new QFilter("billno", "=", billNo)})) {
                // The contract is linked only when a pmct_contractf7 record with the payload's
                // bill number exists and the source type is one of the three income types.
                DynamicObject contractF7 = BusinessDataServiceHelper.loadSingle("pmct_contractf7", new QFilter[]{new QFilter("billno", "=", billNo)});
                // In the linked case the invoice is marked claimed, not used, and takes its
                // project from the contract.
                switch (sourceType) {
                    case "INCONTRACT":
                    case "INCOMEAPPLY":
                    case "CONSETTLE":
                        outInvoiceDynamicObj.set("contract", contractF7);
                        outInvoiceDynamicObj.set("isclaimed", true);
                        outInvoiceDynamicObj.set("isused", false);
                        outInvoiceDynamicObj.set("project", contractF7.getDynamicObject("project"));
                        break;
                    default:
                        break;
                }
            }

            return outInvoiceDynamicObj;
        }
    }

    /**
     * Returns the first enabled measurement unit whose name matches exactly, or null when the name
     * is empty or nothing matches.
     */
    protected Object getUnit(String unitName) {
        DynamicObject unitObject = null;
        if (StringUtils.isEmpty(unitName)) {
            return null;
        }
        // Existence is checked first and the matching units are then loaded with the same two
        // conditions.
        boolean unitExists = QueryServiceHelper.exists("bd_measureunits", new QFilter[]{
                new QFilter("name", "=", unitName), new QFilter("enable", "=", "1")
        });
        if (unitExists) {
            DynamicObject[] unitObjects = BusinessDataServiceHelper.load("bd_measureunits", "name,number", new QFilter[]{
                    new QFilter("name", "=", unitName), new QFilter("enable", "=", "1")
            });
            // When several enabled units share the name, the first one returned is used.
            if (ArrayUtils.isNotEmpty(unitObjects)) {
                unitObject = unitObjects[0];
            }
        }
        return unitObject;
    }

    /**
     * Sets the ishasright variable to "true" on the given option and returns that same option, so
     * it can be built inline for each submit and audit call.
     */
    private OperateOption create(OperateOption option) {
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        return option;
    }
}
