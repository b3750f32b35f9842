/*
 * Stand-in for the shared library's application cache region.
 */
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
