/*
 * Stand-in for the SDK's Tuple: a pair of a key and a value, the key replaceable.
 */
package kd.sdk.kingscript.util;

public class Tuple<K, V> {

    private K key;

    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }
}
