/*
 * Stand-in for the shared library's BaseDataConverter: reads a base-data value (an id, its text,
 * or the record itself) as the wanted type.
 */
package kd.sit.sitbp.common.util.datatype;

import kd.bos.dataentity.entity.DynamicObject;

public final class BaseDataConverter {

    private BaseDataConverter() {
    }

    public static <T> T convert(Object value, Class<T> type) {
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (plain == null || type.isInstance(plain)) {
            return type.cast(plain);
        }
        if (type == Long.class) {
            return type.cast(DynamicObject.toLong(plain));
        }
        if (type == String.class) {
            return type.cast(plain.toString());
        }
        throw new IllegalArgumentException("cannot convert " + plain + " to " + type.getSimpleName());
    }
}
