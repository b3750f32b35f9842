/*
 * Stand-in for the platform's application cache region.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    void remove(String key);
}
