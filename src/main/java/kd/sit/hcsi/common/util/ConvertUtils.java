/*
 * Maps a BigDecimal equal to zero to null and returns every other value, null included, unchanged.
 */
package kd.sit.hcsi.common.util;

import java.math.BigDecimal;

/**
 * 数据转换工具类
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * 0转空值：等于0的金额/数值转为null，其他值原样返回
     *
     * @param value 值
     * @return 转换后的值
     */
    public static Object convertBigDecimalZero(Object value) {
        // compareTo ignores scale, so 0 and 0.00 both become null.
        if (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        return value;
    }
}
