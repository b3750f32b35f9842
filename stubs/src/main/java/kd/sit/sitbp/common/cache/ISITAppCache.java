/*
 * Stand-in for the shared library's application cache region.
 */
package kd.sit.sitbp.common.cache;

import kd.bos.entity.cache.IAppCache;

public interface ISITAppCache extends IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
