/*
 * Stand-in for the shared library's page cache: string values kept per page (the view's page id).
 */
package kd.sit.sitbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SITPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public SITPageCache(IFormView view) {
        this.values = PAGES.computeIfAbsent(view.getPageId(), k -> new ConcurrentHashMap<>());
    }

    public Object get(String key, Class<?> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
