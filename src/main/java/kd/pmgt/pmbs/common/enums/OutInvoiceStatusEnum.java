/*
 * Output invoice status with one constant, whose text code getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

// 销项发票状态
public enum OutInvoiceStatusEnum {
    CANCEL_6("6");

    private final String value;

    OutInvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
