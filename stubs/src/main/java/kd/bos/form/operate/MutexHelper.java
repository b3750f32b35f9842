/*
 * Stand-in for the platform's network control (mutex): one registry, within the process, of the
 * records an operation holds, so that no other operation runs on them meanwhile. The operation
 * that holds a record may take it again; releasing frees it. An operation without a key holds
 * records under "null".
 */
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MutexHelper {

    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    /** Takes the record for the operation; false when another operation holds it. */
    public static boolean require(String entityNumber, String opKey, Object dataId) {
        String operation = String.valueOf(opKey);
        return HOLDERS.merge(entityNumber + "/" + dataId, operation, (held, asked) -> held).equals(operation);
    }

    /** The operation holding the record, or null. */
    public static String holder(String entityNumber, Object dataId) {
        return HOLDERS.get(entityNumber + "/" + dataId);
    }

    public static boolean release(String entityNumber, String opKey, Object dataId) {
        return HOLDERS.remove(entityNumber + "/" + dataId, String.valueOf(opKey));
    }
}
