/*
 * Stand-in for the platform's schedule store: which scheduled tasks are switched on. A task is on
 * until it is disabled.
 */
package kd.bos.servicehelper.schedule;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ScheduleServiceHelper {

    private static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();

    private ScheduleServiceHelper() {
    }

    public static void disableTask(String taskId) {
        DISABLED.add(taskId);
    }

    public static boolean isTaskEnabled(String taskId) {
        return !DISABLED.contains(taskId);
    }
}
