/*
 * Stand-in for the shared library's GlobalParam: parameters bound to the running thread.
 */
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void remove() {
        PARAMS.remove();
    }
}
