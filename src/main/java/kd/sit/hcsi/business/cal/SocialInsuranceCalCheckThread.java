/*
 * Checks the social insurance files of each welfare payer for one insurance period, creates one
 * calculation task for every payer that has files, and then starts the calculation for all of
 * those tasks. Results, progress counters and task totals are shared through an app cache named
 * "socialCalParam_" plus the cache UUID. User-facing errors go to the message helper under the
 * same UUID. run() is the entry point: it copies the request context, walks the payers in
 * ascending id order, stores summary counts, saves the user's last selection, and only then builds
 * and starts the calculation service. If anything throws, the mutex of every task created so far
 * is released before the throwable is rethrown.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialCalCertService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;
import kd.sit.hcsi.common.vo.SiCalResultVo;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

/**
 * 校验档案并执行计算
 **/
public class SocialInsuranceCalCheckThread implements Runnable {

    /**
     * 社保期间id
     */
    private final Long sinsurPeriodId;

    /**
     * 社保期间
     */
    private final DynamicObject sinsurPeriod;

    /**
     * 福利承担方id集合
     */
    private final Set<Long> welfarePayerIdSet;

    /**
     * 福利类型id集合
     */
    private final Set<Long> welfareTypeIdSet;

    /**
     * 缓存
     */
    private final IHRAppCache appCache;

    /**
     * key
     */
    private final String cacheUUID;
    /**
     * 请求上下文
     */
    private RequestContext requestContext;

    /**
     * Passed unchanged to checkAndCreateTask under the key "extendTaskDy" of the extended task
     * parameters.
     */
    private DynamicObject launchDyObj;

    /**
     * Fixed to "donothing_launchcal" in the constructor and used both when caching progress info
     * and when releasing task mutexes, so the two always use the same key.
     */
    private String opKey;

    /**
     * Ids of the tasks created in this run, in payer order; also the set of locks released on
     * failure and the basis of the success and fail task counts.
     */
    private List<Long> calTaskIdList;

    private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();

    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceCalCheckThread.class);

    // 福利承担方ID -> 指定的档案ID列表
    private Map<Long, Collection<Long>> companySpecialFilesMap;

    /**
     * Calculation task id -> specified file ids; filled only for payers that have a non-empty
     * entry in companySpecialFilesMap, then turned into extend params for the calculation.
     */
    private Map<Long, Collection<Long>> taskSpecialFilesMap;

    /**
     * Passing null for the special files means no payer restricts its files.
     */
    public SocialInsuranceCalCheckThread(String cacheUUID, Long sinsurPeriodId, Set<Long> welfarePayerIdSet,
                                         Set<Long> welfareTypeIdSet, RequestContext requestContext, DynamicObject launchDyObj) {
        this(cacheUUID, sinsurPeriodId, welfarePayerIdSet, welfareTypeIdSet, requestContext, launchDyObj, null);
    }

    public SocialInsuranceCalCheckThread(String cacheUUID, Long sinsurPeriodId, Set<Long> welfarePayerIdSet,
                                         Set<Long> welfareTypeIdSet, RequestContext requestContext, DynamicObject launchDyObj, Map<Long, Collection<Long>> companySpecialFilesMap) {
        this.welfarePayerIdSet = welfarePayerIdSet;
        this.welfareTypeIdSet = welfareTypeIdSet;
        this.sinsurPeriodId = sinsurPeriodId;
        this.cacheUUID = cacheUUID;
        Set<Long> sinsurPeriodIdSet = new HashSet<>(1);
        sinsurPeriodIdSet.add(sinsurPeriodId);
        // Looks up a single id; if the period is not in the returned map, sinsurPeriod is set to
        // null.
        Map<Long, DynamicObject> periodMap = SocialInsuranceCalHelper.getValidPeriodMap(sinsurPeriodIdSet);
        DynamicObject period = periodMap.get(sinsurPeriodId);
        if (period != null) {
            this.sinsurPeriod = period;
        } else {
            this.sinsurPeriod = null;
        }
        // The cache name is built only from cacheUUID, with the same prefix used by
        // SocialInsuranceCalPersonCheckThread, so readers of resultMap, the counters and
        // calTaskIdList must open the same name.
        this.appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        this.requestContext = requestContext;
        this.launchDyObj = launchDyObj;
        this.opKey = "donothing_launchcal";
        // welfarePayerIdSet must be non-null; its size presizes the task list and the task-file
        // map because at most one task is created per payer.
        this.calTaskIdList = new ArrayList<>(welfarePayerIdSet.size());
        // A null map is replaced by an immutable empty map so that later getOrDefault calls need
        // no null check.
        this.companySpecialFilesMap = companySpecialFilesMap != null ? companySpecialFilesMap : Collections.emptyMap();
        this.taskSpecialFilesMap = new HashMap<>(welfarePayerIdSet.size());
    }

    /**
     * Catches Throwable, not just Exception, so that errors also release the mutex of every task
     * already created; the throwable is logged and rethrown.
     */
    @Override
    public void run() {
        try {
            start();
        } catch (Throwable e) {
            for (Long taskId : this.calTaskIdList) {
                MutexServiceHelper.release("hcsi_sinsurtask",
                        String.valueOf(taskId), this.opKey);
            }
            LOGGER.error("SIT_HCSI_SINSURTASK SocialInsuranceCalCheckThread.run error", e);
            throw e;
        }
    }

    private void start() {
        // Must run first: later service calls, RequestContext.get() in the catch block and
        // saveScheme all read this thread's context.
        RequestContext.copyAndSet(this.requestContext);
        LOGGER.info("SIT_HCSI_SINSURTASK start to check cal, parent traceId = {}", this.requestContext.getTraceId());
        // 社保计算档案校验
        SocialCalCertService socialCalCertService = new SocialCalCertService();
        // One check covers all payers against the period end date reduced to a day, returning per
        // payer a file bo id -> file version id map.
        SiCalResultVo siCalResultVo = socialCalCertService.checkFileAndGetFileVIds(welfarePayerIdSet,
                SocialInsuranceCalHelper.getDayDate(sinsurPeriod.getDate("enddate")),
                null, "hcsi_sinsurtask");
        //结果数据
        Map<String, Object> resultMap = new HashMap<>(16);
        // An empty result map is stored before the loop, so readers of the cache see a fresh map
        // for this run.
        appCache.put("resultMap", resultMap);
        // 福利承担方ID -> 档案ID -> 档案版本ID
        Map<Long, Map<Long, Long>> companyIdAndFileBoIdAndFileVIdMap = siCalResultVo.getCompanyIdAndFileBoIdAndFileVIdMap();
        DynamicObject[] welfarePayers = SocialInsuranceCalHelper.getWelfarePayers(welfarePayerIdSet);
        // Collectors.toMap throws IllegalStateException if two payers share an id.
        Map<Long, DynamicObject> welfarePayerMap = Arrays.stream(welfarePayers)
                .collect(Collectors.toMap(welfarePayer -> welfarePayer.getLong("id"), welfarePayer -> welfarePayer));
        // Sorting fixes the processing and message order, and lets the loop know which payer comes
        // last.
        List<Long> welfarePayerIdOrderList = welfarePayerIdSet.stream().sorted().collect(Collectors.toList());
        Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(welfarePayerIdSet.size());
        String sinsurPeriodName = this.sinsurPeriod.getString("name");
        int fileCount = 0;
        boolean isEnd = false;
        try {
            for (int index = 0; index < welfarePayerIdOrderList.size(); index++) {
                isEnd = index == welfarePayerIdOrderList.size() - 1;
                Long welfarePayerId = welfarePayerIdOrderList.get(index);
                Map<Long, Long> fileBoIdAndFileVIdMap = companyIdAndFileBoIdAndFileVIdMap.getOrDefault(welfarePayerId,
                        Collections.emptyMap());
                DynamicObject welfarePayer = welfarePayerMap.get(welfarePayerId);
                String welfarePayerName = welfarePayer.getString("name");
                // Each payer starts as one failure; a created task turns it into one success
                // (success 1, fail 0), so every payer adds exactly one to either successCount or
                // failCount.
                int addSuccessCount = 0;
                int addFailCount = 1;
                boolean isSiFileEmpty = CollectionUtils.isEmpty(fileBoIdAndFileVIdMap);
                Collection<Long> specifiedFileBoIds = this.companySpecialFilesMap.getOrDefault(welfarePayerId, Collections.emptyList());
                if (!isSiFileEmpty && !specifiedFileBoIds.isEmpty()) {
                    // The map is copied before retainAll, so the map held by siCalResultVo is not
                    // changed. Example: files {A->a1, B->b1, C->c1} with specified {B, D} leave
                    // {B->b1}.
                    fileBoIdAndFileVIdMap = new HashMap<>(fileBoIdAndFileVIdMap);
                    fileBoIdAndFileVIdMap.keySet().retainAll(specifiedFileBoIds);
                    if (fileBoIdAndFileVIdMap.isEmpty()) {
                        LOGGER.info("SIT_HCSI_SINSURTASK SocialInsuranceCalCheckThread: welfarePayerId={}, no matching files "
                                + "after intersecting with specified files", welfarePayerId);
                        isSiFileEmpty = true;
                    }
                }
                // The same message is sent whether the payer had no files or the intersection
                // emptied them; the log flag isOriginalEmpty tells the two cases apart.
                if (isSiFileEmpty) {
                    boolean isOriginalEmpty = CollectionUtils.isEmpty(companyIdAndFileBoIdAndFileVIdMap.getOrDefault(welfarePayerId, Collections.emptyMap()));
                    LOGGER.info("SIT_HCSI_SINSURTASK SocialInsuranceCalCheckThread: welfarePayerId={}, no files, originalEmpty={}",
                            welfarePayerId, isOriginalEmpty);
                    this.msgHelper.addMessage(cacheUUID, CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(welfarePayerName, sinsurPeriodName));
                }
                if (!isSiFileEmpty) {
                    // 先检查然后创建计算任务
                    Map<String, Object> extendTaskParam = new HashMap<>(2);
                    extendTaskParam.put("extendTaskDy", launchDyObj);
                    StringJoiner errMsgSj = new StringJoiner(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo());
                    // Returns null when the task cannot be created, with the reasons appended to
                    // errMsgSj; the joined text becomes this payer's message.
                    DynamicObject calTaskDy = SocialInsuranceCalHelper.checkAndCreateTask(welfarePayer, this.sinsurPeriod,
                            welfareTypeIdSet, extendTaskParam, errMsgSj);
                    if (calTaskDy != null) {
                        Long calTaskId = calTaskDy.getLong("id");
                        this.calTaskIdList.add(calTaskId);
                        // The task is mapped to file version ids (the map values), not to file bo
                        // ids.
                        calTaskToFileMap.put(calTaskId, new HashSet<>(fileBoIdAndFileVIdMap.values()));
                        if (!specifiedFileBoIds.isEmpty()) {
                            this.taskSpecialFilesMap.put(calTaskId, specifiedFileBoIds);
                        }
                        fileCount += fileBoIdAndFileVIdMap.size();
                        addSuccessCount++;
                        addFailCount--;
                    } else {
                        this.msgHelper.addMessage(cacheUUID, errMsgSj.toString());
                    }
                }
                // Progress info is cached and the floating ball opened only once, on the last
                // payer, with the total file count over all tasks, and only if at least one task
                // exists.
                if (isEnd && !CollectionUtils.isEmpty(this.calTaskIdList)) {
                    SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                            this.cacheUUID, fileCount, this.opKey, this.calTaskIdList.size());
                }
                // 更新校验任务进度
                updateProgress(addSuccessCount, addFailCount);
            }
            // 计算类型
            appCache.put("calType", "2");
            // 档案数、任务数
            appCache.put("fileCount", fileCount);
            // Example: 5 payers and 3 created tasks give total 5, success 3 and fail 2.
            appCache.put("totalTaskCount", this.welfarePayerIdSet.size());
            appCache.put("successTaskCount", this.calTaskIdList.size());
            appCache.put("failTaskCount", this.welfarePayerIdSet.size() - this.calTaskIdList.size());
            if (!CollectionUtils.isEmpty(this.calTaskIdList)) {
                appCache.put("calTaskIdList", this.calTaskIdList);
            } else {
                // With no task created, the method ends here without saving the selection or
                // starting a calculation.
                return;
            }
        } catch (Exception e) {
            // Adds a message carrying the trace id and rethrows, so run() still releases the
            // locks.
            String errMsg = CalApiResultErrInfoEnum.CAL_TASK_SAVE_EXCEPTION.getErrInfo(RequestContext.get().getTraceId());
            this.msgHelper.addMessage(cacheUUID, errMsg);
            throw e;
        }
        saveScheme();
        LOGGER.info("SIT_HCSI_SINSURTASK SocialInsuranceCalCheckThread.run: start to cal");
        // 开始计算
        Map<String, Object> extendParams = SocialInsuranceCalHelper.buildExtendParamsWithSpecialFiles(this.taskSpecialFilesMap);
        ICalService calService = new SocialInsuranceCalService.CalServiceBuilder()
                .setPageId(appCache.get("pageId", String.class))
                .setCalType("2")
                .setCalTaskToFileMap(calTaskToFileMap)
                .setRecordId(cacheUUID)
                .setExtendParams(extendParams)
                .build();
        if (calService != null) {
            calService.updatePersonAndCal();
        }
    }

    /**
     * Stores the period, payers and welfare types as JSON in the current user's setting
     * "LaunchCalculatePluginLastSelection". Elements are read as Object and converted to Long, so
     * values that reached the sets as another type are stored as Long.
     */
    private void saveScheme() {
        LOGGER.info("start to save scheme");
        LaunchCalculateVo calculateVo = new LaunchCalculateVo();
        calculateVo.setPeriodId(sinsurPeriodId);
        Set<Long> adaptWelfarePayerIds = Sets.newHashSetWithExpectedSize(welfarePayerIdSet.size());
        for (Object ele : welfarePayerIdSet) {
            adaptWelfarePayerIds.add(ObjectConverter.convert(ele, Long.class, true));
        }
        calculateVo.setWelfarePayers(adaptWelfarePayerIds);
        Set<Long> adaptWelfareTypeIdSet = Sets.newHashSetWithExpectedSize(welfareTypeIdSet.size());
        for (Object welfareTypeId : welfareTypeIdSet) {
            adaptWelfareTypeIdSet.add(ObjectConverter.convert(welfareTypeId, Long.class, true));
        }
        calculateVo.setWelfareTypes(adaptWelfareTypeIdSet);
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "LaunchCalculatePluginLastSelection",
                SerializationUtils.toJsonString(calculateVo));
    }

    /**
     * Adds to the cached counters rather than replacing them; successCount and failCount must
     * already be in the cache, since both are unboxed to int.
     */
    private void updateProgress(int addSuccessCount, int addFailCount) {
        int successCount = this.appCache.get("successCount", Integer.class) + addSuccessCount;
        int failCount = this.appCache.get("failCount", Integer.class) + addFailCount;
        this.appCache.put("successCount", successCount);
        this.appCache.put("failCount", failCount);
    }
}
