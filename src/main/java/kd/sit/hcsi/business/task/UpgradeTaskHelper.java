/*
 * Turns off a scheduled job by its id through the platform schedule service, so it runs no more.
 */
package kd.sit.hcsi.business.task;

import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * desc: 升级任务工具类
 */
public class UpgradeTaskHelper {

    private UpgradeTaskHelper() {
    }

    /**
     * 升级完成后禁用调度任务，使其不再执行
     *
     * @param taskId 调度任务id
     */
    public static void disableTask(String taskId) {
        ScheduleServiceHelper.disableTask(taskId);
    }
}
