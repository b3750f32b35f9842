/*
 * Validates and runs audit or unaudit of social insurance tasks, either from a list page or
 * through RPC, and also holds a builder that picks a calculation service implementation from a
 * type code. Both audit entry points pass the requested ids through validate, whose checks share
 * one mutable set of surviving task ids and one list of error maps, each check removing the ids it
 * rejects. getCalPersons then groups the calculation persons visible to the user by task, and
 * SocialTaskAuditOrUnauditService does the work: inline for RPC, or on a thread pool behind a
 * modal progress form for the page. Mutex locks on hcsi_sinsurtask, keyed by task id and operation
 * key, are released on the failure and completion paths.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialTaskAuditOrUnauditService;
import kd.sit.hcsi.business.cal.SocialTaskAuditProgressDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.common.vo.SITaskOperateInfoVo;
import kd.sit.sitbp.business.service.IDataHandelPartitionService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITStringUtils;

@SuppressWarnings({"deprecation","serial","rawtypes","unchecked","ConstantConditions"})
public class SocialInsuranceCalService {

    private static final Log log = LogFactory.getLog(SocialInsuranceCalService.class);
    // One shared helper per entity, reused by every instance and thread for task and calculation
    // person queries.
    private static final HRBaseServiceHelper SINSUR_TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    // Fluent builder. Each setter returns this so calls can be chained, and build reads only the
    // fields that the chosen calType needs.
    public static class CalServiceBuilder{
        private String pageId;
        private Set<Long> periodIdSet;
        private Set<Long> insuredCompanyIdSet;
        private String calType;
        private Set<Long> taskIds;
        private Map<Long,Set<Long>> calTaskToFileMap;
        private String recordId;
        Map<String,Object> extendParams;
        public String getPageId() {
            return pageId;
        }
        public CalServiceBuilder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }
        public CalServiceBuilder setPeriodIdSet(Set<Long> periodIdSet) {
            this.periodIdSet = periodIdSet;
            return this;
        }
        public CalServiceBuilder setInsuredCompanyIdSet(Set<Long> insuredCompanyIdSet) {
            this.insuredCompanyIdSet = insuredCompanyIdSet;
            return this;
        }
        public CalServiceBuilder setCalType(String calType) {
            this.calType = calType;
            return this;
        }
        public CalServiceBuilder setTaskIds(Set<Long> taskIds) {
            this.taskIds = taskIds;
            return this;
        }
        public CalServiceBuilder setExtendParams(Map<String, Object> extendParams) {
            this.extendParams = extendParams;
            return this;
        }
        /**
         * Replaces taskIds with a copy of the map's keys. Calling setTaskIds after this overrides
         * it, and a null map leaves taskIds untouched.
         */
        public CalServiceBuilder setCalTaskToFileMap(Map<Long,Set<Long>> calTaskToFileMap){
            this.calTaskToFileMap = calTaskToFileMap;
            if(calTaskToFileMap!=null){
                this.taskIds = new HashSet<>(calTaskToFileMap.keySet());
            }
            return this;
        }

        public CalServiceBuilder setRecordId(String recordId){
            this.recordId = recordId;
            return this;
        }
        /**
         * Returns null when calType is empty or is not one of the codes below. Codes 2 and 4 build
         * the same class and differ only in the operation key string passed in.
         */
        public ICalService build(){
            AbsCalService absCalService = null;
            if (HRStringUtils.isEmpty(calType)) {
                return absCalService;
            }

            switch (calType) {
                case "1":
                    //计算 rpc
                    absCalService = new CalServiceImplForRpcAdd(pageId,periodIdSet,insuredCompanyIdSet,extendParams);
                    break;
                case "2":
                    //计算 页面
                    absCalService = new CalServiceImplForViewUpdate(pageId,calTaskToFileMap,"donothing_launchcal",recordId,extendParams);
                    break;
                case "3":
                    //重算 rpc
                    absCalService = new CalServiceImplForRpcUpdate(pageId, periodIdSet, insuredCompanyIdSet,extendParams);
                    break;
                case "6":
                    //重算更新任务信息和计算信息
                    absCalService = new CalServiceImplForRpcUpdateTaskAndCal(pageId, taskIds,extendParams);
                    break;
                case "5":
                    //重算 人员
                    absCalService = new CalServiceImplForCalPersonViewUpdate(pageId,calTaskToFileMap,"donothing_calpersonrecal",recordId);
                    break;
                case "4":
                    //重算 任务更新
                    absCalService = new CalServiceImplForViewUpdate(pageId,calTaskToFileMap,"donothing_updatecal",recordId,extendParams);
                    break;
                default:
                    break;
            }
            return absCalService;
        }
    }

    /**
     * 社保任务界面审核或逆审
     *
     * @param taskIds       社保计算任务ID
     * @param view          当前操作的视图
     * @param operationEnum 操作枚举
     * @param recordId      记录ID
     */
    public void auditOrUnauditInSinsurTask(List<Long> taskIds, IFormView view, SocialOperationEnum operationEnum, String recordId) {
        // totalCount counts duplicates too. For [5,5] it is 2, although only one distinct task
        // goes on.
        int totalCount = taskIds.size();
        List<String> errorList = Lists.newArrayListWithExpectedSize(10);

        // 校验任务
        List<Map<String, Object>> errorResults = new ArrayList<>(taskIds.size());
        // The pageView invoke type skips the mutex step in validate, so this path acquires no
        // locks here. The final argument always turns the permission check on.
        Set<Long> successTaskIds = validate(taskIds, operationEnum, "pageView", errorResults, true);
        // Distinct error codes decide whether a single summary tip can be shown instead of a
        // per-task list.
        Set<String> errorCoeds = new HashSet<>(errorResults.size());
        for (Map<String, Object> errorResult : errorResults) {
            String code = (String) errorResult.get("code");
            errorCoeds.add(code);
        }
        // If nothing passed and every error shares one code, that code describes all tasks. For
        // example, three tasks that are all closed give one closed-task tip. errorResults is
        // non-empty whenever the code set has one element, so get(0) has an element.
        if(successTaskIds.isEmpty() && errorCoeds.size() == 1){
        	 String code = (String)errorResults.get(0).get("code");
             if(HRStringUtils.equals(code, HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode())){
            	  //正在计算中的情况
	   	   		 String msg = MessageFormat.format(
	   	                 ResManager.loadKDString("选中的所有社保任务正在计算中，不能进行{0}操作。", "SocialInsuranceCalService_0",
	   	                         "sit-hcsi-business", new Object[0]), operationEnum.getOperationName());
	   	   		 view.showTipNotification(msg);
	   	   	  }else if(HRStringUtils.equals(code, HCSIErrInfoEnum.CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode())){ 
	   	   		  //已关闭的情况
	   	   		  String msg = MessageFormat.format(
	   	                    ResManager.loadKDString("选中的所有社保任务均已关闭，不能进行{0}操作。", "SocialInsuranceCalService_1",
	   	                    		"sit-hcsi-business", new Object[0]), operationEnum.getOperationName());
		   	   	 view.showTipNotification(msg);
	   	   	  }else  if(HRStringUtils.equals(code, HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode())){ 
	   	   		  //无权限的情况
	   	   		  String msg = MessageFormat.format(HCSIErrInfoEnum.CAL_PERSON_IS_EMPTY_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(),operationEnum.getOperationName());
	   	   		  view.showTipNotification(msg);
	   	   	  }else  if(HRStringUtils.equals(code, HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrCode())){ 
	   	   		  //任务人数为空的情况
	   	   		  String msg = MessageFormat.format(HCSIErrInfoEnum.ALL_CAL_TASK_IS_EMPTY.getErrInfo(),operationEnum.getOperationName());
	   	   		  view.showTipNotification(msg);
	   	   	  }
             //解除互斥锁
             taskIds.forEach(taskId -> MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), operationEnum.getOperationKey()));
             return;
        }
       
        for (Map<String, Object> errorResult : errorResults) {
            String message = (String) errorResult.get("message");
            errorList.add(message);
        }
        // Counts every validation error, duplicate entries included. For [7,8] with 7 closed and 8
        // calculating, the codes differ, so the branch above is skipped, and 2 errors equal 2
        // requested, which gives the title "2 tasks, skipped 2".
        if(errorList.size() == totalCount){
        	 //全部失败的情况
        	String titleMSG = ResManager.loadKDString("共{0}个社保任务，跳过{1}个。", "SocialInsuranceCalService_4",
        			"sit-hcsi-business", new Object[0]);
			String titleFormat = MessageFormat.format(titleMSG,totalCount,totalCount);
			//释放互斥锁
			taskIds.forEach(taskId -> MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), operationEnum.getOperationKey()));
			// Renders the collected messages with a yellow style, using the title formatted above.
			SocialInsuranceCalHelper.errorShowStyle(view, errorList, totalCount, operationEnum.getOperationName(), titleFormat, "yellow", Boolean.FALSE);
        }else{
        	Long userId = RequestContext.get().getCurrUserId();
            // The cache key is per user, for example openResultWindowsParam_42, so a later request
            // by the same user overwrites the stored task ids and op key.
            String userCacheKey = String.format(Locale.ROOT, "openResultWindowsParam_%s", userId);
            ISITAppCache userAppCache = SITAppCache.get(userCacheKey);
            // Stores the original request list, duplicates and rejected ids included, not just the
            // ids that passed.
            userAppCache.put("taskIds",taskIds);
            userAppCache.put("opKey",operationEnum.getOperationKey());
        	// Only ids that passed validation are audited. The validation messages gathered above
        	// are not shown on this path.
        	auditOrUnauditSinsurCalPerson(successTaskIds, view, recordId, operationEnum.getOperationKey());
        }
    }

    /**
     * 审核、逆审社保任务（RPC调用）
     *
     * @param taskIds       社保任务ID
     * @param operationEnum 操作枚举
     * @return 返回结果
     */
    public Map<String, Object> auditOrUnauditInSinsurTask(List<Long> taskIds, SocialOperationEnum operationEnum, boolean checkPermission) {
        // Defaults describe success. Later steps overwrite success and message, and data stays
        // null unless errors are collected.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("message", "success");
        result.put("data", null);
        // An empty or null request counts as success with no data.
        if (taskIds == null || taskIds.size() == 0) {
            result.put("message", "success");
            return result;
        }

        List<Map<String, Object>> errorResults = new ArrayList<>(taskIds.size());
        Set<Long> successTaskIds = new HashSet<>(16);
        // Assigned before the try so the finally block can iterate it. If validate throws, the set
        // is still empty and no lock is released.
        try {
        	 //1、校验是否在计算中 2、判断是否关闭 3、权限及互斥锁
            successTaskIds = validate(taskIds, operationEnum, "AUDIT_BY_RPC", errorResults, checkPermission);

            // 获取待审/待逆审的人员
            Map<Long, List<Long>> taskIdAndRefCalPersonIdsMap = getCalPersons(successTaskIds, operationEnum.getOperationKey());

            // 生成record Id
            String recordId = UUID.randomUUID().toString();

            // 审核 或 逆审
            SocialTaskAuditOrUnauditService socialTaskAuditOrUnauditService = new SocialTaskAuditOrUnauditService(taskIdAndRefCalPersonIdsMap, recordId, operationEnum.getOperationKey(), true, RequestContext.get());
            Map<Long, List<SITaskOperateInfoVo>> taskErrMsgsMap = socialTaskAuditOrUnauditService.auditOrUnauditCalPersons();
            // Success means the service returned no task entries. message carries the same outcome
            // as the string "true" or "false".
            result.put("success", taskErrMsgsMap.size() == 0);
            result.put("message", String.valueOf(taskErrMsgsMap.size() == 0));

            // 处理异常信息
            dealErrorMsg(errorResults, taskErrMsgsMap, operationEnum);
        } catch (Exception exception) {
            // 未知异常
            log.error(exception);
            result.put("success", Boolean.FALSE);
            result.put("message", exception.getMessage());
        } finally {
            // 释放互斥锁
            for (Long successTaskId : successTaskIds) {
                MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(successTaskId), operationEnum.getOperationKey());
            }
        }

        // data carries validation errors and person-level failures together. Entries are told
        // apart by their code field.
        if (errorResults.size() > 0) {
            result.put("data", errorResults);
        }
        return result;
    }

    /***
     * 校验
     * @param taskIds 任务ID
     * @param operationEnum 操作
     * @param invokeType 调用类型
     * @param errorResults 验证结果
     * @param checkPermission 是否检查权限
     * @return  通过验证的id
     */
    private Set<Long> validate(List<Long> taskIds, SocialOperationEnum operationEnum, String invokeType, List<Map<String, Object>> errorResults, boolean checkPermission){
        // 如果存在重复的任务ID，生成错误信息，并清理重复的任务
        Set<Long> successTaskIds = repeat(taskIds, errorResults);

        // 存在性验证，返回正常的任务
        Map<Long, DynamicObject> sinSurTaskById = exist(errorResults, successTaskIds, operationEnum);

        // 验证任务是否正在计算中
        validateCalculating(errorResults, successTaskIds, sinSurTaskById);

        // 验证任务是否已关闭
        validateClosedTask(errorResults, successTaskIds, sinSurTaskById, operationEnum);

        // 验证任务是否有权限
        if(checkPermission){
            validateAuthorized(errorResults, successTaskIds, sinSurTaskById, operationEnum);
        }

        // 验证互斥锁
        if(HRStringUtils.equals(invokeType, "AUDIT_BY_RPC")){
            validateMutexLock(operationEnum, errorResults, successTaskIds, sinSurTaskById);
        }
        return successTaskIds;
    }

    /**
     * 检查参数中重复的 任务ID
     *
     * @param taskIds
     * @param errorResults
     * @return 任务ID
     */
    private Set<Long> repeat(List<Long> taskIds, List<Map<String, Object>> errorResults) {
        // LinkedHashSet keeps first-occurrence order. For [3,4,3,3] the result is {3,4}, with two
        // repeat errors for id 3.
        Set<Long> successTaskIds = new LinkedHashSet<>(taskIds.size());
        for (Long taskId : taskIds) {
            if (!successTaskIds.add(taskId)) {
                log.info("param repeat taskId is {}", taskId);
                Map<String, Object> taskResult = genErrorMsg(taskId, HCSIErrInfoEnum.COMMON_REPEAT_FAILED.getErrCode(), HCSIErrInfoEnum.COMMON_REPEAT_FAILED.getErrInfo(taskId));
                errorResults.add(taskResult);
            }
        }
        return successTaskIds;
    }

    /**
     * 任务是否存在
     *
     * @param errorResults  错误信息
     * @param successTaskIds 任务ID
     * @param operationEnum 操作
     * @return 任务ID与任务的映射
     */
    private Map<Long, DynamicObject> exist(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, SocialOperationEnum operationEnum) {
        // One query loads all surviving ids. number feeds error messages, and personcount is used
        // for the empty-task check.
        DynamicObjectCollection taskDys = SINSUR_TASK_HELPER.queryOriginalCollection("id,number,personcount",
                new QFilter("id", "in", successTaskIds).toArray());

        // Ids come from an id IN filter, so each key appears once and toMap cannot meet a
        // duplicate key.
        Map<Long, DynamicObject> sinSurTaskById = taskDys.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        Iterator<Long> iterator = successTaskIds.iterator();
        while (iterator.hasNext()) {
            Long taskId = iterator.next();
            DynamicObject dynamicObject = sinSurTaskById.get(taskId);
            // Tasks that no longer exist are reported and dropped from the shared set.
            if (dynamicObject == null) {
                log.info("data cannot be queried, taskId is {}", taskId);
                Map<String, Object> taskResult = genErrorMsg(taskId, HCSIErrInfoEnum.CAL_TASK_NOT_EXIST.getErrCode(), HCSIErrInfoEnum.CAL_TASK_NOT_EXIST.getErrInfo(taskId));
                errorResults.add(taskResult);
                iterator.remove();
            } else {
                // A task with zero persons is dropped with CAL_TASK_IS_EMPTY, which the page path
                // turns into the all-empty tip when every task fails this way.
                if (dynamicObject.getInt("personcount") == 0) {
                    Map<String, Object> taskResult = genErrorMsg(taskId, HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrCode(), HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrInfo(dynamicObject.getString("number"), operationEnum.getOperationName()));
                    errorResults.add(taskResult);
                    iterator.remove();
                }
            }
        }
        // The returned map still contains the empty tasks removed above. Later checks only look up
        // ids that are still in the set, so lookups for surviving ids never return null.
        return sinSurTaskById;
    }

    /**
     * 验证互斥锁
     *
     * @param operationEnum 操作
     * @param errorResults  错误信息
     * @param successTaskIds 任务ID
     * @param sinSurTaskById 任务
     */
    private void validateMutexLock(SocialOperationEnum operationEnum, List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById) {
        Iterator<Long> iterator = successTaskIds.iterator();
        while (iterator.hasNext()) {
            Long successTaskId = iterator.next();
            // On success the lock stays held for the caller to release. Only failed acquisitions
            // are removed from the set.
            BaseResult<MutexLockInfo> require = MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(successTaskId), operationEnum.getOperationKey());
            if (!require.isSuccess()) {
                log.info("addMutexLock: Mutex error, taskId is {}", successTaskId);
                // The task number in the message comes from the map built by exist.
                Map<String, Object> taskResult = genErrorMsg(successTaskId, HCSIErrInfoEnum.CAL_TASK_OTHER_OPERATION.getErrCode(), HCSIErrInfoEnum.CAL_TASK_OTHER_OPERATION.getErrInfo(sinSurTaskById.get(successTaskId).get("number")));
                errorResults.add(taskResult);
                iterator.remove();
            }
        }
    }


    /**
     * 校验参数中 正在计算中的任务
     *
     * @param errorResults 校验结果
     * @param successTaskIds 任务ID
     * @param sinSurTaskById 任务
     */
    private void validateCalculating(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById) {
        // Calculating ids are drawn from the surviving set, so every lookup below finds its task.
        Set<Long> calculatingTaskIds = getCalculatingTaskIds(successTaskIds);
        for (Long calculatingTaskId : calculatingTaskIds) {
            log.info("task calculating, taskId is {}", calculatingTaskId);
            Map<String, Object> taskResult = genErrorMsg(calculatingTaskId,
                    HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(),
                    HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(sinSurTaskById.get(calculatingTaskId).get("number")));
            errorResults.add(taskResult);
        }
        // Removal happens after the loop, so the set is not changed while its ids are being read.
        successTaskIds.removeAll(calculatingTaskIds);
    }

    /**
     * 校验参数中 已关闭的任务
     *
     * @param errorResults 校验结果
     * @param successTaskIds 任务ID
     * @param sinSurTaskById 任务
     * @param operationEnum  操作
     */
    private void validateClosedTask(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById, SocialOperationEnum operationEnum) {
        // Closed ids are drawn from ids that already passed the calculating check.
        Set<Long> closedTaskIds = getClosedTaskIds(successTaskIds);
        for (Long closedTaskId : closedTaskIds) {
            log.info("task status is closed, taskId is {}", closedTaskId);
            Map<String, Object> taskResult = genErrorMsg(closedTaskId, HCSIErrInfoEnum.CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(),
                    MessageFormat.format(ResManager.loadKDString("{0}：社保任务已关闭，不能进行{1}操作。", "SocialInsuranceCalService_20",
                            "sit-hcsi-business", new Object[0]), sinSurTaskById.get(closedTaskId).get("number"), operationEnum.getOperationName()));
            errorResults.add(taskResult);
        }
        successTaskIds.removeAll(closedTaskIds);
    }

    /***
     * 验证是否有权限
     * @param errorResults 错误信息
     * @param successTaskIds id
     * @param sinSurTaskById 任务
     * @param operationEnum 操作
     */
    private void validateAuthorized(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById, SocialOperationEnum operationEnum) {
        // A task counts as authorized only if it passes the task data rule and has at least one
        // calculation person visible under the person data rule.
        Set<Long> authorizedTaskIds = getAuthorizedTaskIds(successTaskIds, operationEnum);
        Iterator<Long> iterator = successTaskIds.iterator();
        while (iterator.hasNext()) {
            Long successTaskId = iterator.next();
            if (!authorizedTaskIds.contains(successTaskId)) {
                log.info("task no authorized, taskId is {}", successTaskId);
                Map<String, Object> taskResult = genErrorMsg(successTaskId, HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(),
                        HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(sinSurTaskById.get(successTaskId).get("number")));
                errorResults.add(taskResult);
                iterator.remove();
            }
        }
    }

    /**
     * 生成统一的错误信息
     *
     * @param successTaskId 任务Id
     * @param code          编码
     * @param message       错误消息
     * @return 错误信息
     */
    private Map<String, Object> genErrorMsg(Long successTaskId, String code, String message) {
    	// Validation errors all share this shape: sinSurTaskId, code, and message.
    	Map<String, Object> taskResult = new HashMap<>(16);
        taskResult.put("sinSurTaskId", successTaskId);
        taskResult.put("code", code);
        taskResult.put("message", message);
        return taskResult;
    }

    /**
     * 处理异常信息
     *
     * @param errorResults     返回信息
     * @param taskErrMsgsMap
     * @param operationEnum
     */
    private void dealErrorMsg(List<Map<String, Object>> errorResults,
                              Map<Long, List<SITaskOperateInfoVo>> taskErrMsgsMap,
                              SocialOperationEnum operationEnum) {

        // One entry per task with failures. Tasks whose list is null or empty add nothing.
        for (Map.Entry<Long, List<SITaskOperateInfoVo>> entry : taskErrMsgsMap.entrySet()) {
            List<SITaskOperateInfoVo> sITaskOperateInfoVos = entry.getValue();
            if (sITaskOperateInfoVos == null || sITaskOperateInfoVos.isEmpty()) {
                continue;
            }
            Long sinSurTaskId = entry.getKey();
            Map<String, Object> taskResult = new HashMap<>(16);
            taskResult.put("sinSurTaskId", sinSurTaskId);
            // 人员审核/逆审失败
            taskResult.put("code", "2001");
            for (SITaskOperateInfoVo siTaskOperateInfoVo : sITaskOperateInfoVos) {
                // The first pass creates the list and the put below stores it. Later passes get
                // the same list back and append to it.
                List<Map<String, Object>> calPersonFailMsgs = (List<Map<String, Object>>) taskResult.getOrDefault("sinSurFileMessage", new ArrayList<>());
                Map<String, Object> calPersonFailMsg = new HashMap<>(16);
                calPersonFailMsg.put("sinSurFileNumber", siTaskOperateInfoVo.getFileNumber());
                calPersonFailMsg.put("calPersonId", siTaskOperateInfoVo.getCalPersonId());
                calPersonFailMsg.put("errorMsg", siTaskOperateInfoVo.getErrMsg());
                calPersonFailMsgs.add(calPersonFailMsg);
                taskResult.put("sinSurFileMessage", calPersonFailMsgs);
            }
            errorResults.add(taskResult);
        }
    }

    /***
     * 获取已授权范围内的任务ID
     *
     * @param taskIds       任务ID
     * @param operationEnum 操作
     * @return 已授权范围内的任务ID
     */
    private Set<Long> getAuthorizedTaskIds(Set<Long> taskIds, SocialOperationEnum operationEnum) {
        // Step one applies the task-level data rule for this operation to the requested ids.
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        taskFilter.and(SocialInsuranceCalHelper.getCalTaskAuthorizedDataRuleQFilter(operationEnum.getOperationKey()));
        DynamicObjectCollection detailDyColl = SINSUR_TASK_HELPER.queryOriginalCollection("id", taskFilter.toArray());
        Set<Long> authoriezdTaskIds = detailDyColl.stream().map(detailDy -> detailDy.getLong("id")).collect(Collectors.toSet());
        // Returns early so the person query never runs with an empty id set.
        if (authoriezdTaskIds.isEmpty()) {
            return authoriezdTaskIds;
        }
        // Step two keeps only tasks that have a calculation person matching the person-level data
        // rule. A task whose persons are all hidden is therefore unauthorized.
        QFilter detailFilter = new QFilter("sinsurtask.id", "in", authoriezdTaskIds);
        detailFilter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(operationEnum.getOperationKey()));
        DynamicObjectCollection detailDysArr = CAL_PERSON_HELPER.queryOriginalCollection("sinsurtask.id", detailFilter.toArray());
        if (detailDysArr == null || detailDysArr.size() == 0) {
            return new HashSet<>(0);
        }

        // Several persons of one task collapse to one id in the set.
        return detailDysArr.stream().map(detailDy -> detailDy.getLong("sinsurtask.id")).collect(Collectors.toSet());
    }

    // Page path. It builds the per-task person lists, stores the initial progress record under
    // recordId, opens the modal progress form, and queues the audit or unaudit service to run once
    // on a thread pool.
    private void auditOrUnauditSinsurCalPerson(Set<Long> taskIds, IFormView view, String recordId, String opKey){
        ISITAppCache recordAppCache = SITAppCache.get(recordId);

        // 获取待审/待逆审的人员
        Map<Long, List<Long>> taskIdAndRefCalPersonIdsMap = getCalPersons(taskIds, opKey);

        //获取总人数
        int fileNum = 0;
        // fileNum is the total number of persons across all tasks. For tasks with 30 and 20
        // persons it is 50, and a task with no visible persons adds 0.
        for (List<Long> calPersonIds : taskIdAndRefCalPersonIdsMap.values()) {
            fileNum = fileNum + calPersonIds.size();
        }
        SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = new SocialTaskAuditProgressDTO();
        // Progress starts with status 1 and zero success and fail counts, together with the task
        // and person totals.
        socialTaskAuditProgressDTO.setStatus(1);
        socialTaskAuditProgressDTO.setStartTime(new Date());
        socialTaskAuditProgressDTO.setTaskNum(taskIds.size());
        socialTaskAuditProgressDTO.setFileNum(fileNum);
        socialTaskAuditProgressDTO.setSuccess(0);
        socialTaskAuditProgressDTO.setFail(0);
        socialTaskAuditProgressDTO.setOpKey(opKey);
        // The progress entry lives in the cache named by recordId, under the key
        // SocialTaskAuditProgress_ followed by the same recordId.
        recordAppCache.put(String.format(Locale.ROOT, "SocialTaskAuditProgress_%s",recordId), socialTaskAuditProgressDTO);
        recordAppCache.put("opKey", opKey);

        FormShowParameter taskAuditProgressForm = getTaskAuditProgressForm(recordId);
        view.showForm(taskAuditProgressForm);
        // 审核 或 逆审
        ThreadPools.executeOnce("sit-socialAuditOrUnauditCalPerson", new SocialTaskAuditOrUnauditService(taskIdAndRefCalPersonIdsMap, recordId, opKey,true, RequestContext.getOrCreate()));
    }

    public Map<Long, List<Long>> getCalPersons(Collection<Long> taskIds, String opKey) {
        try {
            // Only persons visible under the person data rule for this operation are collected.
            QFilter filter = new QFilter("sinsurtask.id", "in", taskIds);
            filter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
            Map<String,Object> resultMap = new HashMap<>(4);
            Map<Long, List<Long>> tmpTaskIdAndRefCalPersonIdsMap = new LinkedHashMap<>(taskIds.size());

            // Rows are read in partitions, and the callback fills the shared temporary map for
            // each partition. Only the sinsurtask and id columns are fetched.
            IDataHandelPartitionService.queryBigDataAndHandelBiz("hcsi_calperson", filter, "sinsurtask,id", resultMap, (innerDataSet, size, extMap) -> {
                for (Row waitDealRow : innerDataSet) {
                    Long taskId = waitDealRow.getLong("sinsurtask");
                    Long calPersonId = waitDealRow.getLong("id");
                    // Rows with a null or non-positive task id or person id are skipped.
                    if (taskId != null && taskId.compareTo(0L) > 0 && calPersonId != null && calPersonId.compareTo(0L) > 0) {
                        // Presizes each task's list for 1000 persons and appends in the order rows
                        // arrive.
                        tmpTaskIdAndRefCalPersonIdsMap.computeIfAbsent(taskId, key -> new ArrayList<>(1000)).add(calPersonId);
                    }
                }
            });

            // 保证 taskIds和taskIdAndRefCalPersonIdsMap的元素个数、元素顺序一致
            Map<Long, List<Long>> taskIdAndRefCalPersonIdsMap = new LinkedHashMap<>(taskIds.size());
            // Rebuilds the map in the order of the given ids, with an empty list for tasks that
            // have no rows. For [10,20] with persons only under 20, the result is {10:[],
            // 20:[...]}.
            for (Long taskId : taskIds) {
                taskIdAndRefCalPersonIdsMap.put(taskId, tmpTaskIdAndRefCalPersonIdsMap.getOrDefault(taskId, Collections.emptyList()));
            }

            return taskIdAndRefCalPersonIdsMap;
        }
        catch (Exception ex) {
            // On any failure the locks of all given tasks are released before rethrowing.
            log.error("SocialInsuranceCalService.getCalPersons releaseMutex error, ", ex);
            try {
                for (Long taskId : taskIds) {
                    MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), opKey);
                }
            } catch (Exception mutexEx) {
                log.error("SocialInsuranceCalService.getCalPersons releaseMutex error, ", mutexEx);
            }
            // Wraps the original exception with its message as the error code text and an empty
            // code.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
        }
    }

    // Builds a modal form for hcsi_sinsurcalaudit that carries recordId as a custom parameter. Its
    // close callback targets the task list plugin under the id audit_progress_callback_id.
    public static FormShowParameter getTaskAuditProgressForm(String recordId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_sinsurcalaudit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("recordId", recordId);
        formShowParameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList", "audit_progress_callback_id"));
        return formShowParameter;
    }

    private Set<Long> getCalculatingTaskIds(Set<Long> taskIds) {
        // countedTaskIds marks tasks whose latest record has already been seen.
        Set<Long> countedTaskIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> calculatingTaskIds = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_sinsurgenrecord");

        // 按开始时间倒序，只看每个任务最新的一条记录
        QFilter recordFilters = new QFilter("sinsurtask.id", "in", taskIds);
        // Records are sorted by starttime descending, so the first record met for each task is its
        // newest.
        DynamicObject[] recordDys = recordHelper.queryOriginalArray("sinsurtask.id,genstatus", recordFilters.toArray(), "starttime desc");
        for (DynamicObject recordDy : recordDys) {
            long taskId = recordDy.getLong("sinsurtask.id");
            // Only the newest record counts. A task whose newest status is 0 is calculating even
            // if older records finished, and a task whose newest record has any other status is
            // not, whatever older records say. Tasks with no record are never reported.
            if (!countedTaskIds.contains(taskId)) {
                if (SITStringUtils.equals(recordDy.getString("genstatus"), "0")) {
                    // 计算中
                    calculatingTaskIds.add(taskId);
                }
                countedTaskIds.add(taskId);
            }
        }
        return calculatingTaskIds;
    }

    private Set<Long> getClosedTaskIds(Set<Long> taskIds){
        QFilter taskFilter = new QFilter("id","in",taskIds);
        // Status 1 marks a closed task, matching the closed-task message used in
        // validateClosedTask.
        taskFilter.and("taskstatus", "=", "1");
        DynamicObjectCollection taskDys = SINSUR_TASK_HELPER.queryOriginalCollection("id",taskFilter.toArray());
        return taskDys.stream().map(taskDy -> taskDy.getLong("id")).collect(Collectors.toSet());
    }

    public void openResultWindows(IFormView view,List<String> errMsgs,String opKey,int fileNum,int failNum){
        String opName = MutexServiceHelper.getOperateName("hcsi_sinsurtask", opKey);
        // No error messages means a plain success notification, and no counts are shown.
        if(errMsgs.isEmpty()){
            view.showSuccessNotification(HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opName));
            return;
        }
        //统计人数
        int successNum = fileNum - failNum;
        String title = HCSIErrInfoEnum.CAL_TASK_AUDIT_AND_UNAUDIT_OP_TITLE.getErrInfo(fileNum,opName,successNum,failNum);
        SocialInsuranceCalHelper.errorShowStyle(view, errMsgs, fileNum, opName, title, "yellow", Boolean.FALSE);
    }

    /**
     * 检查任务是否关闭
     * */
    public boolean checkTaskIfShotDown(IFormView view,List<Long> taskIds,String opName){
        // Returns false for an empty list or a null first id, so callers go on as if the task were
        // open.
        if(CollectionUtils.isEmpty(taskIds)){
            return false;
        }
        // Only the first id is examined. For [11,12], only task 11 is checked.
        Long taskId = taskIds.get(0);
        if(taskId == null){
            return false;
        }
        QFilter taskFilter = new QFilter("id","=",taskId);
        DynamicObject[] taskDys = SINSUR_TASK_HELPER.load("taskstatus", taskFilter.toArray());
        for (DynamicObject taskDy : taskDys) {
            String taskStatus = taskDy.getString("taskstatus");
            if(SITStringUtils.equals(taskStatus,"1")){
                view.showTipNotification(MessageFormat.format(
                        ResManager.loadKDString("选中的社保任务已关闭，不能进行{0}操作。", "SocialInsuranceCalService_6",
                                "sit-hcsi-business", new Object[0]), opName));
                // Shows the closed-task tip and returns true on the first loaded row whose status
                // is 1.
                return true;
            }
        }
        return false;

    }

}
