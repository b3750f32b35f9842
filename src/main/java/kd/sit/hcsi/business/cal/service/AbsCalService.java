/*
 * Drives one social insurance calculation run. updatePersonAndCal first resets the file counter.
 * The subclass's checkDataAndInitTaskInfo then fills taskDyAndSiFileVIdsMap, each task is mapped
 * to a report ID, and packageData and pushData run in that order. packageData loads each task's
 * insured-file versions, merges the needed standards and parameter configs into the task, computes
 * per-file details and caches them as batches under recordId; tasks with no results are dropped
 * and unlocked. pushData stores run-level parameters in the same cache and publishes one message
 * per task's batches. On failure in either stage, task locks are released and cached batches
 * removed before the exception propagates.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSONObject;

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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.common.vo.SiPreCalFileVo;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 抽象计算服务层
 *
 */
public abstract class AbsCalService implements ICalService {

    protected static final Log log = LogFactory.getLog(AbsCalService.class);

    /**
     * 页面ID
     */
    protected String pageId;

    /**
     * 记录ID
     */
    protected String recordId;

    /**
     * 调用层拿结果
     */
    protected ApiResult apiResult;

    /**
     * 操作标识
     */
    protected String opKey;

    /**
     * rpc扩展参数
     */
    protected Map<String, Object> extendParams;

    /**
     * 任务和需要计算的参保档案ID的映射map
     */
    protected Map<DynamicObject, Set<Long>> taskDyAndSiFileVIdsMap = new LinkedHashMap<>(64);

    /**
     * 计算类型
     */
    protected String calType;

    /**
     * 参保档案总计，用于进度
     */
    protected int fileTotalAdd = 0;

    /**
     * initRecordId must run before initExtendParams: apiResult starts as success with null data,
     * so initRecordId builds a fresh JSON object holding the recordId generated at this point.
     */
    public AbsCalService(String pageId, Map<String, Object> extendParams) {
        this.pageId = pageId;
        // Default run key; SITAppCache.get(recordId) and the CalTaskProgress_ key are both derived
        // from it, so every stage of one run shares one cache.
        this.recordId = UUID.randomUUID().toString();
        this.extendParams = extendParams;
        this.apiResult = ApiResult.success(null);
        // 初始化计算任务记录ID
        initRecordId();
        // 初始化扩展参数
        initExtendParams();
    }

    /**
     * A non-null caller map is changed in place. A missing or empty "welfaretype" entry is filled
     * with all Chinese welfare type IDs, so later calls to getSinsurTypeFromRpc see that set.
     */
    private void initExtendParams() {
        log.info("SIT_HCSI_SINSURTASK AbsCalService"
            + "start.initExtendParams to init extendParams");
        // getSinsurTypeFromRpc reads extendParams directly, so the null map is replaced before
        // that call.
        if (extendParams == null) {
            // 初始化一个 默认大小为1的HashMap
            extendParams = new HashMap<>(1);
        }
        Collection<Long> welfareTypeIdSet = getSinsurTypeFromRpc();
        if (welfareTypeIdSet == null || welfareTypeIdSet.isEmpty()) {
            // 默认为中方福利类型
            List<Long> welfareTypeIdList = SocialInsuranceCalHelper.getAllChineseWelfareTypeIdList();
            welfareTypeIdSet = new HashSet<>(welfareTypeIdList);
            extendParams.put("welfaretype", welfareTypeIdSet);
        }

        // A caller-supplied "recordId" replaces the generated UUID in the result too, so this run
        // reads and writes the caller's cache namespace.
        if (extendParams.get("recordId") != null) {
            this.recordId = (String)extendParams.get("recordId");
            initRecordId();
        }


    }

    /**
     * 更新人员并计算
     *
     * @return 调用层最终结果
     */
    @Override
    public final ApiResult updatePersonAndCal() {

        // The steps run in a fixed order and each relies on the state the previous one left in
        // taskDyAndSiFileVIdsMap; any exception, including a KDBizException from a subclass, is
        // wrapped in a new KDBizException carrying an empty code and the original message.
        try {
            // Resets fileTotalAdd so a second call on the same instance does not add to the
            // previous run's file count.
            clearCache();
            log.info("SIT_HCSI_SINSURTASK AbsCalService"
                + ".updatePersonAndCal: start checkDataForBase");
            // 计算任务
            checkDataAndInitTaskInfo();
            // 生成报表
            log.info("SIT_HCSI_SINSURTASK AbsCalService"
                + ".updatePersonAndCal: start generateReport,and the size of task is {}",
                this.taskDyAndSiFileVIdsMap.size());
            // Report IDs are keyed by the task's "id" field, which is how packageData looks them
            // up.
            Map<Long, Long> taskIdReportIdMap =
                    SocialInsuranceCalHelper.genTaskIdReportIdMap(this.taskDyAndSiFileVIdsMap.keySet());
            // 任务ID对应批次号
            Map<String, List<String>> taskBatchIdMap = new HashMap<>(this.taskDyAndSiFileVIdsMap.size());
            // 缓存推送
            log.info("SIT_HCSI_SINSURTASK AbsCalService"
                + ".updatePersonAndCal: start packageData");
            packageData(taskIdReportIdMap, taskBatchIdMap);
            log.info("SIT_HCSI_SINSURTASK AbsCalService"
                + ".updatePersonAndCal: start pushData");
            // 计算
            pushData(taskIdReportIdMap, taskBatchIdMap);
            // 返回调用方结果
            return this.apiResult;
        } catch (Exception e) {
            log.error("SIT_HCSI_SINSURTASK AbsCalService.updatePersonAndCal exception", e);
            // 抛出调用层，异常
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 初始化本次计算 记录ID
     */
    private void initRecordId() {
        // On a fresh ApiResult.success(null) the data is null, so a new two-slot JSON object is
        // created and set back.
        JSONObject data = (JSONObject)this.apiResult.getData();
        if (data == null) {
            data = new JSONObject(2);
        }
        data.put("recordId", this.recordId);
        this.apiResult.setData(data);
    }

    @Override
    public void clearCache() {
        // Only the progress counter is reset here; subclasses that override this can clear more
        // state.
        this.fileTotalAdd = 0;
    }

    /**
     * 缓存推送组装
     *
     * @param taskIdReportIdMap 任务ID对应报表ID
     * @param taskBatchIdMap    任务ID对应批次号
     */
    @Override
    public void packageData(Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap) {
        // The same cache instance for recordId is read again in pushData and by whatever consumes
        // the published batch IDs.
        ISITAppCache iSitAppCache = SITAppCache.get(this.recordId);
        // Report IDs of all tasks are cached, including tasks that are removed later in this loop.
        ArrayList<Long> reportIds = new ArrayList<>(taskIdReportIdMap.values());
        // 存放至cache
        iSitAppCache.put("reportIds", reportIds);

        // 是否依赖理论缴纳主体
        boolean dependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();

        // 需要处理的批次号
        List<String> successBatchIds = new ArrayList<>(this.taskDyAndSiFileVIdsMap.size());
        // 组装数据
        Iterator<Map.Entry<DynamicObject, Set<Long>>> iterator = this.taskDyAndSiFileVIdsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DynamicObject, Set<Long>> next = iterator.next();
            DynamicObject taskDy = next.getKey();
            Long taskId = taskDy.getLong("id");
            // Expects genTaskIdReportIdMap to hold every task ID; a missing entry fails here on
            // unboxing to long.
            long reportId = taskIdReportIdMap.get(taskId);
            // The period end date, cut to the day, selects which versions of standards and
            // parameter configs apply.
            Date periodEndDate = SocialInsuranceCalHelper.getDayDate(taskDy.getDate("sinsurperiod.enddate"));
            Set<Long> sinsurFileVIds = next.getValue();
            // A null ID set is treated as empty: the query then returns nothing and the task takes
            // the no-result branch below.
            if (sinsurFileVIds == null) {
                sinsurFileVIds = Collections.emptySet();
            }

            // 参保档案
            String selectFields = "id,boid,sinsurstd.id,welfarepayertheory.id,welfarepayer.id";
            // 记录社保标准
            Set<Long> stdBoIds = new HashSet<>(64);
            // Besides the returned VOs, this fills stdBoIds with the standard ID of every file
            // found.
            List<SiPreCalFileVo> siPreCalFileVos = getSiPreCalFileVo(sinsurFileVIds, selectFields, stdBoIds);

            // 初始化标准和参数配置
            PreCalCfgDTO preCalCfgDTO = SocialInsuranceCalHelper.getPreCalCfgDTOBy(stdBoIds, periodEndDate);

            // 更新标准和参数配置
            updateStandards(taskDy, preCalCfgDTO);

            Map<Long, CalSocialDetailDTO> fileBoIdAndDetailDtoMap;
            // If the update fails, the locks of every task still in the map are released,
            // including tasks already handled and tasks not yet reached. The batches cached for
            // earlier tasks are removed, and the exception is rethrown.
            try {
                // 更新本次计算任务的相关信息
                fileBoIdAndDetailDtoMap = updateTaskAndReport(taskDy, reportId, siPreCalFileVos, dependonOnTheoryPayer);
            } catch (Exception ex) {
                // 更新失败，释放多任务锁，移除记录缓存
                log.error("SIT_HCSI_SINSURTASK AbsCalService.packageData: update failed, ", ex);
                List<Long> sumTaskIds = this.taskDyAndSiFileVIdsMap.keySet().stream()
                    .map((currTaskDy) -> currTaskDy.getLong("id")).collect(Collectors.toList());
                releaseLock(sumTaskIds);
                successBatchIds.forEach(((IAppCache) iSitAppCache)::remove);
                throw ex;
            }

            // 计算结果
            if (fileBoIdAndDetailDtoMap != null && !fileBoIdAndDetailDtoMap.isEmpty()) {
                // 参保档案总数
                this.fileTotalAdd += fileBoIdAndDetailDtoMap.size();

                // 生成批次号，并放在缓存中
                List<String> batchStrIds = SocialInsuranceCalHelper
                    .writeCache(iSitAppCache, fileBoIdAndDetailDtoMap, preCalCfgDTO, taskDy, reportId);

                // Logs this task's batch IDs; they are also recorded in taskBatchIdMap and
                // successBatchIds below.
                log.info("SIT_HCSI_SINSURTASK AbsCalService"
                    + ".packageData: taskId={}, and batchStrIds={}||end", taskId, String.join(",", batchStrIds));
                // For calType "1", the run-level welfare types are always cached. Other types use
                // the task's own welfaretype values and fall back to the run-level set when the
                // task has none. MessageFormat formats the Long with grouping, so task 1234567
                // becomes key welfareTypeIdSet_1,234,567 in an English locale; readers must build
                // the key the same way.
                if (!"1".equals(this.calType)) {
                    // 放入任务时拥有的福利类型
                    Set<Long> welfareTypeIdSet = taskDy
                        .getDynamicObjectCollection("welfaretype").stream()
                        .map((welfareType) -> welfareType.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
                        iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), getSinsurTypeFromRpc());
                    } else {
                        iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), welfareTypeIdSet);
                    }
                } else {
                    iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), getSinsurTypeFromRpc());
                }


                // Only tasks with results get an entry, which is what pushData publishes.
                taskBatchIdMap.put(String.valueOf(taskId), batchStrIds);
                successBatchIds.addAll(batchStrIds);
            } else {
                // 结果为空但不为null时，记录档案提示信息
                if (fileBoIdAndDetailDtoMap != null) {
                    // A null map adds nothing; an empty but non-null map adds file prompt
                    // information to apiResult.
                    SocialInsuranceCalFilterHelper.setApiResultForFile(taskDy, this.apiResult);
                }
                // 反馈不计算的参保档案，计算进度
                feedbackProgressForNoCalTask(iSitAppCache, sinsurFileVIds.size());
                // A task without results is unlocked and then removed from the map. This keeps it
                // out of fileTotalAdd, the task count given to the progress display, and
                // publishing. Its file count is first recorded as failures so the progress can
                // still reach completion.
                releaseLock(taskId);
                // 移除无数据的任务，后续组装和推送只处理有数据的任务
                iterator.remove();
            }
        }

    }

    /**
     * 推送
     *
     * @param taskIdReportIdMap 任务ID对应报表ID
     * @param taskBatchIdMap    任务ID对应批次号
     */
    @Override
    public void pushData(Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap) {
        // Returns without touching the cache or progress when packageData removed every task.
        if (this.taskDyAndSiFileVIdsMap.isEmpty()) {
            return;
        }
        // 计算类型1、3、6时缓存进度并打开悬浮球
        if ("1".equals(this.calType)
            || "3".equals(this.calType)
            || "6".equals(this.calType)) {
            // The progress display is started with the number of files that produced results and
            // the number of tasks left after packageData.
            SocialInsuranceCalHelper
                .cacheProgressInfoAndOpenFloatingBall(this.pageId, this.recordId,
                    this.fileTotalAdd, this.opKey, this.taskDyAndSiFileVIdsMap.size());
        }

        ISITAppCache iSitAppCache = SITAppCache.get(this.recordId);
        // 计算类型6以外才存放
        if (!"6".equals(this.calType)) {
            // calType "6" stores parameters per task inside the loop instead of once for the whole
            // run.
            iSitAppCache.put("extendParams", SerializationUtils.serializeToBase64(this.extendParams));
        }
        // The calculation type is always cached, whatever its value.
        iSitAppCache.put("calType", this.calType);

        // 数据准备完成，批次信息包装完成，可以推送MQ消息
        for (DynamicObject taskDy : this.taskDyAndSiFileVIdsMap.keySet()) {
            long taskId = taskDy.getLong("id");
            if ("6".equals(this.calType)) {
                // The key is plain concatenation, for example extendParams42 for task 42; the
                // value is that task's "extendParams" from taskParamsMap, or an empty map.
                iSitAppCache.put("extendParams" + taskId, SerializationUtils
                    .serializeToBase64(getParamsForTaskId(taskId).getOrDefault("extendParams", new HashMap<>(0))));
            }
            // Each entry is removed before publishing, so after a failure the map holds only tasks
            // that have not been published yet.
            List<String> batchStrIds = taskBatchIdMap.remove(String.valueOf(taskId));
            // 不处理的批次号
            if (batchStrIds == null || batchStrIds.isEmpty()) {
                // A task with no batch entry is skipped, and its lock is not released here.
                continue;
            }
            try {
                // One publish call per task carries all of that task's batch IDs.
                SocialInsuranceCalHelper.publishMsgByPublisher(this.recordId, batchStrIds);
            } catch (Exception ex) {
                log.error("SIT_HCSI_SINSURTASK AbsCalService.pushData: publishMsgByPublisher failed, ", ex);
                // Example: tasks A, B, C with B failing. The locks of B and C are released and
                // their cached batches removed, while A's messages, lock and batches are left as
                // they are.
                List<Long> failedTaskIds = taskBatchIdMap.keySet().stream().map(Long::parseLong)
                    .collect(Collectors.toList());
                failedTaskIds.add(taskId);
                releaseLock(failedTaskIds);
                taskBatchIdMap.values().stream()
                    .flatMap((batchIds) -> Optional.ofNullable(batchIds).orElseGet(Collections::emptyList).stream())
                    .forEach(((IAppCache) iSitAppCache)::remove);
                batchStrIds.forEach(((IAppCache) iSitAppCache)::remove);
                throw ex;
            }
        }
        log.info("SIT_HCSI_SINSURTASK AbsCalService.pushData: this recordId is {}, and calType is {}.",
            this.recordId, this.calType);
    }

    /**
     * 获取推送消息
     *
     * @return 推送消息
     */
    @Override
    public ApiResult getApiResult() {
        return this.apiResult;
    }

    /**
     * 更新计算任务本次，生成报表ID，并计算本次待计算参保档案
     *
     * @param taskDy            任务DY
     * @param reportId          报表ID
     * @param siPreCalFileVos   预计算参算
     * @param dependonOnTheoryPayer 是否依赖理论缴纳主体计算
     * @return 缓存计算结果
     */
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId,
        List<SiPreCalFileVo> siPreCalFileVos, boolean dependonOnTheoryPayer) {
        // Hook for subclasses. packageData treats a null return as no result, and an empty return
        // as no result plus a file prompt in apiResult.
        return SocialInsuranceCalHelper
            .updateTaskReportAndCalPerson(taskDy, reportId, siPreCalFileVos, dependonOnTheoryPayer);
    }

    /**
     * 对于不能计算的任务和下面的参保档案，在本类直接反馈进度。
     * 全部处理完成时需关闭后台任务，否则进度条不会消失。
     *
     * @param iSitAppCache 缓存
     * @param failFileNum  失败（计算失败）参保档案的数量
     */
    private void feedbackProgressForNoCalTask(ISITAppCache iSitAppCache, int failFileNum) {
        // The progress entry exists only if an earlier step cached it for this recordId; if it is
        // absent, nothing is recorded.
        String progressKey = MessageFormat.format("CalTaskProgress_{0}", this.recordId);
        CalTaskProgressInfoDTO progressInfo = iSitAppCache.get(progressKey, CalTaskProgressInfoDTO.class);
        if (progressInfo == null) {
            return;
        }
        // Files of a task that will not be calculated are counted as failures.
        progressInfo.setFail(progressInfo.getFail() + failFileNum);
        // 处理完成
        int total = progressInfo.getTotal();
        // The run is complete once success plus failure reaches the total. For example, total 10,
        // success 7 and fail 3 gives status 2.
        if (total <= progressInfo.getSuccess() + progressInfo.getFail()) {
            progressInfo.setStatus(2);

            // 关闭后台任务进度
            String floatingTaskId = iSitAppCache.get("floatingTaskId", String.class);
            if (HRStringUtils.isNotEmpty(floatingTaskId)) {
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", null);
            }
        }
        // The updated counters and status are written back under the same key for later readers.
        iSitAppCache.put(progressKey, progressInfo);
    }

    protected void addMutexLock(DynamicObject taskDy) {
    };

    /**
     * 更新标准和参数配置
     *
     * @param taskDy 任务DY
     * @param preCalCfgDTO 预计算配置
     */
    private void updateStandards(DynamicObject taskDy, PreCalCfgDTO preCalCfgDTO) {
        // Standard and config version IDs from the pre-calculation config are added as rows to the
        // task's mulsinsurstd and mulsinsurstdcfg entries, skipping IDs already present; only the
        // in-memory taskDy is changed here.
        Set<Long> stdVIdSet = preCalCfgDTO.getInsuredStandardMap().values().stream().filter(Objects::nonNull)
            .map(InsuredStandardDTO::getId).collect(Collectors.toSet());
        Set<Long> cfgVIdSet = preCalCfgDTO.getInsuredParamConfigMap().values().stream().filter(Objects::nonNull)
            .map(InsuredParamConfigDTO::getId).collect(Collectors.toSet());

        // 标准和参数配置存在则不更新
        DynamicObjectCollection mulSinsurStds = taskDy.getDynamicObjectCollection("mulsinsurstd");
        DynamicObjectCollection mulSinsurStdCfgs = taskDy.getDynamicObjectCollection("mulsinsurstdcfg");

        // 已经存在的
        Set<Long> existStdIdSet = mulSinsurStds.stream().map((sinsurStd) -> sinsurStd.getLong("fbasedataid_id"))
            .collect(Collectors.toSet());
        Set<Long> existCfgIdSet = mulSinsurStdCfgs.stream()
            .map((sinsurStdCfg) -> sinsurStdCfg.getLong("fbasedataid_id")).collect(Collectors.toSet());

        // 移除已经存在的
        if (!CollectionUtils.isEmpty(existStdIdSet)) {
            // Only new IDs remain. For example, needed {1,2,3} with existing {2} adds rows for 1
            // and 3.
            stdVIdSet.removeAll(existStdIdSet);
        }
        if (!CollectionUtils.isEmpty(existCfgIdSet)) {
            cfgVIdSet.removeAll(existCfgIdSet);
        }

        // Removing null keeps blank rows out of the entries.
        stdVIdSet.remove(null);
        cfgVIdSet.remove(null);
        // 添加
        for (Long stdVId : stdVIdSet) {
            // Each new row points at the base data through fbasedataid_id, the same field used
            // above to read the existing IDs.
            mulSinsurStds.addNew().set("fbasedataid_id", stdVId);
        }

        for (Long cfgVId : cfgVIdSet) {
            mulSinsurStdCfgs.addNew().set("fbasedataid_id", cfgVId);
        }
    }

    /**
     * 释放锁
     *
     * @param needReleaseLockTaskId 需要释放锁
     */
    protected void releaseLock(Long needReleaseLockTaskId) {
        // Wraps a single ID so both overloads share one release path.
        releaseLock(Collections.singleton(needReleaseLockTaskId));
    }

    /**
     * 释放锁
     *
     * @param needReleaseLockTaskIds 需要释放锁
     */
    protected void releaseLock(Collection<Long> needReleaseLockTaskIds) {
        // A null collection releases nothing. Each release uses entity hcsi_sinsurtask, the task
        // ID as a string and this.opKey, so opKey must match the key the lock was taken with.
        if (needReleaseLockTaskIds != null) {
            needReleaseLockTaskIds.forEach(
                (taskId) -> MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId),
                    this.opKey));
            log.info("SIT_HCSI_SINSURTASK AbsCalService.releaseLock: Mutex error, "
                        + "needReleaseLockTaskIds is {}", needReleaseLockTaskIds.stream().map(String::valueOf)
                .collect(Collectors.joining(",")));
        }
    }

    /**
     * getPartition splits the IDs into groups so each IN query stays bounded; the groups' VOs and
     * standard IDs are merged into the caller's list and set.
     */
    private static List<SiPreCalFileVo> getSiPreCalFileVo(Set<Long> sinsurFileVIds, String selectFields,
                                                          Set<Long> stdBoIds) {
        List<List<Long>> sinsurFileVIdsList = SocialInsuranceCalHelper.getPartition(sinsurFileVIds);
        // Sized for the requested IDs, but IDs with no matching file row produce no VO.
        List<SiPreCalFileVo> siPreCalFileVos = new ArrayList<>(sinsurFileVIds.size());
        for (List<Long> sinsurFileVIdsPart : sinsurFileVIdsList) {
            Set<Long> tmpStdBoIds = getSiPreCalFileVo(selectFields, sinsurFileVIdsPart, siPreCalFileVos);
            stdBoIds.addAll(tmpStdBoIds);
        }
        return siPreCalFileVos;
    }

    /**
     * Queries insured files by version ID and builds one VO per row from id, boid, actual payer
     * and theoretical payer; each row's standard ID is collected for the returned set.
     */
    private static Set<Long> getSiPreCalFileVo(String selectFields,
                                               List<Long> sinsurFileVIdsPart, List<SiPreCalFileVo> siPreCalFileVos) {
        Set<Long> stdBoIds = new HashSet<>(16);
        QFilter filter = new QFilter("id", "in", sinsurFileVIdsPart);
        List<DynamicObject> hisFileList = SocialInsuranceCalHelper.SINSUR_FILE_HELPER
            .queryOriginalCollection(selectFields, filter.toArray());
        // A null query result is treated as an empty list.
        if (hisFileList == null) {
            hisFileList = Collections.emptyList();
        }
        for (DynamicObject siFileDy : hisFileList) {
            SiPreCalFileVo siPreCalFileVo = new SiPreCalFileVo(siFileDy.getLong("id"), siFileDy.getLong("boid"),
                siFileDy.getLong("welfarepayer.id"), siFileDy.getLong("welfarepayertheory.id"));
            stdBoIds.add(siFileDy.getLong("sinsurstd.id"));
            siPreCalFileVos.add(siPreCalFileVo);
        }
        return stdBoIds;
    }

    /**
     * 从Rpc中获取参保档案ID
     *
     * @return 参保档案集合
     */
    protected Collection<Long> getSinsurFileFromRpc() {
        // Reads "sinsurfileidlist" from the top-level RPC parameters; an absent key gives an empty
        // set.
        return getFileIds(this.extendParams);
    }

    /**
     * 从Rpc中获取福利类型ID
     *
     * @return 福利类型ID集合
     */
    protected Collection<Long> getSinsurTypeFromRpc() {
        // Returns null when the key is absent; the constructor fills it only when it was missing
        // or empty.
        Set<Long> welfareTypeIds = (Set<Long>)this.extendParams.get("welfaretype");
        return welfareTypeIds;
    }

    /**
     * 从Rpc中获取参保档案ID
     *
     * @return 参保档案集合
     */
    protected Collection<Long> getSinsurFileFromRpcByTask(Long taskId) {
        // Same as getSinsurFileFromRpc, but the list is read from this task's entry in
        // taskParamsMap.
        Map<String, Object> paramsForTaskId = getParamsForTaskId(taskId);
        return getFileIds(paramsForTaskId);
    }

    private Map<String, Object> getParamsForTaskId(Long taskId) {
        // taskParamsMap is keyed by Long task ID. A missing map or task entry yields an empty map,
        // and so an empty file set.
        Map<Long, Object> params = (Map<Long, Object>)this.extendParams
                .getOrDefault("taskParamsMap", Collections.emptyMap());
        Map<String, Object> paramsForTaskId = (Map<String, Object>)params.getOrDefault(taskId, new HashMap<>(0));
        return paramsForTaskId;
    }

    private Collection<Long> getFileIds(Map<String, Object> paramsForTaskId) {
        // The LinkedHashSet copy drops duplicates and keeps first-seen order, so [5, 3, 5] becomes
        // [5, 3].
        Collection<Long> srcSinsurFileIds = (Collection<Long>)paramsForTaskId
                .getOrDefault("sinsurfileidlist", new ArrayList<>(0));
        return new LinkedHashSet<>(srcSinsurFileIds);
    }

}
