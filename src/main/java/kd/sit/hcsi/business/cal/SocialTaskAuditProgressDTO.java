/*
 * Holds the progress of one audit or unaudit run over social insurance tasks as a plain
 * serializable bean: a status, the start time, how many tasks and files it covers, the success and
 * fail counts, and the operation key. It has no logic of its own. Callers set each field and read
 * it back, and every int field reads 0 until it is set.
 */
package kd.sit.hcsi.business.cal;

import java.io.Serializable;
import java.util.Date;

/**
 * 社保任务审核/反审核进度
 */
public class SocialTaskAuditProgressDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 状态：1-进行中，2-已完成
     */
    private int status;

    /**
     * Null until setStartTime is called, and the Date is kept as passed rather than copied.
     */
    private Date startTime;

    private int taskNum;

    private int fileNum;

    /**
     * The success and fail counters are set by the caller. Nothing here keeps their sum in line
     * with fileNum or taskNum.
     */
    private int success;

    private int fail;

    private String opKey;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
