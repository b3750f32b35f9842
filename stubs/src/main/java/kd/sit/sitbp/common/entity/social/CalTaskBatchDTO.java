/*
 * Stand-in for the shared library's CalTaskBatchDTO: one batch of files of a calculation task, as
 * cached for the calculation service.
 */
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Map;

public class CalTaskBatchDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String batchId;

    private Long insuredPeriodId;

    private Map<Long, CalSocialDetailDTO> insuredFileBoIdDetailMap;

    private Long socialTaskId;

    private Long reportId;

    private String calType;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public Long getInsuredPeriodId() {
        return insuredPeriodId;
    }

    public void setInsuredPeriodId(Long insuredPeriodId) {
        this.insuredPeriodId = insuredPeriodId;
    }

    public Map<Long, CalSocialDetailDTO> getInsuredFileBoIdDetailMap() {
        return insuredFileBoIdDetailMap;
    }

    public void setInsuredFileBoIdDetailMap(Map<Long, CalSocialDetailDTO> insuredFileBoIdDetailMap) {
        this.insuredFileBoIdDetailMap = insuredFileBoIdDetailMap;
    }

    public Long getSocialTaskId() {
        return socialTaskId;
    }

    public void setSocialTaskId(Long socialTaskId) {
        this.socialTaskId = socialTaskId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }
}
