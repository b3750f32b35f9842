/*
 * Carries one declaration record of a run through the checks and into the message consumers. It
 * holds the ids and names of the record, period and company, the declaration row's business name,
 * modify type and insurance types, and the loaded period, company, rule, rule version, display
 * scheme version and record objects. DclRecordTypeImpl fills the ids and rule data per company and
 * rule row, and the loaded objects are set on it for the checks. The checks write their results
 * into the nested ErrMsg, and ErrMsg.isInvalid decides whether the record may go on. Before the
 * DTO is cached, clearUnusedData drops the loaded objects, so consumers get only the ids, names,
 * flags and messages.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 申报清单参数: one declaration record of a run, for a period, an insured company and one row
 * (business) of the company's declaration rule. It is cached for the message consumers, so the
 * loaded objects are dropped first (clearUnusedData).
 */
public class DclRecordDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The record's id. Like the other ids it is boxed and stays null until it is set.
     */
    private Long dclRecordId;

    private String dclRecordName;

    /**
     * The period and company ids are set by DclRecordTypeImpl when the DTO is made. Unlike
     * currPeriodDy and companyDy, they survive clearUnusedData.
     */
    private Long currPeriodId;

    private Long companyId;

    /**
     * The operation key given to DclRecordTypeImpl, copied into each DTO it builds.
     */
    private String opKey;

    /**
     * Starts as FALSE rather than null. Because it is boxed, setUpdate(null) is still accepted.
     */
    private Boolean update = Boolean.FALSE;

    /**
     * A primitive flag that reads false until it is set.
     */
    private boolean fileEmpty;

    private String dclBizName;

    private String modifyType;

    /**
     * DclRecordTypeImpl sets this from the rule row's haswelfaretype. It stays false on a DTO
     * built for a company without a rule.
     */
    private boolean hasInsurType;

    /**
     * Starts as an empty list and is replaced by the ids of the rule row's insurtypemul entries. A
     * DTO built for a company without a rule keeps the empty list.
     */
    private List<Long> insurTypes = new ArrayList<>();

    private DynamicObject currPeriodDy;

    private DynamicObject companyDy;

    /**
     * The rule object, and on the next field the rule's version row that DclRecordTypeImpl loads
     * by the rule's sourcevid. Both are null when the company has no rule.
     */
    private DynamicObject dclRecordRuleDy;

    private DynamicObject dclRecordRuleVDy;

    /**
     * The display scheme version row, loaded by the scheme's sourcevid. It stays null when the
     * rule row names no scheme.
     */
    private DynamicObject dclDisplayScmVDy;

    private DynamicObject dclRecordDy;

    /**
     * Starts as an ErrMsg with no message, so a new DTO passes isInvalid until a check sets a
     * message.
     */
    private ErrMsg errMsg = new ErrMsg();

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(Long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public String getDclRecordName() {
        return dclRecordName;
    }

    public void setDclRecordName(String dclRecordName) {
        this.dclRecordName = dclRecordName;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public boolean isFileEmpty() {
        return fileEmpty;
    }

    public void setFileEmpty(boolean fileEmpty) {
        this.fileEmpty = fileEmpty;
    }

    public String getDclBizName() {
        return dclBizName;
    }

    public void setDclBizName(String dclBizName) {
        this.dclBizName = dclBizName;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public boolean isHasInsurType() {
        return hasInsurType;
    }

    public void setHasInsurType(boolean hasInsurType) {
        this.hasInsurType = hasInsurType;
    }

    public List<Long> getInsurTypes() {
        return insurTypes;
    }

    public void setInsurTypes(List<Long> insurTypes) {
        this.insurTypes = insurTypes;
    }

    public DynamicObject getCurrPeriodDy() {
        return currPeriodDy;
    }

    public void setCurrPeriodDy(DynamicObject currPeriodDy) {
        this.currPeriodDy = currPeriodDy;
    }

    public DynamicObject getCompanyDy() {
        return companyDy;
    }

    public void setCompanyDy(DynamicObject companyDy) {
        this.companyDy = companyDy;
    }

    public DynamicObject getDclRecordRuleDy() {
        return dclRecordRuleDy;
    }

    public void setDclRecordRuleDy(DynamicObject dclRecordRuleDy) {
        this.dclRecordRuleDy = dclRecordRuleDy;
    }

    public DynamicObject getDclRecordRuleVDy() {
        return dclRecordRuleVDy;
    }

    public void setDclRecordRuleVDy(DynamicObject dclRecordRuleVDy) {
        this.dclRecordRuleVDy = dclRecordRuleVDy;
    }

    public DynamicObject getDclDisplayScmVDy() {
        return dclDisplayScmVDy;
    }

    public void setDclDisplayScmVDy(DynamicObject dclDisplayScmVDy) {
        this.dclDisplayScmVDy = dclDisplayScmVDy;
    }

    public DynamicObject getDclRecordDy() {
        return dclRecordDy;
    }

    public void setDclRecordDy(DynamicObject dclRecordDy) {
        this.dclRecordDy = dclRecordDy;
    }

    public ErrMsg getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(ErrMsg errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * 清除缓存不需要的数据: the loaded objects; the ids, names, flags and messages stay.
     */
    public void clearUnusedData() {
        // Only the six DynamicObject references are cleared, and no other field is touched. Any
        // step that still needs the loaded objects must run before this call, because their
        // getters return null afterwards.
        currPeriodDy = null;
        companyDy = null;
        dclRecordRuleDy = null;
        dclRecordRuleVDy = null;
        dclDisplayScmVDy = null;
        dclRecordDy = null;
    }

    /**
     * 校验信息: one message per check; a DTO with any message is invalid.
     */
    public static class ErrMsg implements Serializable {

        private static final long serialVersionUID = 1L;

        private String periodMsg;

        private String companyMsg;

        private String dclRuleMsg;

        private String dclRecordAuthorizedMsg;

        private String dclRecordMsg;

        private String standardMsg;

        private String mutexLockMsg;

        private String codeRuleMsg;

        private String nameRepeatedMsg;

        private String generateDclRecordMsg;

        private String dclPersonRuleVIdInvalidMsg;

        private String existOtherDclRuleForSamePeriodAndCompanyMsg;

        /**
         * Streams all twelve message fields and returns true as soon as one is accepted by
         * HRStringUtils.isNotEmpty. For example, a DTO whose only message is mutexLockMsg is
         * invalid. A new message field must also be added to this stream, or setting it will not
         * make the DTO invalid.
         */
        public boolean isInvalid() {
            return Stream.of(periodMsg, companyMsg, dclRuleMsg, dclRecordAuthorizedMsg, dclRecordMsg, standardMsg,
                            mutexLockMsg, codeRuleMsg, nameRepeatedMsg, generateDclRecordMsg, dclPersonRuleVIdInvalidMsg,
                            existOtherDclRuleForSamePeriodAndCompanyMsg)
                    .anyMatch(HRStringUtils::isNotEmpty);
        }

        public String getPeriodMsg() {
            return periodMsg;
        }

        public void setPeriodMsg(String periodMsg) {
            this.periodMsg = periodMsg;
        }

        public String getCompanyMsg() {
            return companyMsg;
        }

        public void setCompanyMsg(String companyMsg) {
            this.companyMsg = companyMsg;
        }

        public String getDclRuleMsg() {
            return dclRuleMsg;
        }

        public void setDclRuleMsg(String dclRuleMsg) {
            this.dclRuleMsg = dclRuleMsg;
        }

        public String getDclRecordAuthorizedMsg() {
            return dclRecordAuthorizedMsg;
        }

        public void setDclRecordAuthorizedMsg(String dclRecordAuthorizedMsg) {
            this.dclRecordAuthorizedMsg = dclRecordAuthorizedMsg;
        }

        public String getDclRecordMsg() {
            return dclRecordMsg;
        }

        public void setDclRecordMsg(String dclRecordMsg) {
            this.dclRecordMsg = dclRecordMsg;
        }

        public String getStandardMsg() {
            return standardMsg;
        }

        public void setStandardMsg(String standardMsg) {
            this.standardMsg = standardMsg;
        }

        public String getMutexLockMsg() {
            return mutexLockMsg;
        }

        public void setMutexLockMsg(String mutexLockMsg) {
            this.mutexLockMsg = mutexLockMsg;
        }

        public String getCodeRuleMsg() {
            return codeRuleMsg;
        }

        public void setCodeRuleMsg(String codeRuleMsg) {
            this.codeRuleMsg = codeRuleMsg;
        }

        public String getNameRepeatedMsg() {
            return nameRepeatedMsg;
        }

        public void setNameRepeatedMsg(String nameRepeatedMsg) {
            this.nameRepeatedMsg = nameRepeatedMsg;
        }

        public String getGenerateDclRecordMsg() {
            return generateDclRecordMsg;
        }

        public void setGenerateDclRecordMsg(String generateDclRecordMsg) {
            this.generateDclRecordMsg = generateDclRecordMsg;
        }

        public String getDclPersonRuleVIdInvalidMsg() {
            return dclPersonRuleVIdInvalidMsg;
        }

        public void setDclPersonRuleVIdInvalidMsg(String dclPersonRuleVIdInvalidMsg) {
            this.dclPersonRuleVIdInvalidMsg = dclPersonRuleVIdInvalidMsg;
        }

        public String getExistOtherDclRuleForSamePeriodAndCompanyMsg() {
            return existOtherDclRuleForSamePeriodAndCompanyMsg;
        }

        public void setExistOtherDclRuleForSamePeriodAndCompanyMsg(String existOtherDclRuleForSamePeriodAndCompanyMsg) {
            this.existOtherDclRuleForSamePeriodAndCompanyMsg = existOtherDclRuleForSamePeriodAndCompanyMsg;
        }
    }
}
