/*
 * Stand-in for the shared library's code-rule service: numbers of the form yyyyMMdd followed by a
 * running number of six digits per entity and day.
 */
package kd.sit.sitbp.business.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleHelper {

    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleHelper() {
    }

    public static String getNumber(DynamicObject object, Object orgId) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int next = COUNTERS.computeIfAbsent(object.getDataEntityType().getName() + day, k -> new AtomicInteger()).incrementAndGet();
        return day + String.format("%06d", next);
    }
}
