/*
 * Carries, as a serializable bean, what the person page of one declaration record keeps between
 * requests: the record's name, id and status, the insured company and the period each as name and
 * id, the modify type, the display scheme version, the insurance items, the business name and the
 * rule's ids. It has no logic; every field has one getter and one setter. The ids are primitive
 * longs, so an unset id reads 0, while the strings and the item list stay null until they are set.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 申报名单页面缓存: what the person page of one declaration record keeps about the record. dclRuleVId
 * is the current version of the record's rule, dclRuleVIdInRecord the version the record was made by.
 */
public class DclPersonCacheDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dclRecordName;

    private long dclRecordId;

    private String dclStatus;

    private String insuredCompanyName;

    private long insuredCompanyId;

    private String periodName;

    private long periodId;

    /**
     * A string code. DclPersonService.createInsureType chooses the insure-type columns from it:
     * "1" and "2" give one column, "3" one, "4" two, and any other value none.
     */
    private String modifyType;

    /**
     * Id of the display scheme version whose field keys and names decide the columns of the person
     * list.
     */
    private long dclDisplayScmVId;

    /**
     * Ids of the insurance items that get their own columns.
     * DclPersonService.getDclPersonFieldsByRecordIdFormDB makes one field per id and drops any id
     * it cannot find. The list is stored as passed.
     */
    private List<Long> insuranceItemIds;

    private String dclBizName;

    private long dclRuleId;

    private long dclRuleVId;

    /**
     * Compared with dclRuleVId. For example, dclRuleVId 12 with dclRuleVIdInRecord 10 means the
     * rule now has a version other than the one that made the record, while equal values mean the
     * record matches the current rule.
     */
    private long dclRuleVIdInRecord;

    public String getDclRecordName() {
        return dclRecordName;
    }

    public void setDclRecordName(String dclRecordName) {
        this.dclRecordName = dclRecordName;
    }

    public long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public String getDclStatus() {
        return dclStatus;
    }

    public void setDclStatus(String dclStatus) {
        this.dclStatus = dclStatus;
    }

    public String getInsuredCompanyName() {
        return insuredCompanyName;
    }

    public void setInsuredCompanyName(String insuredCompanyName) {
        this.insuredCompanyName = insuredCompanyName;
    }

    public long getInsuredCompanyId() {
        return insuredCompanyId;
    }

    public void setInsuredCompanyId(long insuredCompanyId) {
        this.insuredCompanyId = insuredCompanyId;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public long getDclDisplayScmVId() {
        return dclDisplayScmVId;
    }

    public void setDclDisplayScmVId(long dclDisplayScmVId) {
        this.dclDisplayScmVId = dclDisplayScmVId;
    }

    public List<Long> getInsuranceItemIds() {
        return insuranceItemIds;
    }

    public void setInsuranceItemIds(List<Long> insuranceItemIds) {
        this.insuranceItemIds = insuranceItemIds;
    }

    public String getDclBizName() {
        return dclBizName;
    }

    public void setDclBizName(String dclBizName) {
        this.dclBizName = dclBizName;
    }

    public long getDclRuleId() {
        return dclRuleId;
    }

    public void setDclRuleId(long dclRuleId) {
        this.dclRuleId = dclRuleId;
    }

    public long getDclRuleVId() {
        return dclRuleVId;
    }

    public void setDclRuleVId(long dclRuleVId) {
        this.dclRuleVId = dclRuleVId;
    }

    public long getDclRuleVIdInRecord() {
        return dclRuleVIdInRecord;
    }

    public void setDclRuleVIdInRecord(long dclRuleVIdInRecord) {
        this.dclRuleVIdInRecord = dclRuleVIdInRecord;
    }
}
