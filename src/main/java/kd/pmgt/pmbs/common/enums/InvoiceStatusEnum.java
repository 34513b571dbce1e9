/*
 * Invoice statuses, each tied to the one-character text code that getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

// 发票状态
public enum InvoiceStatusEnum {
    NORMAL_0("0"),
    REDPUNCHING_3("3");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
