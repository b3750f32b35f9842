/*
 * Stand-in for the shared library's multi-threaded query: the records with the given ids, read in
 * chunks on a pool of threads, then put in the given order.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.util.SITListUtil;

public final class SITMultithreadedQueryHelper {

    private static final SITMultithreadedQueryHelper INSTANCE = new SITMultithreadedQueryHelper();

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "sit-multithreaded-query");
        thread.setDaemon(true);
        return thread;
    });

    private SITMultithreadedQueryHelper() {
    }

    public static SITMultithreadedQueryHelper getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getData(String entityNumber, String select, List<Long> ids, String orderBy) throws InterruptedException {
        List<Future<List<DynamicObject>>> parts = new ArrayList<>();
        for (List<Long> chunk : SITListUtil.split(ids, 1000)) {
            parts.add(POOL.submit(() -> EntityQuery.objects(entityNumber, new QFilter("id", "in", chunk).toArray(), null)));
        }
        List<DynamicObject> found = new ArrayList<>();
        for (Future<List<DynamicObject>> part : parts) {
            try {
                found.addAll(part.get());
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        EntityQuery.order(found, orderBy);
        return found.toArray(new DynamicObject[0]);
    }
}
