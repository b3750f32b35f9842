/*
 * Declares the steps of a calculation service: check input, update people and calculate, package
 * and push data through shared version-id and field maps, clear caches, and expose the ApiResult.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface ICalService {

    /**
     * 更新人员信息并计算
     */
    ApiResult updatePersonAndCal();

    /**
     * 清除缓存
     */
    void clearCache();

    /**
     * 校验数据并初始化任务信息
     */
    void checkDataAndInitTaskInfo();

    /**
     * 包装数据
     */
    void packageData(Map<Long, Long> boIdAndVIdMap, Map<String, List<String>> fieldsMap);

    /**
     * 推送数据
     */
    void pushData(Map<Long, Long> boIdAndVIdMap, Map<String, List<String>> fieldsMap);

    /**
     * 透传apiResult
     */
    ApiResult getApiResult();
}
