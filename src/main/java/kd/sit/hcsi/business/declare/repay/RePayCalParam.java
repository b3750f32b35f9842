/*
 * Mutable carrier for every input to a repayment calculation plus the record ID it yields.
 * RePayCalApiService fills it from a request map, sets the source, and reads recordId back after
 * RePayCalService runs. Setters store references exactly as given, so collections passed in are
 * shared with the caller, not copied.
 */
package kd.sit.hcsi.business.declare.repay;

import java.util.List;
import java.util.Set;

/**
 * 补缴计算入参模型
 */
public class RePayCalParam {

    /**
     * 人员范围条件，可选值：welfarepayer（参保单位）/ adminorg（行政组织）/ sinsurfile（社保档案）
     * 必填，决定以哪种方式筛选社保档案
     */
    private String personScope;

    /**
     * 参保单位ID集合
     * personScope为welfarepayer时必填，标识从哪个参保单位范围获取人员
     */
    private Set<Long> welfarepayerIds;

    /**
     * 行政组织ID集合
     * personScope为adminorg时必填，标识从哪个行政组织范围获取人员
     */
    private Set<Long> adminorgIds;

    /**
     * 社保档案ID集合
     * personScope为sinsurfile时必填，直接指定要补缴的社保档案
     */
    private Set<Long> sinsurfileIds;

    /**
     * 险种ID集合（必填）
     */
    private Set<Long> welfareTypeIds;

    /**
     * 补缴期间ID集合
     */
    private Set<Long> repayPeriodIds;

    /**
     * 实际缴纳期间ID（必填）
     */
    private Long payPeriodId;

    /**
     * 参保险种属性ID集合（可选）
     */
    private List<Long> insurancePropIds;

    /**
     * 补缴原因
     */
    private String repayReason;

    /**
     * 补缴记录单ID
     */
    private Long recordId;

    /**
     * 补缴计算规则（可选）
     */
    private String repayCalRules;

    /**
     * 计算来源标识，如 api（调用接口）
     */
    private String calSource;

    /**
     * 权限控制应用标识（可选）
     */
    private String checkRightAppId;

    /**
     * 页面标识
     */
    private String pageId;

    /**
     * 页面ID
     */
    public String getPageId() {
        // buildParam never sets pageId, so on the API path it remains null.
        return pageId;
    }
    /**
     * 设置页面ID
     * @param pageId
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
    /**
     * 获取人员范围条件
     *
     * @return 人员范围条件
     */
    public String getPersonScope() {
        return personScope;
    }

    /**
     * 设置人员范围条件
     *
     * @param personScope 人员范围条件
     */
    public void setPersonScope(String personScope) {
        // The value is stored unchecked; the three allowed values are enforced only by
        // RePayCalApiService.validateParams.
        this.personScope = personScope;
    }

    /**
     * 获取参保单位ID集合
     *
     * @return 参保单位ID集合
     */
    public Set<Long> getWelfarepayerIds() {
        return welfarepayerIds;
    }

    /**
     * 设置参保单位ID集合
     *
     * @param welfarepayerIds 参保单位ID集合
     */
    public void setWelfarepayerIds(Set<Long> welfarepayerIds) {
        // toLongSet yields null when the request omits the key, so this may hold null rather than
        // an empty set.
        this.welfarepayerIds = welfarepayerIds;
    }

    /**
     * 获取行政组织ID集合
     *
     * @return 行政组织ID集合
     */
    public Set<Long> getAdminorgIds() {
        return adminorgIds;
    }

    /**
     * 设置行政组织ID集合
     *
     * @param adminorgIds 行政组织ID集合
     */
    public void setAdminorgIds(Set<Long> adminorgIds) {
        // This set is non-empty only when personScope is adminorg; otherwise it may be null or
        // whatever the request carried.
        this.adminorgIds = adminorgIds;
    }

    /**
     * 获取社保档案ID集合
     *
     * @return 社保档案ID集合
     */
    public Set<Long> getSinsurfileIds() {
        return sinsurfileIds;
    }

    /**
     * 设置社保档案ID集合
     *
     * @param sinsurfileIds 社保档案ID集合
     */
    public void setSinsurfileIds(Set<Long> sinsurfileIds) {
        // This set is the one required when personScope is sinsurfile. For the other scopes it is
        // passed through as given, or left null.
        this.sinsurfileIds = sinsurfileIds;
    }

    /**
     * 获取险种ID集合
     *
     * @return 险种ID集合
     */
    public Set<Long> getWelfareTypeIds() {
        return welfareTypeIds;
    }

    /**
     * 设置险种ID集合
     *
     * @param welfareTypeIds 险种ID集合
     */
    public void setWelfareTypeIds(Set<Long> welfareTypeIds) {
        // The API checks that this set is non-empty, but it may still contain a null element if
        // the request list had one.
        this.welfareTypeIds = welfareTypeIds;
    }

    /**
     * 获取补缴期间ID集合
     *
     * @return 补缴期间ID集合
     */
    public Set<Long> getRepayPeriodIds() {
        return repayPeriodIds;
    }

    /**
     * 设置补缴期间ID集合
     *
     * @param repayPeriodIds 补缴期间ID集合
     */
    public void setRepayPeriodIds(Set<Long> repayPeriodIds) {
        // As with the insurance type IDs, this set is non-empty after API validation, and its
        // duplicates are already collapsed.
        this.repayPeriodIds = repayPeriodIds;
    }

    /**
     * 获取实际缴纳期间ID
     *
     * @return 实际缴纳期间ID
     */
    public Long getPayPeriodId() {
        return payPeriodId;
    }

    /**
     * 设置实际缴纳期间ID
     *
     * @param payPeriodId 实际缴纳期间ID
     */
    public void setPayPeriodId(Long payPeriodId) {
        // This value is non-null after API validation; it is parsed by toLong from either a Long
        // or its string form.
        this.payPeriodId = payPeriodId;
    }

    /**
     * 获取补缴原因
     *
     * @return 补缴原因
     */
    public String getRepayReason() {
        return repayReason;
    }

    /**
     * 设置补缴原因
     *
     * @param repayReason 补缴原因
     */
    public void setRepayReason(String repayReason) {
        // The repayment reason is not validated and may be null.
        this.repayReason = repayReason;
    }

    /**
     * 获取补缴记录单ID
     *
     * @return 补缴记录单ID
     */
    public Long getRecordId() {
        return recordId;
    }

    /**
     * 设置补缴记录单ID
     *
     * @param recordId 补缴记录单ID
     */
    public void setRecordId(Long recordId) {
        // recordId is the only field not filled from the request. calculate reads it back after
        // the service call and returns it to the API caller.
        this.recordId = recordId;
    }

    /**
     * 获取参保险种属性ID集合
     *
     * @return 参保险种属性ID集合
     */
    public List<Long> getInsurancePropIds() {
        return insurancePropIds;
    }

    /**
     * 设置参保险种属性ID集合
     *
     * @param insurancePropIds 参保险种属性ID集合
     */
    public void setInsurancePropIds(List<Long> insurancePropIds) {
        // This field stays a List, so duplicates and request order are preserved. It is null when
        // the request omitted the key.
        this.insurancePropIds = insurancePropIds;
    }

    /**
     * 获取补缴计算规则
     *
     * @return 补缴计算规则
     */
    public String getRepayCalRules() {
        return repayCalRules;
    }

    /**
     * 设置补缴计算规则
     *
     * @param repayCalRules 补缴计算规则
     */
    public void setRepayCalRules(String repayCalRules) {
        // The raw string is stored unparsed; nothing here interprets its format.
        this.repayCalRules = repayCalRules;
    }

    /**
     * 获取计算来源标识
     *
     * @return 计算来源标识
     */
    public String getCalSource() {
        return calSource;
    }

    /**
     * 设置计算来源标识
     *
     * @param calSource 计算来源标识
     */
    public void setCalSource(String calSource) {
        // The API path always sets this to "api" after building the param.
        this.calSource = calSource;
    }

    /**
     * 获取权限控制应用标识
     *
     * @return 权限控制应用标识
     */
    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    /**
     * 设置权限控制应用标识
     *
     * @param checkRightAppId 权限控制应用标识
     */
    public void setCheckRightAppId(String checkRightAppId) {
        // This field is optional and passed through unchanged; it is null when absent from the
        // request.
        this.checkRightAppId = checkRightAppId;
    }
}
