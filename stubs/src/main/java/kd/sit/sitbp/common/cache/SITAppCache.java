/*
 * Stand-in for the shared library's application cache: named regions of key -> value, shared by
 * every thread of this process. Like the distributed cache it stands for, it keeps each value
 * serialised (as JSON) and reads it back as the type asked for; putting null removes the key.
 */
package kd.sit.sitbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public final class SITAppCache {

    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    private SITAppCache() {
    }

    public static ISITAppCache get(String region) {
        Map<String, String> values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
        return new ISITAppCache() {
            @Override
            public void put(String key, Object value) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, JSON.toJSONString(value));
                }
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                String json = values.get(key);
                return json == null ? null : JSON.parseObject(json, type);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
