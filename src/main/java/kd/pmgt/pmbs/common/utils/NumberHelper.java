/*
 * Small BigDecimal arithmetic helpers for amounts.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

// 金额计算，null 按 0 计
public class NumberHelper {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return toZero(a).subtract(toZero(b));
    }

    /**
     * The product is rounded half up to the given scale: 1000 × 0.13 at scale 2 gives 130.00, and
     * a null factor gives 0.00.
     */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b, int scale) {
        return toZero(a).multiply(toZero(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal toZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
