/*
 * Stand-in for the platform's thread pools: a job run once on a thread of its own, which takes
 * over the request context of the thread that started it.
 */
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable job) {
        Thread thread = new Thread(job, name);
        thread.setDaemon(true);
        thread.start();
    }
}
