/*
 * Stand-in for the shared library's application cache: named regions of key -> value, shared by
 * every thread of this process; putting null removes the key.
 */
package kd.sit.sitbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SITAppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private SITAppCache() {
    }

    public static ISITAppCache get(String region) {
        Map<String, Object> values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
        return new ISITAppCache() {
            @Override
            public void put(String key, Object value) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
