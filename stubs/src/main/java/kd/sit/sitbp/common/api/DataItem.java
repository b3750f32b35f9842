/*
 * Stand-in for the shared library's DataItem: the ids of one data key and how many of its rows
 * have been handled.
 */
package kd.sit.sitbp.common.api;

import java.util.List;

public class DataItem<T> {

    private final List<?> ids;

    private long handled;

    public DataItem(List<?> ids) {
        this.ids = ids;
    }

    public List<?> getIds() {
        return ids;
    }

    public long handleNum() {
        return handled;
    }

    public void addHandled(long count) {
        handled += count;
    }
}
