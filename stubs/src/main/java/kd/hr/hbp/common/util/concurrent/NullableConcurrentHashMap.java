/*
 * Stand-in for the shared library's NullableConcurrentHashMap: a map safe across threads that
 * also takes null values.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;
import java.util.function.Function;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashMap(boolean allowNullValue) {
        super();
    }

    public NullableConcurrentHashMap(int initialCapacity, boolean allowNullValue) {
        super(initialCapacity);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        return super.computeIfAbsent(key, mappingFunction);
    }
}
