/*
 * Stand-in for the shared library's thread pools: the pool the social-insurance calculation jobs
 * run on.
 */
package kd.sit.sitbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SITThreadPoolFactory {

    private static final ExecutorService SOCIAL_CAL_POOL = Executors.newFixedThreadPool(4, job -> {
        Thread thread = new Thread(job, "sit-social-cal");
        thread.setDaemon(true);
        return thread;
    });

    private SITThreadPoolFactory() {
    }

    public static ExecutorService getSocialCalThreadPool() {
        return SOCIAL_CAL_POOL;
    }
}
