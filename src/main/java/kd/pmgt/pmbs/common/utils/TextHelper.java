/*
 * Splits a combined field into leading text and a trailing run of digits and hyphens with one
 * regex. The four getters differ only in the group they take.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 拆分税务系统的"地址 电话"与"开户行 账号"字段：号码是末尾连续的数字和'-'，其余去空白后为文字
public class TextHelper {

    private static final Pattern TEXT_AND_NUMBER = Pattern.compile("(.*?)([0-9-]*)", Pattern.DOTALL);

    public static String getAddress(String addressPhone) {
        return part(addressPhone, 1);
    }

    public static String getPhoneNum(String addressPhone) {
        return part(addressPhone, 2);
    }

    public static String getBankName(String bankAccount) {
        return part(bankAccount, 1);
    }

    public static String getBankNum(String bankAccount) {
        return part(bankAccount, 2);
    }

    private static String part(String field, int group) {
        if (field == null || field.isEmpty()) {
            return field;
        }
        Matcher matcher = TEXT_AND_NUMBER.matcher(field.trim());
        // The lazy first group leaves the longest trailing number to group 2, and the pattern fits
        // any text, so this always matches. For example, "A 010-1" gives "A" and "010-1".
        matcher.matches();
        return matcher.group(group).trim();
    }
}
