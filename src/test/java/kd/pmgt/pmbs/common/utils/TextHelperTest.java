/*
 * Checks that combined address-phone and bank-account fields split into text and trailing number,
 * and that a field without a number, or null, is handled.
 */
package kd.pmgt.pmbs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TextHelperTest {

    @Test
    void splitsTextFromTheTrailingNumber() {
        // The "1" in "1号" stays with the address, because "号" follows it; only the run at the very
        // end becomes the number.
        assertEquals("北京市海淀区中关村大街1号", TextHelper.getAddress("北京市海淀区中关村大街1号 010-62345678"));
        assertEquals("010-62345678", TextHelper.getPhoneNum("北京市海淀区中关村大街1号 010-62345678"));
        assertEquals("中国工商银行北京中关村支行", TextHelper.getBankName("中国工商银行北京中关村支行 0200001234567890123"));
        assertEquals("0200001234567890123", TextHelper.getBankNum("中国工商银行北京中关村支行 0200001234567890123"));
    }

    @Test
    void fieldWithNoNumberIsAllTextAndNullStaysNull() {
        assertEquals("中国工商银行北京中关村支行", TextHelper.getBankName("中国工商银行北京中关村支行"));
        // With no trailing number, group 2 is empty, so the number getter gives "", not null.
        assertEquals("", TextHelper.getBankNum("中国工商银行北京中关村支行"));
        // Null skips the regex and comes back unchanged.
        assertNull(TextHelper.getAddress(null));
        assertNull(TextHelper.getPhoneNum(null));
    }
}
