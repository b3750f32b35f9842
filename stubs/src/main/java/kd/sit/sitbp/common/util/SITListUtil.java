/*
 * Stand-in for the shared library's SITListUtil: splits a list into chunks.
 */
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SITListUtil {

    private SITListUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            chunks.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return chunks;
    }
}
