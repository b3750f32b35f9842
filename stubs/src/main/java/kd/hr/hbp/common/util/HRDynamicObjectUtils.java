/*
 * Stand-in for the shared library's HRDynamicObjectUtils: copying a DynamicObject's values.
 */
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject object) {
        return new LinkedHashMap<>(object.getValues());
    }

    /** Copies every value of the source onto the target, the id aside. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            if (!"id".equals(field.getKey())) {
                target.set(field.getKey(), field.getValue());
            }
        }
    }
}
