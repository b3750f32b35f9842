/*
 * Helper for social insurance repay detail records, built around string constants that name the
 * repay-detail, generation-record and generation-detail entities and their fields. Static methods
 * batch-load repay details by file business ID, period and task, and write per-person generation
 * errors against a generation record. They also build the list view that shows those errors, read
 * the negative-amount handling parameter and narrow a filter to permitted orgs. A separate group
 * resolves which non-current insurance file version was in force at a period's end date. The
 * methods share no mutable state, and each call runs its own query or save.
 */
package kd.sit.hcsi.business.declare.repay;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保补缴明细帮助类
 */
public class SinSurRePayDetServiceHelper {

    private static final Log log = LogFactory.getLog(SinSurRePayDetServiceHelper.class);

    // 补缴明细参数配置ID
    private static final Long SIN_SUR_REPAY_DET_CFG_ID = 2448751201093751808L;

    public static final String SCOPE_WELFAREPAYER = "welfarepayer";
    public static final String SCOPE_ADMINORG = "adminorg";

    /** 人员范围 - 参保档案 */
    public static final String SCOPE_SINSURFILE = "sinsurfile";

    /**
     * 基础数据定义
     */

    // 参保档案
    public static final String SINSUR_FILE = "sinsurfile";
    // 参保险种
    public static final String INSURANCE_ITEM = "insuranceitem";
    // 应缴补缴期间
    public static final String REPAY_PERIOD = "repayperiod";
    // 实缴期间
    public static final String PAY_PERIOD = "payperiod";
    // 应缴补缴金额
    public static final String REPAY_AMOUNT = "repayamount";
    // 补缴原因
    public static final String REPAY_REASON = "repayresaon";
    // 补缴状态
    public static final String REPAY_STATUS = "repaystatus";
    /**
     * The two repay status values: queryUndopayRepayDetails filters on undopay, and
     * queryRepaidAmountDetails filters on repaid.
     */
    public static final String REPAY_STATUS_UNDOPAY = "undopay";
    public static final String REPAY_STATUS_REPAID = "repaid";
    // 参保任务
    public static final String SINSUR_TASK = "sinsurtask";
    // 数据来源
    public static final String DATA_SOURCE = "datasource";
    /**
     * Values stored in the datasource field, one per way a repay detail can be created: form,
     * calculation, API or import.
     */
    public static final String DATA_SOURCE_FORMCREATE = "formcreate";
    // 参保数据核算生成补缴明细
    public static final String DATA_SOURCE_REPAYCAL = "repaycal";
    // API 接口创建补缴明细
    public static final String DATA_SOURCE_API = "api";
    // 参保补缴明细导入
    public static final String DATA_SOURCE_IMPORT = "import";
    // 是否触发补缴
    public static final String DO_BATCH_REPAY_CAL = "dobatchrepaycal";
    // 补缴核算规则
    public static final String REPAY_CAL_RULES = "repayCalRules";

    /**
     * API 相关
     */
    public static final String CAL_SERVICE_APP_ID = "sitcs";
    /**
     * Together with CAL_SERVICE_APP_ID, these name the remote calculation service and the method
     * to invoke on it.
     */
    public static final String CAL_SERVICE_NAME = "SocInsuranceCalService";
    public static final String CAL_SERVICE_METHOD = "calSocialInsuranceService";


    /**
     * 数据库实体
     */
    // 补缴明细实体
    public static final String ENTITY_REPAY_DET = "hcsi_sinsurrepaydet";
    // 补缴明细生成记录主实体
    public static final String ENTITY_REPAY_RECORD = "hcsi_sinsurrepayrecord";
    // 生成状态 0-计算中，1-完成
    public static final String RECORD_GEN_STATUS = "genstatus";
    /**
     * The generation status is stored as the strings "0" and "1", not as numbers, so any
     * comparison must use these constants.
     */
    public static final String GEN_STATUS_CALCULATING = "0";
    public static final String GEN_STATUS_COMPLETED = "1";
    // 成功数量
    public static final String RECORD_SUCCESS_COUNT ="successcount";
    // 失败数量
    public static final String RECORD_FAIL_COUNT = "failcount";
    // 生成耗时
    public static final String RECORD_GEN_DURATION = "genduration";
    // 开始时间
    public static final String RECORD_START_TIME = "starttime";
    // 结束时间
    public static final String RECORD_END_TIME = "endtime";

    /**
     * 缓存相关
     */
    public static final String CACHE_SUCCESS_COUNT = "repaySuccessCount";
    /**
     * Cache keys for the running success, fail and no-need-repay counters; the batch variants keep
     * batch totals apart from these.
     */
    public static final String CACHE_FAIL_COUNT = "repayFailCount";
    // 批量生成补缴明细 - 成功数量
    public static final String CACHE_BATCH_SUCCESS_COUNT = "batchSuccessCount";
    // 批量生成补缴明细 - 失败数量
    public static final String CACHE_BATCH_FAIL_COUNT = "batchFailCount";
    // 批量生成补缴明细 - 无需补缴数量
    public static final String CACHE_BATCH_NO_NEED_REPAY_COUNT = "batchNoNeedRepayCount";
    public static final String CACHE_NO_NEED_REPAY_COUNT = "repayNoNeedRepayCount";

    /**
     * 计算来源
     */
    // 计算来源 - 表单创建
    public static final String CAL_SOURCE_FORM = "form";
    // 计算来源 - API创建
    public static final String CAL_SOURCE_API = "api";

    // 记录实体字段
    // 计算来源
    public static final String RECORD_CAL_SOURCE = "calsource";
    // 对应参保档案人员范围
    public static final String RECORD_PERSON_SCOPE = "personscope";
    // 补缴原因
    public static final String RECORD_REPAY_REASON = "repayresaon";
    // 实缴期间
    public static final String RECORD_PAY_PERIOD = "payperiod";
    // 错误信息
    public static final String RECORD_ERROR_MSG = "errormsg";
    // 无需补缴数量
    public static final String RECORD_NO_NEED_REPAY_COUNT = "noneedrepaycount";

    // 记录实体字段 - 编号
    public static final String RECORD_NUMBER = "number";

    // 记录实体字段 - 多选字段
    public static final String RECORD_WELFAREPAYER_MUL = "welfarepayermul";
    /**
     * Multi-select fields on the generation record that hold the chosen payers, admin orgs,
     * welfare types and repay periods.
     */
    public static final String RECORD_ADMINORG_MUL = "adminorgmul";
    public static final String RECORD_WELFARETYPE_MUL = "welfaretypemul";
    public static final String RECORD_REPAY_PERIOD_MUL = "repayperiodmul";

    // 生成详情实体字段
    public static final String DETAIL_SINSUR_FILE_V = "sinsurfilev";
    /**
     * writeCalReportDetails sets these fields with matching string literals, so a field renamed
     * here must also be renamed there.
     */
    public static final String DETAIL_EMPLOYEE = "employee";
    public static final String DETAIL_SINSUR_PERIOD = "sinsurperiod";
    public static final String DETAIL_WELFARE_PAYER = "welfarepayer";
    public static final String DETAIL_SINSUR_STD = "sinsurstd";
    public static final String DETAIL_FAIL_REASON = "failreason";
    public static final String DETAIL_INSURANCE_ITEM = "insuranceitem";
    public static final String DETAIL_FAIL_TYPE = "failtype";
    public static final String DETAIL_REPAY_RECORD = "sinsurrepayrecord";

    /**
     * 写入补缴明细生成错误详情
     *
     * @param recordId   补缴明细生成记录ID
     * @param errorInfos 错误详情列表
     */
    public static void writeCalReportDetails(Long recordId, List<RepayCalErrorInfo> errorInfos) {
        // Returns at once on null or empty input, so no IDs are allocated and nothing is saved.
        if (errorInfos == null || errorInfos.isEmpty()) {
            return;
        }

        log.info("写入计算报告详情, recordId={}, errorCount={}", recordId, errorInfos.size());

        // Uses one helper for both building the empty objects and the final batch save.
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_sinsurgendetail");
        DynamicObject[] detailDys = new DynamicObject[errorInfos.size()];

        // 批量生成ID
        long[] ids = DB.genLongIds("hcsi_sinsurgendetail", errorInfos.size());

        for (int i = 0; i < errorInfos.size(); i++) {
            RepayCalErrorInfo errorInfo = errorInfos.get(i);
            // Each object starts empty from the entity definition, and only the fields set below
            // are filled.
            DynamicObject detailDy = detailHelper.generateEmptyDynamicObject();

            // 设置ID
            detailDy.set("id", ids[i]);

            // 设置基础信息关联字段
            detailDy.set("sinsurfilev", errorInfo.getFileVId());
            detailDy.set("employee", errorInfo.getEmployeeId());
            detailDy.set("sinsurperiod", errorInfo.getPeriodId());
            detailDy.set("welfarepayer", errorInfo.getWelfarepayerId());
            detailDy.set("sinsurstd", errorInfo.getSinsurstdvId());

            // 设置错误原因（超过255字符截断）
            String errorMsg = errorInfo.getErrorMsg();
            // Keeps the first 255 characters, so a 300-character message is stored as characters 0
            // to 254; a null message is stored as null.
            if (errorMsg != null && errorMsg.length() > 255) {
                errorMsg = errorMsg.substring(0, 255);
            }
            detailDy.set("failreason", errorMsg);

            // 设置险种和失败类型
            detailDy.set("insuranceitem", errorInfo.getItemId());
            detailDy.set("failtype", errorInfo.getFailType());

            // 关联补缴明细生成记录
            detailDy.set("sinsurrepayrecord", recordId);

            // All rows are collected first and then saved in one batch call, so rows are not
            // written one by one.
            detailDys[i] = detailDy;
        }

        // 批量保存
        detailHelper.save(detailDys);
    }

    /**
     * 获取补缴明细生成详情列表参数
     *
     * @param reportId 补缴明细生成记录ID
     * @return ListShowParameter
     */
    public static ListShowParameter getSinsurGenDetailForm(Long reportId) {
        // Passes a null fail type, which means the list shows every error row of the record.
        return getSinsurGenDetailForm(reportId, null);
    }


    public static ListShowParameter getSinsurGenDetailForm(Long reportId, String failType) {
        ListShowParameter showParameter = new ListShowParameter();
        // Always limits the list to rows linked to the given record; a non-null fail type adds an
        // AND condition on failtype.
        QFilter qFilter = new QFilter(DETAIL_REPAY_RECORD, "=", reportId);
        if (failType != null) {
            qFilter.and(DETAIL_FAIL_TYPE, "=", failType);
        }
        // Opens the hcsi_detailrepaylist list in a new main tab, passing reportId as a custom
        // parameter along with the filter.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hcsi_detailrepaylist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("reportId", reportId);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        return showParameter;
    }

    /**
     * 负数处理方式是否为保存为0
     */
    public static boolean minusDeal() {
        // Stays false when the service returns no parameter map.
        boolean minusDeal = false;
        try {
            Map<String, Object> paramMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(
                    "swc", "hsbs", "IHSBSSalaryParameterService", "getSalaryParam", new Object[]{SIN_SUR_REPAY_DET_CFG_ID});

            if (paramMap != null) {
                // The result is true only when minusdeal equals "savezero"; any other value, or a
                // missing one, gives false.
                minusDeal = SITStringUtils.equals("savezero", (String)paramMap.get("minusdeal"));
            }
        } catch (Exception ex) {
            // The error is logged and then rethrown, so a failed service call reaches the caller
            // and is not reported as false.
            log.error("invokeBizService error cause by：{}", ex.getMessage());
            throw ex;
        }
        return minusDeal;
    }

    /**
     * 批量查询应缴未缴补缴明细
     *
     * @param fileBoIds 文件 BoId 集合
     * @param periodIds 实缴期间 ID 集合
     * @return 应缴未缴明细数据集
     */
    public static DynamicObject[] queryUndopayRepayDetails(Set<Long> fileBoIds, Set<Long> periodIds) {
        // Loads confirmed, enabled details whose file business ID and actual pay period are both
        // in the given sets and whose status is undopay.
        HRBaseServiceHelper repayHelper = new HRBaseServiceHelper(ENTITY_REPAY_DET);
        String fileBoIdField = "sinsurfile.boid";
        String selectFields = "id," + fileBoIdField + "," + INSURANCE_ITEM + "," + REPAY_AMOUNT + "," + REPAY_STATUS + "," + SINSUR_TASK;
        QFilter filter = new QFilter(fileBoIdField, "in", fileBoIds);
        filter.and(PAY_PERIOD, "in", periodIds);
        filter.and(REPAY_STATUS, "=", REPAY_STATUS_UNDOPAY);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        return repayHelper.load(selectFields, new QFilter[]{filter});
    }

    /**
     * 批量查询参保任务关联的补缴明细
     *
     * @param fileBoIds    文件 BoId 集合
     * @param sinSurTaskIds 参保任务 ID 集合
     * @return 补缴明细数据集
     */
    public static DynamicObject[] queryRepaidRepayDetails(Set<Long> fileBoIds, Set<Long> sinSurTaskIds) {
        // Applies no repay status condition, so details linked to the tasks come back whether they
        // are undopay or repaid.
        HRBaseServiceHelper repayHelper = new HRBaseServiceHelper(ENTITY_REPAY_DET);
        String fileBoIdField = "sinsurfile.boid";
        QFilter filter = new QFilter(fileBoIdField, "in", fileBoIds);
        filter.and(SINSUR_TASK, "in", sinSurTaskIds);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        String selectFields = "id," + fileBoIdField + "," + REPAY_STATUS + "," + SINSUR_TASK;
        return repayHelper.load(selectFields, new QFilter[]{filter});
    }

    /**
     * 批量查询已补缴金额明细
     *
     * @param fileBoIds 文件 BoId 集合
     * @param periodId  应缴补缴期间 ID
     * @return 已补缴金额明细数据集
     */
    public static DynamicObject[] queryRepaidAmountDetails(Set<Long> fileBoIds, Long periodId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_REPAY_DET);
        String fileBoIdField = "sinsurfile.boid";
        // Reads the insurance type attribute ID through the insurance item, so callers can group
        // repaid amounts by attribute and not by single item.
        String attrIdField = INSURANCE_ITEM + ".insurancetypeattr.id";
        String selectFields = fileBoIdField + "," + attrIdField + "," + REPAY_AMOUNT;
        QFilter filter = new QFilter(fileBoIdField, "in", fileBoIds);
        // Matches the repay period exactly, unlike the other queries, which use the actual pay
        // period or the task.
        filter.and(REPAY_PERIOD, "=", periodId);
        filter.and(REPAY_STATUS, "=", REPAY_STATUS_REPAID);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        return helper.load(selectFields, new QFilter[]{filter});
    }

    /**
     * 为QFilter添加权限过滤
     *
     * @param entityNum     实体编号
     * @param checkRightAppId 校验权限应用ID
     * @param filter         原始过滤器
     */
    public static void addAuthorFilter(String entityNum, String checkRightAppId, QFilter filter) {
        // Looks up the orgs the user may access for this app and entity.
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(checkRightAppId, entityNum, "47150e89000000ac");
        // The filter is left unchanged when no result comes back or when the user has permission
        // on all orgs.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            // Changes the caller's filter in place; nothing is returned.
            filter.and(new QFilter("org", "in", hasPermOrgs));
        }
    }

    /**
     * 批量加载档案的非当前版本，当前版本已废弃的档案不加载
     *
     * @param fileBoIds 文件 BoId 集合
     * @return 版本列表映射（BoId -> 该 BoId 对应的非当前版本）
     */
    public static Map<Long, List<DynamicObject>> queryAllFileVersions(Set<Long> fileBoIds) {
        // The fileBoIds argument must not be null, because its size is read before the empty
        // check.
        Map<Long, List<DynamicObject>> versionMap = new HashMap<>(fileBoIds.size());

        // An empty set returns an empty map without running a query.
        if (fileBoIds.isEmpty()) {
            return versionMap;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter filter = new QFilter("boid", "in", fileBoIds);
        // Only versions whose datastatus is "1" or "0" are loaded.
        filter.and(new QFilter("datastatus", "in", new String[] {"1", "0"}));

        DynamicObject[] versions = helper.load("id,boid,bsed,bsled,welfarepayer,welfarepayertheory,sinsurstd,iscurrentversion,status,datastatus,sinsurstatus", new QFilter[]{filter});

        // The first pass finds every business ID whose current version has status "E"; the second
        // pass then drops every version of those IDs.
        Set<Long> abandonedBoIds = new HashSet<>(16);
        for (DynamicObject version : versions) {
            if (version.getBoolean("iscurrentversion") && "E".equals(version.getString("status"))) {
                abandonedBoIds.add(version.getLong("boid"));
            }
        }

        for (DynamicObject version : versions) {
            Long boId = version.getLong("boid");
            // Only non-current versions are kept, so the map never holds a file's current version.
            if (!abandonedBoIds.contains(boId) && !version.getBoolean("iscurrentversion")) {
                // Versions keep the load order, and a business ID with no remaining version has no
                // key in the map.
                versionMap.computeIfAbsent(boId, k -> new ArrayList<>(10)).add(version);
            }
        }

        return versionMap;
    }

    /**
     * 从本地列表中找到匹配日期的版本
     *
     * @param versions       版本列表
     * @param periodEndDate  应缴补缴期间结束日期
     * @return 匹配的版本，如果未找到则返回null
     */
    public static DynamicObject findMatchedVersion(List<DynamicObject> versions, Date periodEndDate) {
        // Returns the first version whose bsed to bsled range contains the date, with both ends
        // included; for example, an end date equal to bsled matches.
        for (DynamicObject version : versions) {
            Date bsed = version.getDate("bsed");
            Date bsled = version.getDate("bsled");
            // Versions missing either bound are skipped, and periodEndDate must be non-null
            // because it is compared for each fully dated version.
            if (bsed != null && bsled != null &&
                    !periodEndDate.before(bsed) &&
                    !periodEndDate.after(bsled)) {
                return version;
            }
        }
        // Null means no version covers the date, and callers must handle it.
        return null;
    }

    /**
     * 查询指定社保期间的结束日期
     */
    public static Map<Long, Date> queryPeriodEndDates(Set<Long> periodIds) {
        Map<Long, Date> dateMap = new HashMap<>(periodIds.size());

        // Empty input returns an empty map with no query.
        if (periodIds.isEmpty()) {
            return dateMap;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurperiod");
        QFilter filter = new QFilter("id", "in", periodIds);

        DynamicObject[] periods = helper.load("id,enddate", new QFilter[]{filter});
        for (DynamicObject period : periods) {
            // Period IDs that are not found have no key in the map, and a period without an end
            // date maps to null.
            dateMap.put(period.getLong("id"), period.getDate("enddate"));
        }

        return dateMap;
    }
}
