/*
 * Stand-in for the shared library's background-task helper: a background task (the floating ball
 * a page shows while a job runs) is recorded in the store as a bos_bgtask record, whose id is
 * returned.
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.EntityStore;

public class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public String createBaskgroundTask(String taskKey, String name, boolean showFloatingBall, String pageId,
                                       Map<String, Object> params) {
        DynamicObject task = new DynamicObject(DynamicObjectType.of("bos_bgtask"));
        task.set("number", taskKey);
        task.set("name", name);
        task.set("floatingball", showFloatingBall);
        task.set("pageid", pageId);
        task.set("params", SerializationUtils.toJsonString(params));
        task.set("user", RequestContext.get().getCurrUserId());
        return String.valueOf(EntityStore.save(task).getPkValue());
    }

    /** Records the end state of a background task. */
    public void feedbackStatus(String taskId, String status, String message, Object extra) {
        DynamicObject task = EntityStore.find("bos_bgtask", Long.valueOf(taskId));
        if (task != null) {
            task.set("status", status);
            task.set("message", message);
            EntityStore.save(task);
        }
    }
}
