/*
 * Stand-in for the platform's ObjectConverter: converts a value to the wanted type (numbers and
 * their text to Long, Integer or BigDecimal, anything to String). With the flag set, a value that
 * can't be converted gives null, which its callers skip; without it, the error is thrown.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    public static <T> T convert(Object value, Class<T> type) {
        return convert(value, type, false);
    }

    public static <T> T convert(Object value, Class<T> type, boolean nullOnError) {
        try {
            if (value == null || type.isInstance(value)) {
                return type.cast(value);
            }
            String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString().trim();
            if (type == Long.class) {
                return type.cast(new BigDecimal(text).longValueExact());
            }
            if (type == Integer.class) {
                return type.cast(new BigDecimal(text).intValueExact());
            }
            if (type == BigDecimal.class) {
                return type.cast(new BigDecimal(text));
            }
            if (type == String.class) {
                return type.cast(text);
            }
        } catch (RuntimeException e) {
            if (!nullOnError) {
                throw e;
            }
            return null;
        }
        throw new IllegalArgumentException("cannot convert to " + type.getSimpleName());
    }
}
