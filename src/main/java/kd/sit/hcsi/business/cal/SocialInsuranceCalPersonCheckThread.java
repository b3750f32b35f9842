/*
 * Recalculates a chosen set of calculation person records under one existing calculation task. The
 * constructor loads the task and its period end date and writes calType "5" into the shared cache.
 * run() copies the request context and calls checkData, which checks in turn that the task is
 * open, filters the persons by data permission and status, and resolves their files at the period
 * end. Only if all of these pass does it record counts and start the calculation service. Each
 * passed step adds 20 to successCount; a failed step adds 100 to failCount, releases the task
 * mutex, and stops the chain.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class SocialInsuranceCalPersonCheckThread implements Runnable {

    /**
     * 操作标识
     */
    private String opKey;

    /**
     * 计算任务id
     */
    private Long calTaskId;

    /**
     * 计算任务
     */
    private DynamicObject taskDy;

    /**
     * 计算人员id
     */
    private Collection<Long> calPersonIds;

    /**
     * 期间结束日期 enddate
     */
    private Date periodEndDate;

    /**
     * 缓存对象
     */
    private IHRAppCache appCache;

    /**
     * 记录ID
     */
    private final String cacheUUID;

    private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();

    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceCalPersonCheckThread.class);

    /**
     * 请求上下文
     */
    private RequestContext requestContext;

    /**
     * Null person ids become an empty list. The task is queried here, in the caller's thread, and
     * calType is written to the cache before run() starts.
     */
    public SocialInsuranceCalPersonCheckThread(String cacheUUID, Long calTaskId, Collection<Long> calPersonIds, RequestContext requestContext) {
        this.calTaskId = calTaskId;
        this.cacheUUID = cacheUUID;
        this.calPersonIds = calPersonIds == null ? new ArrayList<>(0) : calPersonIds;
        this.appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        // Selects only the fields read later: the task status, the period end date and the payer
        // and period identifiers.
        this.taskDy = SocialInsuranceCalHelper.SINSURTASK_HELPER.queryOriginalOne(
                "id,number,welfarepayer.id,welfarepayer.name,sinsurperiod.id,sinsurperiod.name,sinsurperiod.enddate,taskstatus", new QFilter("id", "=",
                        calTaskId).toArray());
        // The period end is reduced to a day and used to pick the file versions that apply.
        this.periodEndDate = SocialInsuranceCalHelper.getDayDate(this.taskDy.getDate("sinsurperiod.enddate"));
        this.opKey = "donothing_calpersonrecal";
        appCache.put("calType", "5");
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        // On any exception it adds a system error message with the trace id, logs the operation as
        // failed, marks progress failed, releases the task mutex and rethrows.
        try {
            // 复制并设置请求上下文
            RequestContext.copyAndSet(requestContext);
            checkData();
        } catch (Exception e) {
            // 如果出现异常，则需要使校验失败
            LOGGER.error("SIT_HCSI_SINSURTASK SocialInsuranceCalPersonCheckThread.run, checkData error:", e);
            this.msgHelper.addMessage(cacheUUID, HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo(RequestContext.get().getTraceId()));
            String operateName = MutexServiceHelper.getOperateName("hcsi_calperson", this.opKey);
            SITLogServiceHelper.addLog("hcsi", "hcsi_calperson", operateName,
                    HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(operateName));
            failProgress();
            releaseLock();
            throw e;
        }
    }

    /**
     * 校验数据，并执行计算
     */
    private void checkData() {
        LOGGER.info("SIT_HCSI_SINSURTASK SocialInsuranceCalPersonCheckThread.checkData: start to check person data.");
        // Each check has already added failure progress, sent its message and released the lock
        // when it fails, so checkData just returns.
        if (checkTaskHaveBeenClosed(this.taskDy)) {
            return;
        }
        List<DynamicObject> calPersonDys = filerAuthedCalPersonDys();
        if (calPersonDys.isEmpty()) {
            return;
        }
        List<Long> sinsurFileBoIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("sinsurfilev.boid"))
                .collect(Collectors.toList());
        List<DynamicObject> hisFiles = new ArrayList<>(sinsurFileBoIds.size());
        // hisFiles is an out-parameter filled by getCurrentFilesBy, so it must be a mutable list.
        DynamicObject[] currentFiles = SocialInsuranceCalHelper.getCurrentFilesBy(sinsurFileBoIds, this.periodEndDate, hisFiles);
        if (checkFileInvalid(sinsurFileBoIds, currentFiles, hisFiles)) {
            return;
        }
        Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(10);
        appCache.put("resultMap", new HashMap<>(16));
        // Together with the three passed checks, the two steps here bring successCount up by 100
        // in total (five steps of 20).
        continueProgress();
        // The task is mapped to file version ids, matching what the launch thread passes.
        calTaskToFileMap.put(this.calTaskId, hisFiles.stream().map(hisFile -> hisFile.getLong("id")).collect(Collectors.toSet()));
        int fileCount = hisFiles.size();
        SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(this.appCache.get("pageId", String.class),
                this.cacheUUID, fileCount, this.opKey, 1);
        continueProgress();
        // Capped by the person count. Example: 10 persons and 8 files give success 8 and fail 2.
        int successTaskCount = Math.min(fileCount, this.calPersonIds.size());
        appCache.put("fileCount", fileCount);
        appCache.put("totalTaskCount", this.calPersonIds.size());
        appCache.put("successTaskCount", successTaskCount);
        appCache.put("failTaskCount", this.calPersonIds.size() - successTaskCount);
        //增加任务id
        appCache.put("calTaskIdList", Collections.singletonList(this.calTaskId));
        LOGGER.info("SIT_HCSI_SINSURTASK SocialInsuranceCalPersonCheckThread.checkData: start to recal person");
        // 开始计算
        Map<String, Object> extendParams = new HashMap<>(1);
        extendParams.put("calTaskToFileMap", calTaskToFileMap);
        extendParams.put("recordId", this.cacheUUID);
        ICalService calService = new SocialInsuranceCalService.CalServiceBuilder()
                .setPageId(appCache.get("pageId", String.class))
                .setCalType("5")
                .setExtendParams(extendParams)
                .setCalTaskToFileMap(calTaskToFileMap)
                .setRecordId(cacheUUID)
                .build();
        if (calService != null) {
            calService.updatePersonAndCal();
        }
        // The success log is written only after updatePersonAndCal returns.
        String operateName = MutexServiceHelper.getOperateName("hcsi_calperson", this.opKey);
        SITLogServiceHelper.addLog("hcsi", "hcsi_calperson", operateName,
                HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(operateName));
    }

    /**
     * 校验档案，成功则返回false，否则返回true
     *
     * @param srcFileBoIds 原始档案ID
     * @param currentFiles 当前档案
     * @param hisFiles     档案版本
     * @return 失败返回true
     */
    private boolean checkFileInvalid(List<Long> srcFileBoIds, DynamicObject[] currentFiles, List<DynamicObject> hisFiles) {
        // No current files or no versions means every file is stopped, so the run fails. When only
        // some versions are found, a warning is added and the run continues. Example: 5 file ids
        // with 3 versions report 2 stopped.
        if (currentFiles == null || currentFiles.length == 0 || hisFiles == null || hisFiles.isEmpty()) {
            this.msgHelper.addMessage(cacheUUID, CalApiResultErrInfoEnum.CAL_PERSON_FILE_STOPPED.getErrInfo());
            failProgress();
            releaseLock();
            return true;
        } else if (hisFiles.size() < srcFileBoIds.size()) {
            String errMsg = CalApiResultErrInfoEnum.CAL_PERSON_FILE_PARTED_STOPPED.getErrInfo(this.calPersonIds.size(),
                    srcFileBoIds.size() - hisFiles.size());
            this.msgHelper.addMessage(cacheUUID, errMsg);
        }
        continueProgress();
        return false;
    }

    /**
     * 过滤有权限的数据
     *
     * @return 过滤后的人员明细数据
     */
    private List<DynamicObject> filerAuthedCalPersonDys() {
        // Falls back to a fixed app id when the timeout context is missing or its app id is empty.
        String appId = requestContext.getRequestTimeoutContext() != null ? requestContext.getRequestTimeoutContext().getAppId() : "2AXKDRPJUQ77";
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(
                StringUtils.isEmpty(appId) ? "2AXKDRPJUQ77" : appId, "hcsi_calperson", this.opKey);
        // Only persons whose calstatus is "0" or "1" and whose ids were requested are considered.
        QFilter filter = new QFilter("calstatus", "in", new String[]{"0", "1"});
        filter.and("id", "in", this.calPersonIds);
        // A null rule list means no permission: the filter "1 != 1" matches no rows, so the
        // no-right message and failure path follow.
        if (authorizedDataRuleQFilter == null) {
            // 无权限
            filter.and("1", "!=", 1);
        } else {
            authorizedDataRuleQFilter.forEach(filter::and);
        }
        String selectCalPerson = "id,sinsurfilev.boid";
        List<DynamicObject> calPersonDys = SocialInsuranceCalHelper.CAL_PERSON_HELPER
                .queryOriginalCollection(selectCalPerson, filter.toArray());
        if (calPersonDys == null || calPersonDys.isEmpty()) {
            this.msgHelper.addMessage(cacheUUID, CalApiResultErrInfoEnum.CAL_PERSON_HAS_NO_RIGHT.getErrInfo());
            failProgress();
            releaseLock();
            return Collections.emptyList();
        }
        // Persons removed by status or permission only produce a warning. Example: 10 requested
        // and 7 returned report 3 excluded.
        if (calPersonDys.size() < calPersonIds.size()) {
            String errMsg = CalApiResultErrInfoEnum.CAL_PERSON_HAS_EXCLUDE.getErrInfo(calPersonIds.size(),
                    calPersonIds.size() - calPersonDys.size());
            this.msgHelper.addMessage(cacheUUID, errMsg);
        }
        continueProgress();
        return calPersonDys;
    }

    private boolean checkTaskHaveBeenClosed(DynamicObject calTask) {
        // Task status "1" is treated as closed, which fails the run before any person is read.
        if ("1".equals(calTask.getString("taskstatus"))) {
            String errorMsg = CalApiResultErrInfoEnum.CAL_PERSON_CLOSED.getErrInfo();
            this.msgHelper.addMessage(cacheUUID, errorMsg);
            failProgress();
            releaseLock();
            return true;
        }
        continueProgress();
        return false;
    }

    /**
     * Each passed check adds 20 to the success progress.
     */
    private void continueProgress() {
        updateProgress(20, 0);
    }

    /**
     * A failure adds 100 at once to the fail progress.
     */
    private void failProgress() {
        updateProgress(0, 100);
    }

    /**
     * Reads, adds to and writes back the cached counters, which must already exist since they are
     * unboxed to int.
     */
    private void updateProgress(int addSuccessCount, int addFailCount) {
        int successCount = this.appCache.get("successCount", Integer.class) + addSuccessCount;
        int failCount = this.appCache.get("failCount", Integer.class) + addFailCount;
        this.appCache.put("successCount", successCount);
        this.appCache.put("failCount", failCount);
    }

    /**
     * Releases the same task mutex, using this thread's operation key.
     */
    private void releaseLock() {
        MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(this.calTaskId), this.opKey);
    }

}
