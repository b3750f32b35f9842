/*
 * Serializable record of why an operation on a social insurance task failed. The failure is given
 * either for the task as a whole or for one calculated person and its file number. Only some
 * fields have getters; the two messages are read together through getErrMsg.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 社保任务操作失败信息
 */
public class SITaskOperateInfoVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;

    private String taskNumber;

    private String taskErrMsg;

    private Long calPersonId;

    private String fileNumber;

    private String calPersonErrMsg;

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public void setTaskErrMsg(String taskErrMsg) {
        this.taskErrMsg = taskErrMsg;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public void setCalPersonErrMsg(String calPersonErrMsg) {
        this.calPersonErrMsg = calPersonErrMsg;
    }

    /**
     * 错误信息：有明细错误信息时取明细的，否则取任务的
     */
    public String getErrMsg() {
        // A non-empty person message wins. For example, person "x" with task "y" gives "x", while
        // an empty person message gives "y", which may itself be null.
        return HRStringUtils.isNotEmpty(calPersonErrMsg) ? calPersonErrMsg : taskErrMsg;
    }
}
