/*
 * Stand-in for the platform's micro-service calls to other modules (hrcs, hpdi, hsbs, ...): each
 * service method answers through a handler that the run registers (the example, the tests), from
 * its arguments and the store. A method nobody registered is not available and the call fails.
 */
package kd.bos.mservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class RemoteServices {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    private RemoteServices() {
    }

    public static void register(String app, String service, String method, Function<Object[], Object> handler) {
        HANDLERS.put(app + "/" + service + "." + method, handler);
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        Function<Object[], Object> handler = HANDLERS.get(app + "/" + service + "." + method);
        if (handler == null) {
            throw new IllegalStateException("remote service not available: " + app + "/" + service + "." + method);
        }
        return handler.apply(args);
    }
}
