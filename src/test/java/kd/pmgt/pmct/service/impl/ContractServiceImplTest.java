/*
 * Drives ContractServiceImpl against the in-memory store and checks the records it leaves behind.
 * Each test starts from an emptied store refilled with the scenario records and user 200 as
 * current user, so no test sees another's saves. The invoice helper builds one tax-system payload
 * from issue type, status, numbers and amounts. findInvoice reads results back by invoice number,
 * and assertAmount compares amounts by value.
 */
package kd.pmgt.pmct.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.api.ContractService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The records of example/scenario.json are the shared fixture.
class ContractServiceImplTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own service
     * object.
     */
    private final ContractService service = new ContractServiceImpl();

    @BeforeEach
    void loadRecords() throws Exception {
        // The store is static and shared by all tests, so it must be cleared before reloading;
        // otherwise invoices saved by one test would still be found by the next.
        MemoryStore.clear();
        MemoryStore.load(JSON.parseObject(Files.readString(Path.of("example/scenario.json"))).getJSONObject("records"));
        // The current user is static too; the blue invoice test expects this user, 200, as the
        // invoice's creator.
        RequestContext.get().setCurrUserId(200L);
    }

    @Test
    void updateContractFieldAddsAmountsAndRefusesAnEmptyMap() {
        // reimbursedamt adds to totalapplyoftaxamount and paidamt to totalrealoftaxamount: 1000 +
        // 800 = 1800 and 600 + 500 = 1100.
        service.updateContractField(700L, Map.of("reimbursedamt", new BigDecimal("800"), "paidamt", new BigDecimal("500")));
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(700L, "pmct_outcontract");
        assertAmount("1800", contract, "totalapplyoftaxamount");
        assertAmount("1100", contract, "totalrealoftaxamount");
        // An empty field map is refused with KDBizException, and the message text is checked
        // exactly.
        KDBizException e = assertThrows(KDBizException.class, () -> service.updateContractField(700L, Map.of()));
        assertEquals("更新字段集为空，请填写要更新的字段。", e.getMessage());
    }

    @Test
    void updateContractPayItemFieldGrowsThePayItemAndItsContract() {
        // The same amounts grow pay item 800 and its contract 700: 200 + 400 = 600 and 100 + 300 =
        // 400 on the item, 1000 + 400 = 1400 and 600 + 300 = 900 on the contract. The contract
        // starts from 1000 and 600 again because the store was reloaded.
        service.updateContractPayItemField(800L, Map.of("reimbursedamt", new BigDecimal("400"), "paidamt", new BigDecimal("300")));
        DynamicObject payItem = BusinessDataServiceHelper.loadSingle(800L, "pmbs_contractpayitem");
        assertAmount("600", payItem, "reimbursedamt");
        assertAmount("400", payItem, "paidamt");
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(700L, "pmct_outcontract");
        assertAmount("1400", contract, "totalapplyoftaxamount");
        assertAmount("900", contract, "totalrealoftaxamount");
    }

    @Test
    void blueInvoiceIsRecordedAuditedAndRefusedWhenSentAgain() {
        // Issue type "0" with status "0" is a blue invoice of 1000 before tax and 1130 with tax.
        JSONObject blue = invoice("0", "0", "B1", "", "1000.00", "1130.00");
        assertEquals("0000", service.updateContractInvoiceInfo(blue).getString("errorcode"));
        // An empty filter array matches every record, so this counts all output invoices in the
        // store.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_outinvoice", "id", new QFilter[0]);
        assertEquals(1, invoices.length);
        DynamicObject invoice = invoices[0];
        assertEquals("C", invoice.getString("billstatus"));
        assertEquals("0", invoice.getString("invoicestatus"));
        assertEquals("B1", invoice.getString("invoiceno"));
        assertEquals("011", invoice.getString("invoicecode"));
        assertAmount("1000", invoice, "totalamount");
        assertAmount("1130", invoice, "totaloftaxamount");
        // The tax is the difference, 1130 − 1000 = 130.
        assertAmount("130", invoice, "totaltax");
        DynamicObject row = invoice.getDynamicObjectCollection("entryentity").get(0);
        // The payload's unit name "台" is matched to the unit record with id 300.
        assertEquals(300L, row.getDynamicObject("unit").getPkValue());
        // The row's tax rate 0.13 is held as the percentage 13.
        assertAmount("13", row, "taxvalue");
        // The buyer is found by name as record 400, and its address field is split into address
        // and phone, as TextHelper does.
        assertEquals(400L, invoice.getDynamicObject("buyer").getPkValue());
        assertEquals("北京市海淀区中关村大街1号", invoice.getString("buyeraddress"));
        assertEquals("010-62345678", invoice.getString("buyerphone"));
        // Seller and create org are both 100, the payload's orgid; seller bank and account come
        // from splitting "salerbank".
        assertEquals(100L, invoice.getDynamicObject("seller").getPkValue());
        assertEquals("中国建设银行北京建国路支行", invoice.getString("sellerbank"));
        assertEquals("11001000100052500001", invoice.getString("selleraccount"));
        // Contract 500 and project 600 come from the BillInfos contract number.
        assertEquals(500L, invoice.getDynamicObject("contract").getPkValue());
        assertEquals(600L, invoice.getDynamicObject("project").getPkValue());
        assertEquals(200L, invoice.getDynamicObject("creator").getPkValue());
        assertEquals(100L, invoice.getDynamicObject("createorg").getPkValue());

        // Sending the same blue invoice again gives error 2001, and the message names the bill
        // number already stored.
        JSONObject again = service.updateContractInvoiceInfo(blue);
        assertEquals("2001", again.getString("errorcode"));
        assertTrue(again.getString("errormsg").contains(invoice.getString("billno")));
        // Issue type "2" also comes back 2001, even though invoice number X1 was never stored.
        assertEquals("2001", service.updateContractInvoiceInfo(invoice("2", "0", "X1", "", "1.00", "1.00")).getString("errorcode"));
    }

    @Test
    void redInvoiceHoldsTheBlueOne() {
        service.updateContractInvoiceInfo(invoice("0", "0", "B1", "", "1000.00", "1130.00"));
        // The red invoice R1 names B1 as its original and carries negative amounts.
        assertEquals("0000", service.updateContractInvoiceInfo(invoice("1", "0", "R1", "B1", "-1000.00", "-1130.00")).getString("errorcode"));
        DynamicObject red = findInvoice("R1");
        assertEquals("C", red.getString("billstatus"));
        // The red lists the blue in its reverseinvoice entry, by the blue's id in fbasedataid.
        assertEquals(findInvoice("B1").getPkValue(), red.getDynamicObjectCollection("reverseinvoice").get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    @Test
    void blueCancelRecomputesTheContractFromItsAuditedInvoicesLeft() {
        // An invoice of 5 on contract 500 with billstatus "A" is loaded first; the totals asserted
        // below leave it out.
        MemoryStore.load(JSON.parseObject("{\"pmct_outinvoice\": [{\"id\": 900, \"invoiceno\": \"A1\", \"billstatus\": \"A\", \"invoicestatus\": \"0\","
                + " \"contract\": {\"id\": 500}, \"totalamount\": 5.00, \"totaloftaxamount\": 5.00}]}"));
        service.updateContractInvoiceInfo(invoice("0", "0", "B1", "", "1000.00", "1130.00"));
        service.updateContractInvoiceInfo(invoice("0", "0", "B2", "", "2000.00", "2260.00"));
        // Status "6" cancels B2, leaving only B1 counted: the totals are 1000 and 1130, not 3000
        // and 3390.
        assertEquals("0000", service.updateContractInvoiceInfo(invoice("0", "6", "B2", "", "0", "0")).getString("errorcode"));
        assertEquals("6", findInvoice("B2").getString("invoicestatus"));
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(500L, "pmct_incontract");
        assertAmount("1000", contract, "totalinvoiceamount");
        assertAmount("1130", contract, "totalinvoiceoftaxamount");
        // Cancelling a blue number that is not stored, B9, gives 1001.
        assertEquals("1001", service.updateContractInvoiceInfo(invoice("0", "6", "B9", "", "0", "0")).getString("errorcode"));
    }

    @Test
    void redCancelSetsTheBlueStatusFromTheRedsLeft() {
        service.updateContractInvoiceInfo(invoice("0", "0", "B1", "", "1000.00", "1130.00"));
        service.updateContractInvoiceInfo(invoice("1", "0", "R1", "B1", "-1000.00", "-1130.00"));
        service.updateContractInvoiceInfo(invoice("1", "0", "R2", "B1", "-1000.00", "-1130.00"));
        DynamicObject blue = findInvoice("B1");
        DynamicObjectCollection reds = blue.getDynamicObjectCollection("reverseinvoice");
        reds.addNew().set("fbasedataid", findInvoice("R1"));
        reds.addNew().set("fbasedataid", findInvoice("R2"));
        // Loads hand out copies, so the two reds added to the blue's reverseinvoice entry reach
        // the store only through this save.
        SaveServiceHelper.update(blue);

        assertEquals("0000", service.updateContractInvoiceInfo(invoice("1", "6", "R1", "B1", "0", "0")).getString("errorcode"));
        assertEquals("6", findInvoice("R1").getString("invoicestatus"));
        // While R2 is still active, B1 has status "3"; once R2 is cancelled too, B1 goes back to
        // "0".
        assertEquals("3", findInvoice("B1").getString("invoicestatus"));
        service.updateContractInvoiceInfo(invoice("1", "6", "R2", "B1", "0", "0"));
        assertEquals("0", findInvoice("B1").getString("invoicestatus"));
        // Cancelling a red number that is not stored, R9, gives 4040.
        assertEquals("4040", service.updateContractInvoiceInfo(invoice("1", "6", "R9", "B1", "0", "0")).getString("errorcode"));
    }

    /**
     * Fills the template in order: invoice number, status, issue type, original number, then
     * amount into invoiceamount and total into totalamount as bare JSON numbers. Every other field
     * is fixed, including org id 100 and contract IN-2026-001.
     */
    private static JSONObject invoice(String issueType, String status, String invoiceNo, String originalNo, String amount, String total) {
        return JSON.parseObject("""
                {"invoiceData": {"invoiceno": "%s", "invoicecode": "011", "invoicestatus": "%s", "issuetype": "%s",
                  "originalinvoiceno": "%s", "originalinvoicecode": "011", "invoiceamount": %s, "totalamount": %s, "orgid": {"id": "100"},
                  "buyername": "北京中关村科技有限公司", "buyeraddr": "北京市海淀区中关村大街1号 010-62345678", "salername": "华北建设有限公司",
                  "salerbank": "中国建设银行北京建国路支行 11001000100052500001", "items": [{"goodsname": "施工服务", "unit": "台", "taxrate": 0.13}]},
                 "BillInfos": [{"contractno": "IN-2026-001", "systemsource": "PMGT_PMCT_INCONTRACT"}]}
                """.formatted(invoiceNo, status, issueType, originalNo, amount, total));
    }

    private static DynamicObject findInvoice(String invoiceNo) {
        // Gives the first invoice with that number, or null when none is stored.
        return BusinessDataServiceHelper.loadSingle("pmct_outinvoice", new QFilter[]{new QFilter("invoiceno", "=", invoiceNo)});
    }

    private static void assertAmount(String expected, DynamicObject record, String field) {
        // compareTo ignores scale, so 1130 and 1130.00 count as equal where equals would not; the
        // message shows the stored value on failure.
        assertEquals(0, new BigDecimal(expected).compareTo(record.getBigDecimal(field)), field + " = " + record.get(field));
    }
}
