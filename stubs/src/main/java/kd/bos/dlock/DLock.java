/*
 * Stand-in for the platform's distributed lock: one lock per name within this process; a lock
 * taken by one holder keeps others out until it is unlocked or closed.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore lock;

    private boolean held;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, k -> new Semaphore(1));
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock(long waitMillis) {
        try {
            held = lock.tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        return held;
    }

    public void unlock() {
        if (held) {
            held = false;
            lock.release();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
