/*
 * Stand-in for the shared library's message producer: each published message is kept, as a copy,
 * on an in-memory queue per application and queue name, where the host (the example, the tests)
 * reads it. The consumers live in other modules.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HRProducerServiceHelper {

    private static final Map<String, List<Object>> QUEUES = new LinkedHashMap<>();

    private HRProducerServiceHelper() {
    }

    public static synchronized void publish(String appId, String queueName, Object message) {
        Object copy = message instanceof Map ? new LinkedHashMap<>((Map<?, ?>) message) : message;
        QUEUES.computeIfAbsent(appId + "/" + queueName, k -> new ArrayList<>()).add(copy);
    }

    /** The messages published so far on the queue, oldest first. */
    public static synchronized List<Object> messages(String appId, String queueName) {
        return new ArrayList<>(QUEUES.getOrDefault(appId + "/" + queueName, new ArrayList<>()));
    }

    /** The queues that hold messages, as "app/queue" -> messages. */
    public static synchronized Map<String, List<Object>> queues() {
        return new LinkedHashMap<>(QUEUES);
    }
}
