/*
 * Stand-in for the platform's RequestContext: the current user and trace id
 * of the running request, one per thread. A thread started by the pool stand-ins inherits the
 * context of the thread that started it.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long currUserId;

    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    /** Makes the given context the current one of this thread (the host does this per request). */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Makes a copy of the given context the current one of this thread (for a job on another thread). */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.currUserId = context.currUserId;
        copy.traceId = context.traceId;
        CURRENT.set(copy);
        return copy;
    }

    /** The time-out context of a request that came in through the web; jobs and calls here have none. */
    public RequestTimeoutContext getRequestTimeoutContext() {
        return null;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
