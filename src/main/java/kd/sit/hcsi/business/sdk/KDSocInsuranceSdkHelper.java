/*
 * Exposes static entry points for the social insurance sharing API. These entry points query
 * calculation-result detail rows, update insured persons and recalculate (either by period and
 * insured company or by calculation task), and push results to salary. Each one first validates
 * and normalises its arguments; when they are unusable it returns an empty list, returns a failed
 * ApiResult, or simply returns. Otherwise it hands off to SocialDetailResultService, to an
 * ICalService built through SocialInsuranceCalService.CalServiceBuilder, or to
 * CalResultPushHelper. Both update paths share convertIdToLongType, which rewrites the
 * sinsurfileidlist and welfaretype entries of an extension map into distinct Long collections
 * before the builder receives them.
 */
package kd.sit.hcsi.business.sdk;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.push.CalResultPushHelper;

/**
 * desc: 社保共享api接口的实现类
 */
public class KDSocInsuranceSdkHelper {

    /**
     * 推送、撤回操作允许的推送类型
     */
    public static final Set<String> PUSH_AND_RECALL_TYPE_SET =
            ImmutableSetUtil.of("1", "2");

    /**
     * Private constructor, because the class only holds static methods.
     */
    private KDSocInsuranceSdkHelper() {}

    /**
     * 获取社保计算结果明细表数据
     * @param selectProperties 查询字段， 逗号分割
     * @param filters 查询条件
     * @param bizDate 业务日期
     * @param orderBy 排序
     * @param start 起始位置
     * @param length 条数
     * @return 计算结果
     */
    public static List<DynamicObject> getSocialInsuranceCalPersonInfos(String selectProperties,
                                                                       Collection<QFilter> filters, Date bizDate,
                                                                       String orderBy, int start, int length) {
        // A null filter collection yields an empty list without any query, while an empty
        // collection is still passed through to the service.
        if (filters == null) {
            return new ArrayList<>(0);
        }
        return SocialDetailResultService.getInstance()
                .getSocialInsuranceCalPersonInfos(selectProperties, filters, bizDate, orderBy, start, length);
    }

    /**
     * 更新社保缴纳人员信息并计算
     * @param periodId 批次id 必填
     * @param insuredCompanyIds 社保参保组织id 必填
     * @param calType 计算类型 必填，仅支持 "1"
     * @param extendParams 扩展参数 默认可以为空， 可保存额外信息
     * @return 更新结果
     */
    public static ApiResult updateSocInsurancePersonAndCal(Long periodId, Collection<Long> insuredCompanyIds,
                                                           String calType, Map<String, Object> extendParams) {
        // Null ids are dropped and duplicates collapsed in first-seen order, so [3, null, 3, 5]
        // becomes {3, 5}. A null collection becomes an empty set, which the check below rejects.
        Set<Long> insuredCompanyIdSet = insuredCompanyIds == null ? new HashSet<>(0)
                : insuredCompanyIds.stream().filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
        // Only calculation type "1" is accepted here. Any other type, a null period or no usable
        // company id fails with the same parameter error before any service is built.
        if (insuredCompanyIdSet.isEmpty() || periodId == null || !"1".equals(calType)) {
            return ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_OF_UPDATE_PERSON.getErrInfo());
        }
        // Rewrites the id lists inside extendParams in place, so the caller's own map holds the
        // Long lists afterwards; a null map stays null.
        convertIdToLongType(extendParams);
        ICalService calService = new SocialInsuranceCalService.CalServiceBuilder()
                .setPeriodIdSet(Sets.newHashSet(periodId)).setInsuredCompanyIdSet(insuredCompanyIdSet)
                .setCalType(calType).setExtendParams(extendParams).build();
        final ApiResult apiResult;
        // The builder can yield null, which is reported with the same parameter error as invalid
        // input instead of calling a service.
        if (calService != null) {
            apiResult = calService.updatePersonAndCal();
        } else {
            apiResult = ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_OF_UPDATE_PERSON.getErrInfo());
        }
        return apiResult;
    }

    /**
     * 更新社保任务缴纳人员信息和重新计算
     * @param params 入参说明：
     *               1. map的key 为 计算任务id,
     *               2. map的value 为该任务对应的扩展参数==》taskParamsMap(详见参数说明)
     * 其中，taskParamsMap 中的key 说明如下：
     *               1. sinsurfileidlist 更新后的缴纳人员id集合
     *               2. welfaretype 更新后的险种id集合
     * @return 更新结果
     */
    public static ApiResult updateSocInsuranceTaskAndCal(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY.getErrInfo());
        }
        // LinkedHashMap keeps the tasks in the order the caller's map iterates them.
        Map<Long, Object> taskInfo = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Keys are task ids given as strings; a key whose conversion yields null is skipped
            // instead of failing the whole request.
            Long taskId = ObjectConverter.convert(entry.getKey(), Long.class, true);
            if (taskId == null) {
                continue;
            }
            // Each value is cast to a map and its id lists are normalised in place; the same map
            // object is then stored under the converted task id.
            Map<String, Object> paramsForTaskId = convertIdToLongType((Map)entry.getValue());
            taskInfo.put(taskId, paramsForTaskId);
        }
        // The per-task maps are wrapped under the single key "taskParamsMap", and this wrapper is
        // what the service receives as extension parameters, together with calculation type "6"
        // and the collected task ids.
        HashMap<String, Object> taskParamsMap = new HashMap<>(2);
        taskParamsMap.put("taskParamsMap", taskInfo);
        ICalService calService = new SocialInsuranceCalService.CalServiceBuilder().setCalType("6").setTaskIds(new HashSet<>(taskInfo.keySet())).setExtendParams(taskParamsMap).build();
        ApiResult apiResult = calService.updatePersonAndCal();
        return apiResult;
    }

    /**
     * Normalises the sinsurfileidlist and welfaretype entries of params. Each element is converted
     * to Long, elements whose conversion yields null are dropped, and duplicates are removed
     * keeping the first occurrence; the result is written back into the same map, as a list for
     * the files and as a set for the welfare types (the calculation reads them as a set). A
     * missing key becomes empty, so both keys are present afterwards, and for example
     * ["7", 7, null] becomes [7]. Returns the map it was given, or null for null input.
     */
    private static Map<String, Object> convertIdToLongType(Map<String, Object> params) {
        if (params != null) {
            Collection<Object> sinSurFileIds = (Collection)params.getOrDefault("sinsurfileidlist", Collections.emptyList());
            List<Long> lastFileIds = sinSurFileIds.stream().map((sinSurFileId) -> {
                return ObjectConverter.convert(sinSurFileId, Long.class, true);
            }).filter(Objects::nonNull).distinct().collect(Collectors.toList());
            params.put("sinsurfileidlist", lastFileIds);
            Collection<Object> insuranceTypeIds = (Collection)params.getOrDefault("welfaretype", Collections.emptyList());
            List<Long> lastInsuranceTypeIds = insuranceTypeIds.stream().map((insuranceTypeId) -> {
                return ObjectConverter.convert(insuranceTypeId, Long.class, true);
            }).filter(Objects::nonNull).distinct().collect(Collectors.toList());
            params.put("welfaretype", new LinkedHashSet<>(lastInsuranceTypeIds));
        }

        return params;
    }


    /**
     * 推送接口
     * @param socInsuranceTaskIds 推送/重新推送的计算任务id
     * @param socInsurancePersons 推送或重推的人员信息
     * @param pushType 推送类型
     * @param entityNumber 实体标识
     * @param withholdtype 代扣
     * @param withholddate 代扣日期
     * @param payrollgroup 薪酬组
     */
    public static void pushSocInsuranceToSalary(Collection<Long> socInsuranceTaskIds,
                                                DynamicObject[] socInsurancePersons, String pushType,
                                                String entityNumber, String withholdtype,
                                                String withholddate, Long payrollgroup) {
        // The push is silently skipped when there are no task ids or persons, when the push type
        // is not "1" or "2", or when no entity number is given, and the caller gets no signal
        // either way.
        if (CollectionUtils.isEmpty(socInsuranceTaskIds) || ArrayUtils.isEmpty(socInsurancePersons)
                || !PUSH_AND_RECALL_TYPE_SET.contains(pushType)
                || HRStringUtils.isEmpty(entityNumber)) {
            return;
        }
        // Push records and person updates are written first, then the operate log is added for the
        // same push type and entity.
        CalResultPushHelper.generatePushRecordAndUpdatePersons(pushType, socInsurancePersons, socInsuranceTaskIds, withholdtype, withholddate, payrollgroup);
        CalResultPushHelper.addPushOperateLog(pushType, entityNumber);
    }
}
