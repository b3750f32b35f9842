/*
 * Serializable record of one repayment calculation that failed or was skipped, keyed by file BO,
 * period and item. A failure type separates a calculation error from a case where no repayment is
 * needed. The constructor fills only the type, file, period, item and message; the version,
 * employee, payer and standard IDs start null until their setters are called.
 */
package kd.sit.hcsi.business.declare.repay;

import java.io.Serializable;

/**
 * 补缴计算失败信息
 */
public class RepayCalErrorInfo implements Serializable {

    /**
     * A fixed version ID keeps serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 失败类型：0-计算失败，1-无需补缴
     */
    public static final String FAIL_TYPE_CAL_ERROR = "0";
    /**
     * Fail types are strings, so compare them with equals against these constants, not with ==.
     */
    public static final String FAIL_TYPE_NO_NEED_REPAY = "1";

    private Long fileBoId;
    private Long fileVId;
    private Long employeeId;
    private Long periodId;
    private Long welfarepayerId;
    private Long sinsurstdvId;
    private Long itemId;
    private String errorMsg;
    /**
     * Any string is accepted here; nothing restricts it to the two constants.
     */
    private String failType;

    public RepayCalErrorInfo(String failType, Long fileBoId, Long periodId, Long itemId, String errorMsg) {
        this.failType = failType;
        this.fileBoId = fileBoId;
        this.periodId = periodId;
        this.itemId = itemId;
        this.errorMsg = errorMsg;
    }

    public Long getFileBoId() {
        return fileBoId;
    }

    public void setFileBoId(Long fileBoId) {
        this.fileBoId = fileBoId;
    }

    public Long getFileVId() {
        return fileVId;
    }

    public void setFileVId(Long fileVId) {
        this.fileVId = fileVId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getWelfarepayerId() {
        return welfarepayerId;
    }

    public void setWelfarepayerId(Long welfarepayerId) {
        this.welfarepayerId = welfarepayerId;
    }

    public Long getSinsurstdvId() {
        return sinsurstdvId;
    }

    public void setSinsurstdvId(Long sinsurstdvId) {
        this.sinsurstdvId = sinsurstdvId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getFailType() {
        return failType;
    }

    public void setFailType(String failType) {
        this.failType = failType;
    }
}
