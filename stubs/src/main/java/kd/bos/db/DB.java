/*
 * Stand-in for the platform's DB id service: hands out fresh long ids, above every id the store
 * already holds.
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public final class DB {

    private static final AtomicLong LAST_ID = new AtomicLong(1_000_000L);

    private DB() {
    }

    public static long genLongId(String table) {
        return LAST_ID.incrementAndGet();
    }

    /** An id unique over all tables. */
    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    /** Keeps later ids above one that was given from outside. */
    static void reserve(long id) {
        LAST_ID.accumulateAndGet(id, Math::max);
    }
}
