/*
 * Checks and runs a repayment calculation requested through an external API. calculate first calls
 * validateParams, which returns a localized message for the first problem found, or null if none.
 * Only then does buildParam convert the raw request map into a RePayCalParam, which calculate
 * marks with source "api" and passes to RePayCalService. The record ID is read back from that same
 * param object and returned as the only entry of a success response. Any exception during building
 * or calculation becomes a fail response instead of propagating.
 */
package kd.sit.hcsi.business.declare.repay;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 补缴计算API服务
 * <p>
 * 关键入参由调用方通过API调用传入：
 * - 人员范围条件（参保单位/行政组织/社保档案）
 * - 补缴险种信息（险种ID）
 * - 补缴期间、实际缴纳期间
 * - 补缴原因
 * 外部接口API调用
 */
public class RePayCalApiService {
    private static final Log log = LogFactory.getLog(RePayCalApiService.class);

    private static final String SYSTEM_TYPE = "sit-hcsi-business";

    // ======================== 请求参数 key ========================
    private static final String KEY_PERSON_SCOPE = "personScope";
    private static final String KEY_WELFAREPAYER_IDS = "welfarepayerIds";
    private static final String KEY_ADMINORG_IDS = "adminorgIds";
    private static final String KEY_SINSURFILE_IDS = "sinsurfileIds";
    private static final String KEY_WELFARE_TYPE_IDS = "welfareTypeIds";
    private static final String KEY_REPAY_PERIOD_IDS = "repayPeriodIds";
    private static final String KEY_PAY_PERIOD_ID = "payPeriodId";
    private static final String KEY_REPAY_REASON = "repayReason";
    private static final String KEY_REPAY_CAL_RULES = "repayCalRules";
    private static final String KEY_INSURANCE_PROP_IDS = "insurancePropIds";
    private static final String KEY_CHECK_RIGHT_APP_ID = "checkRightAppId";

    // ======================== 核心计算入口 ========================

    /**
     * 执行补缴计算
     *
     * @param params 包含全部计算参数的Map
     * @return 计算结果
     */
    public HrApiResponse<List<Map<String, Object>>> calculate(Map<String, Object> params) {
        // 1. 参数校验
        String validateMsg = validateParams(params);
        // A non-null message means validation failed, so the calculation never starts and that
        // message is returned unchanged.
        if (validateMsg != null) {
            return HrApiResponse.fail(validateMsg);
        }

        try {
            // 2. 构建计算参数
            RePayCalParam param = buildParam(params);
            // The source is fixed here rather than read from the request, so every call through
            // this entry is marked as api.
            param.setCalSource("api");

            // 3. 执行计算
            RePayCalService service = new RePayCalService();
            service.calculate(param);

            // 4. 返回结果：补缴记录单ID
            java.util.Map<String, Object> resultData = new HashMap<String, Object>(2);
            // recordId is read from the param after service.calculate returns, so it is whatever
            // value the service left there, possibly null.
            resultData.put("recordId", param.getRecordId());
            return HrApiResponse.success(Collections.singletonList(resultData));
        } catch (Exception e) {
            // This also catches ClassCastException or NumberFormatException thrown by buildParam
            // on badly typed input. Such errors are logged at info level and returned as a fail
            // response whose text embeds e.getMessage().
            log.info("补缴计算API异常", e);
            return HrApiResponse.fail(MessageFormat.format(
                    ResManager.loadKDString("补缴计算异常：{0}。", "RePayCalApiService_8", SYSTEM_TYPE,
                            new Object[] {}),
                    e.getMessage()));
        }
    }

    // ======================== 参数校验 ========================

    @SuppressWarnings("unchecked")
    private String validateParams(Map<String, Object> params) {
        // Checks run in a fixed order and stop at the first failure: scope, scope IDs, repayment
        // periods, pay period, then insurance types.
        if (params == null || params.isEmpty()) {
            return ResManager.loadKDString("参数不能为空。", "RePayCalApiService_0", SYSTEM_TYPE, new Object[] {});
        }

        // 人员范围条件必填
        String personScope = (String) params.get(KEY_PERSON_SCOPE);
        if (personScope == null || personScope.isEmpty()) {
            return ResManager.loadKDString(
                    "personScope（人员范围）不能为空，可选值：welfarepayer/adminorg/sinsurfile。",
                    "RePayCalApiService_1", SYSTEM_TYPE, new Object[] {});
        }

        // Only the ID collection for the chosen scope is required; the other two may be absent.
        // Any other value, including a different letter case such as "AdminOrg", fails with the
        // invalid-value message.
        switch (personScope) {
            case "welfarepayer":
                // isEmptyCollection treats a non-collection value as empty, so a single number is
                // refused here rather than turned into null by toLongSet.
                if (isEmptyCollection(params.get(KEY_WELFAREPAYER_IDS))) {
                    return ResManager.loadKDString("personScope=welfarepayer时，welfarepayerIds（参保单位ID集合）不能为空。",
                            "RePayCalApiService_2", SYSTEM_TYPE, new Object[] {});
                }
                break;
            case "adminorg":
                if (isEmptyCollection(params.get(KEY_ADMINORG_IDS))) {
                    return ResManager.loadKDString("personScope=adminorg时，adminorgIds（行政组织ID集合）不能为空。",
                            "RePayCalApiService_3", SYSTEM_TYPE, new Object[] {});
                }
                break;
            case "sinsurfile":
                if (isEmptyCollection(params.get(KEY_SINSURFILE_IDS))) {
                    return ResManager.loadKDString("personScope=sinsurfile时，sinsurfileIds（社保档案ID集合）不能为空。",
                            "RePayCalApiService_4", SYSTEM_TYPE, new Object[] {});
                }
                break;
            default:
                return ResManager.loadKDString(
                        "personScope值无效，可选值：welfarepayer/adminorg/sinsurfile。",
                        "RePayCalApiService_5", SYSTEM_TYPE, new Object[] {});
        }

        // 补缴期间集合必填
        if (isEmptyCollection(params.get(KEY_REPAY_PERIOD_IDS))) {
            return ResManager.loadKDString("repayPeriodIds（补缴期间ID集合）不能为空。", "RePayCalApiService_6", SYSTEM_TYPE,
                    new Object[] {});
        }

        // 实际缴纳期间必填
        if (params.get(KEY_PAY_PERIOD_ID) == null) {
            return ResManager.loadKDString("payPeriodId（实际缴纳期间ID）不能为空。", "RePayCalApiService_7", SYSTEM_TYPE,
                    new Object[] {});
        }

        // 险种ID集合必填
        if (isEmptyCollection(params.get(KEY_WELFARE_TYPE_IDS))) {
            return ResManager.loadKDString("welfareTypeIds（险种ID集合）不能为空。", "RePayCalApiService_9", SYSTEM_TYPE,
                    new Object[] {});
        }

        // A null result is the only signal that calculate may proceed.
        return null; // 校验通过
    }

    // ======================== 参数构建 ========================

    private RePayCalParam buildParam(Map<String, Object> params) {
        // buildParam relies on validateParams having passed. It casts string fields directly, so a
        // non-string value throws ClassCastException, which calculate catches.
        RePayCalParam param = new RePayCalParam();

        // personScope（人员范围条件）
        param.setPersonScope((String) params.get(KEY_PERSON_SCOPE));

        // welfarepayerIds（参保单位ID集合）
        param.setWelfarepayerIds(toLongSet(params.get(KEY_WELFAREPAYER_IDS)));

        // adminorgIds（行政组织ID集合）
        param.setAdminorgIds(toLongSet(params.get(KEY_ADMINORG_IDS)));

        // sinsurfileIds（社保档案ID集合）
        param.setSinsurfileIds(toLongSet(params.get(KEY_SINSURFILE_IDS)));

        // welfareTypeIds（险种ID集合）
        param.setWelfareTypeIds(toLongSet(params.get(KEY_WELFARE_TYPE_IDS)));

        // repayPeriodIds（补缴期间ID集合）
        param.setRepayPeriodIds(toLongSet(params.get(KEY_REPAY_PERIOD_IDS)));

        // payPeriodId（实际缴纳期间ID）
        param.setPayPeriodId(toLong(params.get(KEY_PAY_PERIOD_ID)));

        // repayReason（补缴原因）
        param.setRepayReason((String) params.get(KEY_REPAY_REASON));

        // repayCalRules（补缴计算规则，可选）
        param.setRepayCalRules((String) params.get(KEY_REPAY_CAL_RULES));

        // checkRightAppId（权限控制应用标识，可选）
        param.setCheckRightAppId((String) params.get(KEY_CHECK_RIGHT_APP_ID));

        // insurancePropIds（参保险种属性ID集合）
        Object insurancePropIds = params.get(KEY_INSURANCE_PROP_IDS);
        // This field is optional: if it is absent or not a collection, the param keeps null. It is
        // built as a List, so order and duplicates survive, unlike the Set fields.
        if (insurancePropIds instanceof Collection) {
            List<Long> propIds = new ArrayList<>(((Collection<?>) insurancePropIds).size());
            for (Object id : (Collection<?>) insurancePropIds) {
                propIds.add(toLong(id));
            }
            param.setInsurancePropIds(propIds);
        }

        return param;
    }

    // ======================== 工具方法 ========================

    private boolean isEmptyCollection(Object obj) {
        // Only a non-empty collection counts as filled; null, a string or a number is empty.
        if (obj == null) {
            return true;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private Set<Long> toLongSet(Object obj) {
        // toLongSet returns null for null or non-collection input, never an empty set. Duplicates
        // collapse, so [1, "1", 2L] becomes {1, 2}.
        if (obj == null) {
            return null;
        }
        if (obj instanceof Collection) {
            Set<Long> result = new HashSet<>(16);
            for (Object item : (Collection<?>) obj) {
                result.add(toLong(item));
            }
            return result;
        }
        return null;
    }

    /**
     * A Long is returned as is and any other type is parsed from its toString. For example,
     * Integer 5 becomes 5L and "12" becomes 12L, but Double 1.5 gives "1.5", which throws
     * NumberFormatException.
     */
    private Long toLong(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return Long.valueOf(obj.toString());
    }
}
