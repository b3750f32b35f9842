/*
 * Runs the operation named by opKey (audit or unaudit) on calculation-person records grouped by
 * task, with one job per task on the social-calculation thread pool. auditOrUnauditCalPersons
 * waits up to 120 minutes for all jobs and returns per-task error info. Each job processes its
 * records in batches and reports counts to updateProcess. updateProcess keeps a progress DTO in
 * the app cache keyed by recordId, and it changes that DTO under a shared lock. When success plus
 * fail reaches totalNum, the collected error messages are written to a per-user cache for the
 * result window. run() installs the captured RequestContext first, so the work can be started on
 * another thread.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.vo.SITaskOperateInfoVo;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.util.SITListUtil;

public class SocialTaskAuditOrUnauditService implements Runnable {
    private static final Log logger = LogFactory.getLog(SocialTaskAuditOrUnauditService.class);

    private String recordId;
    private String opKey;
    /**
     * Used both to split large tasks into operation batches and to chunk error messages in the
     * result-window cache.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Task id mapped to the calculation-person ids to process; its key set drives the latch count
     * and the task query.
     */
    private Map<Long, List<Long>> taskIdAndRefCalPersonIdsMap;
    private boolean skipCheckPermission;
    private String selectProperties;
    /**
     * Used only when permission checks are skipped; otherwise the field list comes from
     * BaseDataHisHelper for hcsi_calperson.
     */
    private static final String SELECT_PRO = "id,billno,sinsurtask,calstatus,pushstatus,sinsurfilev.id,filenumberdb";
    private RequestContext requestContext;
    /**
     * Guards totalFailNum and the read-modify-write of the cached progress DTO, because several
     * pool threads call updateProcess at once.
     */
    private final Object lock = new Object();
    /**
     * Sum of all list sizes, worked out in the constructor; it is the target that cached success
     * plus fail must reach before the result is finalised.
     */
    private int totalNum = 0;
    private int totalFailNum = 0;
    /**
     * Written by worker threads and by the interrupt path, and returned to the caller as this same
     * live map.
     */
    private Map<Long, List<SITaskOperateInfoVo>> taskErrMsgsMap = new NullableConcurrentHashMap<>(true);

    public SocialTaskAuditOrUnauditService(Map<Long, List<Long>> taskIdAndRefCalPersonIdsMap, String recordId, String opKey, boolean skipCheckPermission, RequestContext requestContext) {
        this.taskIdAndRefCalPersonIdsMap = taskIdAndRefCalPersonIdsMap;
        this.recordId = recordId;
        this.opKey = opKey;
        this.skipCheckPermission = skipCheckPermission;
        this.selectProperties = skipCheckPermission ? SELECT_PRO : BaseDataHisHelper.getSelectProperties("hcsi_calperson");
        this.requestContext = requestContext;
        // Example: lists of 3 and 5 ids give totalNum 8.
        for (List<Long> calPersonIds : taskIdAndRefCalPersonIdsMap.values()) {
            this.totalNum += calPersonIds.size();
        }
    }

    @Override
    public void run() {
        // Pool or caller threads do not carry the creator's context, so it is copied before any
        // query or operation.
        RequestContext.copyAndSet(requestContext);
        logger.info("SocialTaskAuditOrUnauditService.run parent traceId = {}", RequestContext.get().getTraceId());

        auditOrUnauditCalPersons();
    }

    /**
     * 审核或反审核社保算薪明细
     */
    public Map<Long, List<SITaskOperateInfoVo>> auditOrUnauditCalPersons() {
        // One count per task: a skipped task counts down at once, and a pool job counts down in
        // its finally block.
        CountDownLatch countDownLatch = new CountDownLatch(taskIdAndRefCalPersonIdsMap.size());

        QFilter taskFilter = new QFilter("id", "in", taskIdAndRefCalPersonIdsMap.keySet());
        DynamicObjectCollection taskDys = HRBaseServiceHelper.create("hcsi_sinsurtask")
                .queryOriginalCollection("id,number", taskFilter.toArray());
        // If the query returns duplicate ids, the merge function keeps the first row.
        Map<Long, DynamicObject> taskDyGroupByPkId = taskDys.stream()
                .collect(Collectors.toMap(taskDy -> taskDy.getLong("id"), taskDy -> taskDy, (oldVal, newVal) -> oldVal));

        for (Map.Entry<Long, List<Long>> entry : taskIdAndRefCalPersonIdsMap.entrySet()) {
            Long taskId = entry.getKey();
            List<Long> calPersonIds = entry.getValue();
            DynamicObject taskDy = taskDyGroupByPkId.get(taskId);

            // Tasks with no ids, or with no task row found, are not processed and get no error
            // entry; their mutex is still released.
            if (calPersonIds == null || calPersonIds.isEmpty() || taskDy == null) {
                countDownLatch.countDown();
                this.releaseMutex(taskId);
                continue;
            }

            // Exceptions inside the job are logged and swallowed, and the finally block still
            // counts down so the waiting thread is not blocked.
            SITThreadPoolFactory.getSocialCalThreadPool().execute(() -> {
                try {
                    long startTime = System.currentTimeMillis();
                    RequestContext.copyAndSet(requestContext);
                    this.auditOrUnAuditCalPersonForOneTask(taskDy, calPersonIds);
                    this.releaseMutex(taskId);
                    logger.info("SocialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread, parent traceId={}, opkey={}, cost time={}",
                            requestContext.getTraceId(), opKey, System.currentTimeMillis() - startTime);
                } catch (Exception e) {
                    logger.error("auditOrUnauditCalPersons error:", e);
                } finally {
                    countDownLatch.countDown();
                }
            });
        }

        boolean await = false;
        try {
            // Returns false on timeout; jobs that are still running may keep adding to
            // taskErrMsgsMap after this method returns.
            await = countDownLatch.await(120, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            logger.error("SocialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread error: the current thread is interrupted while waiting.");

            //等待被中断时为每个任务记录系统错误并释放互斥锁
            for (DynamicObject taskDy : taskDyGroupByPkId.values()) {
                long taskId = taskDy.getLong("id");
                String taskNumber = taskDy.getString("number");
                String taskErrMsg = String.format("%s%s %s", taskNumber, SInsuranceInfoEnum.COMMON_COLON_SIGN.getErrInfo(), HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo(RequestContext.get().getTraceId()));
                SITaskOperateInfoVo siTaskOperateInfoVo = new SITaskOperateInfoVo();
                siTaskOperateInfoVo.setTaskId(taskDy.getLong("id"));
                siTaskOperateInfoVo.setTaskNumber(taskNumber);
                siTaskOperateInfoVo.setTaskErrMsg(taskErrMsg);
                taskErrMsgsMap.computeIfAbsent(taskId, key -> new ArrayList<>(10)).add(siTaskOperateInfoVo);
                this.releaseMutex(taskId);
            }
        }

        if (!await)
            logger.error("SocialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread error: time out.");

        return taskErrMsgsMap;
    }

    private void auditOrUnAuditCalPersonForOneTask(DynamicObject taskDy, List<Long> calPersonIds) {
        String taskNumber = taskDy.getString("number");
        long taskId = taskDy.getLong("id");
        Set<SITaskOperateInfoVo> siTaskOperateInfoVos = new LinkedHashSet<>(64);

        // Fewer than 5000 ids run as one batch; 5000 or more are split by SITListUtil.split into
        // sublists of BATCH_SIZE. For example, 4999 ids make one call.
        List<List<Long>> calPersonIdsList = calPersonIds.size() < BATCH_SIZE * 10 ? Collections.singletonList(calPersonIds) : SITListUtil.split(calPersonIds, BATCH_SIZE);
        for (List<Long> subCalPersonIds : calPersonIdsList) {
            // A load failure counts the whole batch as failed; no record is known to name.
            List<DynamicObject> subCalPersonDys = Collections.emptyList();
            try {
                subCalPersonDys = this.getCalPersonDys(subCalPersonIds);
                OperateOption option = OperateOption.create();
                // Skipping permissions sets both data-permission flags; otherwise only the app
                // check is ignored.
                if (skipCheckPermission) {
                    option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
                    option.setVariableValue("ishasright", Boolean.TRUE.toString());
                } else {
                    option.setVariableValue("PERM_IGNORE_CHECKAPP", Boolean.TRUE.toString());
                }

                OperationResult tempOpResult = new OperationServiceImpl().localInvokeOperation(opKey, subCalPersonDys.toArray(new DynamicObject[0]), option);

                // Failures are the requested ids minus the successes. For example, 500 ids with
                // 480 successes count 20 failures, and this includes ids that did not load.
                int successNum = tempOpResult.getSuccessPkIds() != null ? tempOpResult.getSuccessPkIds().size() : 0;
                int failNum = subCalPersonIds.size() - successNum;
                // When exactly one message comes back, it is prefixed with the record's bill
                // number; with several, only the task number and message text are used.
                boolean isOnlyOne = tempOpResult.getAllErrorOrValidateInfo().size() == 1;
                Map<Object, String> billNos = tempOpResult.getBillNos() == null ? Collections.emptyMap() : tempOpResult.getBillNos();
                for (IOperateInfo iOperateInfo : tempOpResult.getAllErrorOrValidateInfo()) {
                    String calPersonErrMsg;
                    if (isOnlyOne) {
                        calPersonErrMsg = taskNumber + "&" + billNos.get(iOperateInfo.getPkValue()) + SInsuranceInfoEnum.COMMON_COLON_SIGN.getErrInfo() + iOperateInfo.getMessage();
                    } else {
                        calPersonErrMsg = taskNumber + "&" + iOperateInfo.getMessage();
                    }

                    SITaskOperateInfoVo siTaskOperateInfoVo = new SITaskOperateInfoVo();
                    siTaskOperateInfoVo.setTaskId(taskDy.getLong("id"));
                    siTaskOperateInfoVo.setTaskNumber(taskNumber);
                    // Assumes the operation reports primary keys as Long values.
                    siTaskOperateInfoVo.setCalPersonId((Long) iOperateInfo.getPkValue());
                    siTaskOperateInfoVo.setFileNumber(billNos.get(iOperateInfo.getPkValue()));
                    siTaskOperateInfoVo.setCalPersonErrMsg(calPersonErrMsg);
                    siTaskOperateInfoVos.add(siTaskOperateInfoVo);
                }

                // Reported after every batch, so progress in the cache grows batch by batch and
                // the batch's infos move to taskErrMsgsMap under the lock.
                this.updateProcess(successNum, failNum, taskId, siTaskOperateInfoVos);
            } catch (Exception ex) {
                logger.error("SocialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread invoke op error, ", ex);
                for (DynamicObject calPersonDy : subCalPersonDys) {
                    String taskErrMsg = String.format("%s&%s%s %s", taskNumber, calPersonDy.getString("billno"), SInsuranceInfoEnum.COMMON_COLON_SIGN.getErrInfo(), HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo(RequestContext.get().getTraceId()));
                    SITaskOperateInfoVo siTaskOperateInfoVo = new SITaskOperateInfoVo();
                    siTaskOperateInfoVo.setTaskId(taskDy.getLong("id"));
                    siTaskOperateInfoVo.setTaskNumber(taskNumber);
                    siTaskOperateInfoVo.setTaskErrMsg(taskErrMsg);
                    siTaskOperateInfoVo.setCalPersonId(calPersonDy.getLong("id"));
                    siTaskOperateInfoVo.setFileNumber(calPersonDy.getString("billno"));
                    siTaskOperateInfoVos.add(siTaskOperateInfoVo);
                }
                this.updateProcess(0, subCalPersonIds.size(), taskId, siTaskOperateInfoVos);
            }
        }

        // Moves infos that were not already handed over; updateProcess moves and clears them
        // itself after every batch.
        if (!siTaskOperateInfoVos.isEmpty()) {
            taskErrMsgsMap.computeIfAbsent(taskId, key -> new ArrayList<>(siTaskOperateInfoVos.size())).addAll(siTaskOperateInfoVos);
        }
    }

    /**
     * Logs and rethrows; inside a pool job the rethrow lands in the job's catch.
     */
    private void releaseMutex(Long taskId) {
        try {
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), this.opKey);
        } catch (Exception ex) {
            logger.error("SocialTaskAuditOrUnauditService.releaseMutex, ", ex);
            throw ex;
        }
    }

    /**
     * This task's pending infos are merged first. If no progress DTO is cached, only totalFailNum
     * changes. Example: totalNum 1000, cache at 600 success and 300 fail, batch of 90 success and
     * 10 fail reaches 1000. The result cache is then built, status becomes 2, and the DTO is
     * written back.
     */
    private void updateProcess(int successNum, int failNum, long taskId, Set<SITaskOperateInfoVo> siTaskOperateInfoVos) {
        synchronized (this.lock) {
            this.totalFailNum += failNum;
            if (!siTaskOperateInfoVos.isEmpty()) {
                taskErrMsgsMap.computeIfAbsent(taskId, key -> new ArrayList<>(siTaskOperateInfoVos.size())).addAll(siTaskOperateInfoVos);
                siTaskOperateInfoVos.clear();
            }

            SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = this.getSocialTaskAuditProgressDTO();
            if (socialTaskAuditProgressDTO != null) {
                int currFailNum = socialTaskAuditProgressDTO.getFail() + failNum;
                int currSuccessNum = socialTaskAuditProgressDTO.getSuccess() + successNum;
                socialTaskAuditProgressDTO.setFail(currFailNum);
                socialTaskAuditProgressDTO.setSuccess(currSuccessNum);

                if (currFailNum + currSuccessNum >= this.totalNum) {
                    updateResultWindowCache();
                    socialTaskAuditProgressDTO.setStatus(2);
                }
                this.writeDTOOnAppCache(socialTaskAuditProgressDTO);
            }
        }
    }

    /**
     * 更新操作结果window的缓存内容
     */
    private void updateResultWindowCache() {
        // The result window is keyed per current user, so another run by the same user overwrites
        // it.
        Long userId = RequestContext.get().getCurrUserId();
        String cacheKey = String.format(Locale.ROOT, "openResultWindowsParam_%s", userId);
        ISITAppCache userAppCache = SITAppCache.get(cacheKey);
        // Flattens the messages of every task and drops empty ones.
        List<String> errMsgs = taskErrMsgsMap.values().stream().flatMap(errMsgList -> errMsgList.stream()
                        .map(SITaskOperateInfoVo::getErrMsg)
                        .filter(HRStringUtils::isNotEmpty))
                .collect(Collectors.toList());

        // Keeps at most the first 9999 messages.
        if (errMsgs.size() > 9999) {
            errMsgs = errMsgs.subList(0, 9999);
        }

        // Each chunk is stored under a random UUID, and batchIds keeps their order. For example,
        // 1200 messages give three keys, holding 500, 500 and 200.
        List<List<String>> errMsgsList = SITListUtil.split(errMsgs, BATCH_SIZE);
        List<String> batchIds = new ArrayList<>(errMsgsList.size());
        for (List<String> subErrMsgs : errMsgsList) {
            String batchId = UUID.randomUUID().toString();
            userAppCache.put(batchId, subErrMsgs);
            batchIds.add(batchId);
        }

        // The summary reports totalNum as the file count and the accumulated totalFailNum as the
        // failures.
        userAppCache.put("batchIds", batchIds);
        userAppCache.put("opKey", opKey);
        userAppCache.put("fileNum", totalNum);
        userAppCache.put("failNum", totalFailNum);
    }

    private List<DynamicObject> getCalPersonDys(List<Long> calPersonIds) {
        QFilter filter = new QFilter("id", "in", calPersonIds);
        // A null load result becomes an empty array, so callers always get a list; Arrays.asList
        // makes it fixed-size.
        DynamicObject[] calPersonDysArr = SocialInsuranceCalHelper.CAL_PERSON_HELPER.load(selectProperties, filter.toArray());
        if (calPersonDysArr == null) {
            calPersonDysArr = new DynamicObject[0];
        }
        return Arrays.asList(calPersonDysArr);
    }

    private SocialTaskAuditProgressDTO getSocialTaskAuditProgressDTO() {
        // Both the cache instance and the entry key are derived from recordId, so the read and the
        // write in writeDTOOnAppCache must use the same key format.
        ISITAppCache appCache = SITAppCache.get(recordId);
        return appCache.get(String.format(Locale.ROOT, "SocialTaskAuditProgress_%s", recordId), SocialTaskAuditProgressDTO.class);
    }

    private void writeDTOOnAppCache(SocialTaskAuditProgressDTO socialTaskAuditProgressDTO) {
        ISITAppCache appCache = SITAppCache.get(recordId);
        appCache.put(String.format(Locale.ROOT, "SocialTaskAuditProgress_%s", recordId), socialTaskAuditProgressDTO);
    }
}
