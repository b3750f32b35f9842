/*
 * Runs a social insurance repayment calculation. It turns a person scope into social insurance
 * file ids and creates a report record. It then expands every file × repayment period × insurance
 * item into an unsaved detail with a pre-assigned id, and passes those details to the
 * dobatchrepaycal operation in groups that share a period and a payer. Success, failure and
 * no-need-repay counters live in an HRAppCache keyed by the record id, while a
 * CalTaskProgressInfoDTO in the SITAppCache under CalTaskProgress_{recordId} moves through status
 * 0, 1 and 2. initCalculation must run before calculateByFiles so both caches exist, and
 * updateRepayRecord closes every run by saving the totals to the report and clearing the counters.
 */
package kd.sit.hcsi.business.declare.repay;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

/**
 * 补缴计算服务
 * <p>
 * 解析人员范围、生成补缴计算报告与补缴明细，并分批调用批量补缴计算操作，回写计算结果与进度。
 * 使用 RePayCalParam 和 RepayCalErrorInfo 进行参数传递和错误处理。
 */
public class RePayCalService {

    private static final Log log = LogFactory.getLog(RePayCalService.class);

    /**
     * Resource project name that every ResManager.loadKDString call in this class uses for its
     * localized messages.
     */
    private static final String SYSTEM_TYPE = "sit-hcsi-business";

    /**
     * 批次大小：每批处理的社保档案数量，也用于明细和基础数据的分批
     * <p>
     * 每批生成 档案数 * 补缴期间数 * 险种数 条明细
     */
    private static final int BATCH_SIZE = 500;

    // 操作参数中存放recordId的键
    public static final String RECORD_ID = "recordId";

    /**
     * Holds the same value as RECORD_ID: invokeBatchRepayCalOp stores the report id under both
     * keys.
     */
    public static final String TASK_ID = "taskId";

    /**
     * 进度缓存键格式：CalTaskProgress_{recordId}
     */
    private static final String PROGRESS_CACHE_KEY = "CalTaskProgress_%s";

    /**
     * Default insurance type attributes, filled once in the static block with the employee and
     * company amount attributes and used when the caller supplies no insurance property ids.
     */
    public static List<Long> INSURTYPEATTRIDS = Lists.newArrayListWithCapacity(10);

    static {
        INSURTYPEATTRIDS.add(InsurTypeAttrEnum.COMP_AMOUNT_OF_EMPLOYEE.getId());
        INSURTYPEATTRIDS.add(InsurTypeAttrEnum.COMP_AMOUNT_OF_COMPANY.getId());
    }

    /**
     * The resolved ids replace whatever file ids the param held. For the welfarepayer or adminorg
     * scope the caller's own file ids are therefore discarded, and an unknown scope sets them to
     * null, which calculateByFiles then reports as having no calculable file.
     */
    public void calculate(RePayCalParam param) {
        // 记录本次计算的入参，并解析人员范围
        log.info("开始补缴计算, scope={}, calSource={}", param.getPersonScope(), param.getCalSource());
        // 解析人员范围，补充社保档案id列表
        Set<Long> calSinsurFileIds = resolveFileIdsByScope(param.getPersonScope(), param.getWelfarepayerIds(), param.getAdminorgIds(), param.getSinsurfileIds(), param.getCheckRightAppId());
        param.setSinsurfileIds(calSinsurFileIds);

        // 1. 初始化计算记录（如果尚未初始化）
        if (param.getRecordId() == null) {
            // Skipped when the caller already created the record, for example by calling
            // initCalculation itself; the counters read later treat a missing cache value as 0.
            initCalculation(param);
        }
        // 2. 执行批量补缴计算
        calculateByFiles(param);
    }

    /**
     * Saves the report record first so its id exists, then seeds the record-keyed counters and the
     * progress DTO that every later step updates.
     */
    public Long initCalculation(RePayCalParam param) {
        // 1. 创建补缴计算记录汇总（报告）
        Long recordId = createRepayRecord(param);
        param.setRecordId(recordId);
        log.info("生成补缴计算报告, recordId={}", recordId);

        // 2. 初始化计数缓存与进度缓存
        IHRAppCache appCache = HRAppCache.get(String.valueOf(recordId));
        // These three keys are the run totals; the build step, handleOpErrors and
        // collectBatchResult all add into them, and updateRepayRecord reads and removes them.
        appCache.put("repaySuccessCount", 0); // 成功数量累计
        appCache.put("repayFailCount", 0); // 失败数量累计
        appCache.put("repayNoNeedRepayCount", 0); // 不需要补缴数量累计

        CalTaskProgressInfoDTO progressDTO = new CalTaskProgressInfoDTO();
        // Status 0 here becomes 1 once initProgressTotal fixes the total, and 2 only in
        // updateRepayRecord.
        progressDTO.setStatus(0); // 初始化为运行中

        progressDTO.setStartTime(new Date());
        progressDTO.setTotal(0);
        progressDTO.setSuccess(0);
        progressDTO.setFail(0);
        // The DTO lives in a second cache under the same record id; initProgressTotal,
        // updateProgress and updateRepayRecord each change it only when it is present.
        ISITAppCache sitAppCache = SITAppCache.get(String.valueOf(recordId));
        sitAppCache.put(String.format(Locale.ROOT, PROGRESS_CACHE_KEY, recordId), progressDTO);

        return recordId;
    }

    /**
     * Always ends by writing the report once on the normal path, whether the work succeeded, found
     * nothing to do or threw.
     */
    public void calculateByFiles(RePayCalParam param) {
        // 1. 前置检查
        Set<Long> sinsurFileIds = param.getSinsurfileIds();
        // Null or empty ids end the run at once: the report is closed with a message and zero
        // counts, and no detail is built and no operation is called.
        if (sinsurFileIds == null || sinsurFileIds.isEmpty()) {
            updateRepayRecord(param.getRecordId(), ResManager.loadKDString("不存在可计算的社保档案。", "RePayCalService_3", SYSTEM_TYPE));
            return;
        }

        // 2. 执行核心计算与明细生成
        try {
            // Any exception escaping the calculation becomes the report's errormsg, and the report
            // is still closed with whatever counts were gathered before the failure.
            doCalculateByFiles(param, sinsurFileIds);
        } catch (Exception e) {
            // 计算异常时记录错误信息到报告，不再向外抛出
            log.error("补缴计算异常, recordId={}", param.getRecordId(), e);
            String errorMsg = ResManager.loadKDString("补缴计算异常：{0}。", "RePayCalService_5", SYSTEM_TYPE, e.getMessage());
            updateRepayRecord(param.getRecordId(), errorMsg);
            // Returning here skips the final update below, so on this path the report is saved
            // only once.
            return;
        }
        // 3. 报告头回写
        updateRepayRecord(param.getRecordId(), null);
    }

    /**
     * Builds and calculates one file batch at a time, so only that batch's details are held in
     * memory.
     */
    private void doCalculateByFiles(RePayCalParam param, Set<Long> sinsurFileIds) {
        // 1. 确定参与补缴的险种项目（未指定险种属性时使用默认险种属性）
        List<Long> insurancePropIds = param.getInsurancePropIds();
        if (insurancePropIds == null || insurancePropIds.isEmpty()) {
            // Falls back to the shared default list, which is only read here.
            insurancePropIds = INSURTYPEATTRIDS;
        }
        // Comes back empty when the param has no welfare type ids, which leads to the warning
        // below.
        List<Long> insuranceItemIds = queryRepayInsuranceItems(param.getWelfareTypeIds(), insurancePropIds);

        if (insuranceItemIds.isEmpty()) {
            log.info("未找到补缴险种项目, welfareTypeIds={}", param.getWelfareTypeIds());
            String warningMsg = ResManager.loadKDString("未找到补缴险种项目。", "RePayCalService_4", SYSTEM_TYPE);
            // After this save, calculateByFiles calls updateRepayRecord again with null. That
            // second save keeps the errormsg already stored, and because the first call removed
            // the counters, it writes zero counts again.
            updateRepayRecord(param.getRecordId(), warningMsg);
            return;
        }

        // 2. 加载基础数据（按需批量加载，非全量加载）
        // 2.1 预加载补缴期间映射 (用于校验期间是否存在)
        Map<Long, DynamicObject> periodMap = loadBaseDataMap("sitbs_sinsurperiod", param.getRepayPeriodIds());
        // 2.2 预加载险种项目映射 (用于校验险种是否存在)
        Map<Long, DynamicObject> itemMap = loadBaseDataMap("sitbs_insuranceitem", new HashSet<>(insuranceItemIds));
        // 2.3 预加载缴费期间对象
        DynamicObject payPeriodDy = param.getPayPeriodId() != null
                ? loadBaseDataMap("sitbs_sinsurperiod", Collections.singleton(param.getPayPeriodId())).get(param.getPayPeriodId())
                : null;
        // 将最大可能的明细数量作为总数写入进度缓存
        int estimatedTotal = sinsurFileIds.size() * param.getRepayPeriodIds().size() * insuranceItemIds.size();
        // Example: 1,200 files, 2 periods and 3 items give 7,200. This is the largest number of
        // details that can be built, since a missing file, period or item yields fewer.
        initProgressTotal(param.getRecordId(), estimatedTotal);
        // 有页面时缓存进度信息并打开进度悬浮球
        if (param.getPageId() != null) {
            // Without a page id nothing is opened, and progress is kept only in the SITAppCache
            // DTO.
            SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(param.getPageId(), String.valueOf(param.getRecordId()), estimatedTotal, "", 0);
        }
        // 3. 将待处理的档案ID列表按 BATCH_SIZE 切分
        List<List<Long>> fileBatches = Lists.partition(new ArrayList<Long>(sinsurFileIds), BATCH_SIZE);
        // With 1,200 files and BATCH_SIZE 500 the loop runs three times, over 500, 500 and 200
        // files, in the iteration order of the copied set.
        for (List<Long> fileBatch : fileBatches) {
            // Created fresh for each batch so every build error is written and counted exactly
            // once.
            List<RepayCalErrorInfo> buildErrors = new ArrayList<>(10);
            // 3.1 生成本批次的补缴明细数据（仅分配ID，未保存）
            List<DynamicObject> batchRepayDets = buildRepayDetailsForBatch(fileBatch, param, insuranceItemIds, periodMap, itemMap, payPeriodDy, buildErrors);
            // 3.2 校验阶段产生的错误，写入本次补缴计算报告（recordId）
            if (!buildErrors.isEmpty()) {
                log.warn("构建补缴明细时存在{}条错误", buildErrors.size());
                // Build errors never reach the operation, so they are written to the report and
                // counted as failures here rather than through collectBatchResult.
                SinSurRePayDetServiceHelper.writeCalReportDetails(param.getRecordId(), buildErrors);
                IHRAppCache buildCache = HRAppCache.get(String.valueOf(param.getRecordId()));
                Integer currentFail = buildCache.get("repayFailCount", Integer.class);
                buildCache.put("repayFailCount", (currentFail != null ? currentFail : 0) + buildErrors.size());
            }
            // 3.3 本批次无可计算明细时跳过
            if (batchRepayDets.isEmpty()) continue;

            log.info("生成补缴明细批次, 本批总数={}, fileCount={}", batchRepayDets.size(), fileBatch.size());
            // 3.4 针对当前批次明细执行计算补缴操作
            executeByPeriodBatch(batchRepayDets, param.getRecordId(), param.getRepayCalRules());
        }
    }

    /**
     * 初始化进度总数到缓存，并将状态置为 1（总数已确定）。
     */
    private void initProgressTotal(Long recordId, long estimatedTotal) {
        // Does nothing if no DTO was stored for this record; the long value is capped at
        // Integer.MAX_VALUE before being narrowed to the DTO's int total.
        ISITAppCache sitAppCache = SITAppCache.get(String.valueOf(recordId));
        String progressKey = String.format(Locale.ROOT, PROGRESS_CACHE_KEY, recordId);
        CalTaskProgressInfoDTO progressDTO = sitAppCache.get(progressKey, CalTaskProgressInfoDTO.class);
        if (progressDTO != null) {
            progressDTO.setTotal((int) Math.min(estimatedTotal, Integer.MAX_VALUE));
            progressDTO.setStatus(1); // 总数已确定，待处理
            sitAppCache.put(progressKey, progressDTO);
        }
    }

    /**
     * 为一批社保档案生成补缴明细数据（分配ID，未保存）
     * <p>
     * 为每个社保档案 + 每个补缴期间 + 每个险种生成一条明细数据
     *
     * @param sinsurFileIds 批次档案ID列表
     * @param param         请求参数
     * @param errorDataList 接收错误详情数据
     * @return 构建成功的明细对象列表
     */
    private List<DynamicObject> buildRepayDetailsForBatch(List<Long> sinsurFileIds, RePayCalParam param, List<Long> insuranceItemIds, Map<Long/*期间ID，用于校验期间是否存在*/, DynamicObject/*sitbs_sinsurperiod的对象类型*/> periodMap, Map<Long/*险种ID，用于校验险种是否存在*/, DynamicObject/*sitbs_insuranceitem的对象类型*/> itemMap, DynamicObject payPeriodDy, List<RepayCalErrorInfo> errorDataList) {
        // 批量加载本批次的档案数据
        Map<Long, DynamicObject> fileMap = loadBaseDataMap("hcsi_sinsurfile", sinsurFileIds);
        // Sized for the case where every file, period and item exists.
        List<DynamicObject> batchRepayDets = new ArrayList<>(sinsurFileIds.size() * param.getRepayPeriodIds().size() * insuranceItemIds.size());
        for (Long sinsurFileId : sinsurFileIds) {
            DynamicObject fileDy = fileMap.get(sinsurFileId);
            // A file that fails to load yields a single error with period and item set to 0,
            // however many periods and items were requested.
            if (fileDy == null) {
                // 档案不存在，无法获取员工信息，记录错误并跳过
                String errorMsg = ResManager.loadKDString("社保档案不存在。", "RePayCalService_0", SYSTEM_TYPE);
                errorDataList.add(new RepayCalErrorInfo("0", sinsurFileId, 0L, 0L, errorMsg));
                continue;
            }
            // These values are copied onto each error below so the report can show the person, the
            // file and the payer.
            Long employeeId = fileDy.getLong("employee.id");
            Long fileVId = fileDy.getLong("id");
            Long welfarepayerId = fileDy.getLong("welfarepayer.id");
            // 按补缴期间和险种生成明细
            for (Long periodId : param.getRepayPeriodIds()) {
                // 直接从预加载的Map中获取补缴期间对象，无需额外查询
                DynamicObject periodDy = periodMap.get(periodId);
                // A missing period adds one error per file and skips every item for that period.
                // Example: 3 items, 1 missing period and 500 files add 500 errors, not 1,500.
                if (periodDy == null) {
                    RepayCalErrorInfo errorInfo = new RepayCalErrorInfo("0", sinsurFileId, periodId, 0L, ResManager.loadKDString("补缴期间不存在。", "RePayCalService_1", SYSTEM_TYPE));
                    errorInfo.setEmployeeId(employeeId); // 用于查询人员姓名
                    errorInfo.setFileVId(fileVId); // 用于查询社保档案id
                    errorInfo.setWelfarepayerId(welfarepayerId);//用于查询福利缴纳主体
                    errorDataList.add(errorInfo);
                    continue;
                }
                for (Long insuranceItemId : insuranceItemIds) {
                    // 直接从预加载的Map中获取险种项目对象，无需额外查询
                    DynamicObject insuranceItemDy = itemMap.get(insuranceItemId);
                    // A missing item adds one error for each file and period pair, and the other
                    // items of that pair are still built.
                    if (insuranceItemDy == null) {
                        RepayCalErrorInfo errorInfo = new RepayCalErrorInfo("0", sinsurFileId, periodId, insuranceItemId, ResManager.loadKDString("险种项目不存在。", "RePayCalService_2", SYSTEM_TYPE));
                        errorInfo.setEmployeeId(employeeId); // 用于查询人员姓名
                        errorInfo.setFileVId(fileVId); // 用于查询社保档案id
                        errorInfo.setWelfarepayerId(welfarepayerId);//用于查询福利缴纳主体
                        errorDataList.add(errorInfo);
                        continue;
                    }

                    // Each detail is a new unsaved object; this class never saves it and only
                    // hands it to the dobatchrepaycal operation.
                    DynamicObject repayDet = BusinessDataServiceHelper.newDynamicObject("hcsi_sinsurrepaydet");
                    // 1. 设置社保档案
                    repayDet.set("sinsurfile", fileDy);
                    // 2. 设置险种项目（从Map获取）
                    repayDet.set("insuranceitem", insuranceItemDy);
                    // 3. 设置补缴期间（从传入的参数获取，而非档案）
                    repayDet.set("repayperiod", periodDy);
                    // 4. 设置缴费期间（可为空）
                    repayDet.set("payperiod", payPeriodDy);
                    // 5. 设置补缴原因
                    repayDet.set("repayresaon", param.getRepayReason());
                    // 6. 设置补缴计算状态
                    repayDet.set("repaystatus", "undopay");
                    // org, employee and welfarepayer are taken from the loaded file, not from the
                    // request.
                    repayDet.set("org", fileDy.getDynamicObject("org"));
                    repayDet.set("employee", fileDy.getDynamicObject("employee"));
                    repayDet.set("welfarepayer", fileDy.getDynamicObject("welfarepayer"));
                    // 7. 按计算来源设置数据来源
                    String calSource = param.getCalSource();
                    // A calSource other than form or api leaves datasource unset.
                    if (HRStringUtils.equals(calSource, "form")) {
                        repayDet.set("datasource", "repaycal");
                    } else if (HRStringUtils.equals(calSource, "api")) {
                        repayDet.set("datasource", "api");
                    }

                    batchRepayDets.add(repayDet);
                }
            }
        }
        // Ids are assigned before the operation runs so that handleOpErrors can map each error's
        // pkValue back to its detail; a single genLongIds call covers the whole batch.
        if (!batchRepayDets.isEmpty()) {
            // 分配 ID
            long[] ids = DB.genLongIds("hcsi_sinsurrepaydet", batchRepayDets.size());
            for (int i = 0; i < batchRepayDets.size(); i++) {
                batchRepayDets.get(i).set("id", ids[i]);
            }
        }
        return batchRepayDets;
    }

    /**
     * 按需批量加载基础数据
     *
     * @param entityName 实体名称
     * @param ids        需要加载的ID集合
     * @return ID到动态对象的映射
     */
    private Map<Long, DynamicObject> loadBaseDataMap(String entityName, Collection<Long> ids) {
        // Ids with no matching row are simply absent from the result, which callers read as "does
        // not exist"; an empty input returns an empty map without any query.
        Map<Long, DynamicObject> map = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return map;
        }
        List<Long> idList = new ArrayList<>(ids);
        // 如果ID数量太多，分批次查询
        List<List<Long>> batches = Lists.partition(idList, BATCH_SIZE);
        for (List<Long> batch : batches) {
            // Selects the fields that BaseDataHisHelper lists for the entity.
            DynamicObject[] dys = BusinessDataServiceHelper.load(entityName,
                    BaseDataHisHelper.getSelectProperties(entityName), new QFilter[]{
                            new QFilter("id", "in", batch) });
            for (DynamicObject dy : dys) {
                map.put(dy.getLong("id"), dy);
            }
        }
        return map;
    }

    /**
     * 分批执行操作
     * 此时，补缴明细数据已生成
     * <p>
     * 先按补缴期间分组，
     * 再按福利缴纳主体（福利缴纳主体或福利缴纳主体(理论)）分组，
     * 每组分批调用批量补缴计算操作。
     *
     * @param allRepayDets 本次所有已生成的补缴明细
     * @param recordId     本次补算记录id
     */
    private void executeByPeriodBatch(List<DynamicObject> allRepayDets, Long recordId, String repayCalRules) {
        // 步骤1: 按补缴期间分组
        Map<Long, List<DynamicObject>> groupByPeriod = new LinkedHashMap<>(16);
        // LinkedHashMap keeps the periods in the order they first appear, which follows
        // getRepayPeriodIds for the first built file.
        for (DynamicObject det : allRepayDets) {
            Long periodId = det.getLong("repayperiod.id");
            groupByPeriod.computeIfAbsent(periodId, k -> new ArrayList<>(10)).add(det);
        }

        // 步骤2: 确定福利缴纳主体字段（是否使用理论缴纳）
        boolean dependOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
        // Chosen once for the whole batch: either the file's welfarepayertheory or its
        // welfarepayer reference drives the grouping.
        String welfarePayerKey = dependOnTheoryPayer
                ? "sinsurfile.welfarepayertheory"
                : "sinsurfile.welfarepayer";

        // 步骤3: 遍历每个补缴期间，再按福利缴纳主体分组执行
        for (Map.Entry<Long, List<DynamicObject>> entry : groupByPeriod.entrySet()) {
            Long periodId = entry.getKey();
            List<DynamicObject> samePeriodDets = entry.getValue();

            // 步骤4: 按福利缴纳主体分组
            Map<Long, List<DynamicObject>> groupByPayer = groupByWelfarePayer(samePeriodDets, welfarePayerKey);

            // 步骤5: 每个福利缴纳主体的明细再按 BATCH_SIZE 拆分批次
            for (Map.Entry<Long, List<DynamicObject>> payerEntry : groupByPayer.entrySet()) {
                Long payerId = payerEntry.getKey();
                // Example: 1,500 details for one period and one payer become three operation calls
                // of 500 each.
                List<List<DynamicObject>> batches = Lists.partition(payerEntry.getValue(), BATCH_SIZE);

                log.info("执行补缴计算, periodId={}, payerId={}, totalCount={}, batchCount={}",
                        periodId, payerId, payerEntry.getValue().size(), batches.size());

                for (List<DynamicObject> batch : batches) {
                    // Progress is refreshed after every operation call, whether that call returned
                    // or threw.
                    invokeBatchRepayCalOp(batch, recordId, periodId, payerId, repayCalRules);
                    updateProgress(recordId);
                }
            }
        }
    }

    /**
     * 按福利缴纳主体分组
     *
     * @param dets       同一补缴期间的明细列表
     * @param welfarePayerKey 福利缴纳主体字段key（sinsurfile.welfarepayer 或 sinsurfile.welfarepayertheory）
     * @return 按福利缴纳主体ID分组的结果
     */
    private Map<Long, List<DynamicObject>> groupByWelfarePayer(List<DynamicObject> dets, String welfarePayerKey) {
        Map<Long, List<DynamicObject>> groupByPayer = new LinkedHashMap<>(16);
        for (DynamicObject det : dets) {
            DynamicObject payer = det.getDynamicObject(welfarePayerKey);
            // Details whose file has no payer in the chosen field all fall into one group under
            // key 0 and are still calculated together.
            Long payerId = payer != null ? payer.getLong("id") : 0L;
            groupByPayer.computeIfAbsent(payerId, k -> new ArrayList<>(10)).add(det);
        }
        return groupByPayer;
    }

    /**
     * 调用批量补缴计算操作（dobatchrepaycal）
     *
     * @param batch    批次明细
     * @param recordId 补缴计算报告id
     * @param periodId 补缴期间id（用于日志）
     * @param payerId  福利缴纳主体id（用于日志）
     */
    private void invokeBatchRepayCalOp(List<DynamicObject> batch, Long recordId, Long periodId, Long payerId, String repayCalRules) {
        try {
            // 构建操作入参：明细数组
            DynamicObject[] batchArr = batch.toArray(new DynamicObject[0]);
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            // The operation receives the report id as a string under both recordId and taskId, and
            // repayCalRules only when one is given.
            operateOption.setVariableValue(RECORD_ID, String.valueOf(recordId));
            operateOption.setVariableValue(TASK_ID, String.valueOf(recordId));
            if (repayCalRules != null) {
                operateOption.setVariableValue("repayCalRules", repayCalRules);
            }
            // Error and validation messages come back inside the result, while thrown exceptions
            // go to the catch below.
            OperationResult operationResult = opImpl.localInvokeOperation("dobatchrepaycal", batchArr, operateOption);
            // 处理错误并汇总本批次结果
            handleOpErrors(operationResult, batch, recordId);
            // Must run after handleOpErrors; it adds the per-batch counts into the run totals and
            // removes them so the next batch starts clean.
            collectBatchResult(recordId);
        } catch (Exception e) {
            log.error("批量补缴计算失败, periodId={}, payerId={}, batchSize={}", periodId, payerId, batch.size(), e);
            // 操作执行异常，视为整个批次失败。
            IHRAppCache failCache = HRAppCache.get(String.valueOf(recordId));
            // A thrown exception counts every detail of the batch as failed. For example, a batch
            // of 500 adds 500 to repayFailCount through collectBatchResult, and no report rows are
            // written for those details.
            failCache.put("batchSuccessCount", 0);
            failCache.put("batchFailCount", batch.size());
            collectBatchResult(recordId);
        }
    }

    /**
     * 收集批量操作结果到全局缓存
     *
     * @param recordId 本次补算记录id
     */
    private void collectBatchResult(Long recordId) {
        IHRAppCache appCache = HRAppCache.get(String.valueOf(recordId));
        // Reads the batch keys from the same record-keyed cache. In this class they are written
        // only on the exception path of invokeBatchRepayCalOp, and missing or zero values add
        // nothing.
        Integer batchSuccess = appCache.get("batchSuccessCount", Integer.class);
        Integer batchFail = appCache.get("batchFailCount", Integer.class);
        Integer batchNoNeedRepay = appCache.get("batchNoNeedRepayCount", Integer.class);

        // 收集成功数
        if (batchSuccess != null && batchSuccess > 0) {
            Integer totalSuccess = appCache.get("repaySuccessCount", Integer.class);
            appCache.put("repaySuccessCount", (totalSuccess != null ? totalSuccess : 0) + batchSuccess);
        }
        // 收集失败数
        if (batchFail != null && batchFail > 0) {
            Integer totalFail = appCache.get("repayFailCount", Integer.class);
            appCache.put("repayFailCount", (totalFail != null ? totalFail : 0) + batchFail);
        }
        // 收集无需补缴数
        if (batchNoNeedRepay != null && batchNoNeedRepay > 0) {
            Integer totalNoNeedRepay = appCache.get("repayNoNeedRepayCount", Integer.class);
            appCache.put("repayNoNeedRepayCount", (totalNoNeedRepay != null ? totalNoNeedRepay : 0) + batchNoNeedRepay);
        }

        // 清空批量缓存
        appCache.remove("batchSuccessCount");
        // Removing all three keys stops one batch's counts from being added again after the next
        // batch.
        appCache.remove("batchFailCount");
        appCache.remove("batchNoNeedRepayCount");
    }

    /**
     * 处理操作执行后的错误信息，并写入报告
     *
     * @param operationResult 操作结果
     * @param batch           批次明细
     * @param recordId        补缴计算报告id
     */
    private void handleOpErrors(OperationResult operationResult, List<DynamicObject> batch, Long recordId) {
        // Covers both error and validation messages; an empty result leaves the counters
        // unchanged.
        List<IOperateInfo> errors = operationResult.getAllErrorOrValidateInfo();
        if (errors == null || errors.isEmpty()) {
            // 无错误信息
            return;
        }

        // 将错误信息汇总到 RepayCalErrorInfo 中，用于写入报告
        Map<Long, DynamicObject> detailMap = new HashMap<>(batch.size());
        // Indexed by the ids assigned in buildRepayDetailsForBatch so each message can be tied to
        // its file, period and item.
        for (DynamicObject det : batch) {
            detailMap.put(det.getLong("id"), det);
        }

        List<RepayCalErrorInfo> opErrorInfos = new ArrayList<>(errors.size());
        for (IOperateInfo error : errors) {
            // IOperateInfo 中的 pkValue 对应于明细的 id
            Long pkId = error.getPkValue() != null ? Long.valueOf(error.getPkValue().toString()) : null;
            DynamicObject det = detailMap.get(pkId);
            if (det != null) {
                Long fileBoId = det.getLong("sinsurfile.id");
                Long errPeriodId = det.getLong("repayperiod.id");
                Long itemId = det.getLong("insuranceitem.id");
                RepayCalErrorInfo errorInfo = new RepayCalErrorInfo("0", fileBoId, errPeriodId, itemId, error.getMessage());
                errorInfo.setEmployeeId(det.getLong("employee.id"));
                errorInfo.setFileVId(fileBoId);
                errorInfo.setWelfarepayerId(det.getLong("welfarepayer.id"));//用于查询福利缴纳主体
                opErrorInfos.add(errorInfo);
            }
            log.error("批量补缴计算OP错误, pkId={}, msg={}", pkId, error.getMessage());
        }

        // 写入错误报告
        if (!opErrorInfos.isEmpty()) {
            SinSurRePayDetServiceHelper.writeCalReportDetails(recordId, opErrorInfos);
            // 更新全局缓存失败计数
            IHRAppCache opErrCache = HRAppCache.get(String.valueOf(recordId));
            Integer totalFail = opErrCache.get("repayFailCount", Integer.class);
            // Adds one failure per matched message, so a detail with two messages counts as two.
            opErrCache.put("repayFailCount", (totalFail != null ? totalFail : 0) + opErrorInfos.size());
        }
    }

    /**
     * 更新进度信息到 SITAppCache（供前端轮询）
     *
     * @param recordId 补缴计算报告id
     */
    private void updateProgress(Long recordId) {
        // Copies the running totals into the DTO without changing its status; endTime moves
        // forward on every call and so marks the most recent update.
        IHRAppCache appCache = HRAppCache.get(String.valueOf(recordId));
        Integer successCount = appCache.get("repaySuccessCount", Integer.class);
        Integer failCount = appCache.get("repayFailCount", Integer.class);
        Integer noNeedRepayCount = appCache.get("repayNoNeedRepayCount", Integer.class);

        ISITAppCache sitAppCache = SITAppCache.get(String.valueOf(recordId));
        String progressKey = String.format(Locale.ROOT, PROGRESS_CACHE_KEY, recordId);

        CalTaskProgressInfoDTO progressDTO = sitAppCache.get(progressKey, CalTaskProgressInfoDTO.class);
        if (progressDTO != null) {
            progressDTO.setSuccess(successCount != null ? successCount : 0);
            progressDTO.setFail(failCount != null ? failCount : 0);
            progressDTO.setNoNeedRepayCount(noNeedRepayCount != null ? noNeedRepayCount : 0);
            progressDTO.setEndTime(new Date());
            // 注意：setStatus(2) 仍留在 updateRepayRecord 里，由最终结束时调用
            sitAppCache.put(progressKey, progressDTO);
        }
    }

    /**
     * 完成补缴计算记录，更新状态 (0=运行中至1=计算完成)
     *
     * @param recordId    补缴计算报告id
     * @param errorMsg    报错信息
     */
    private void updateRepayRecord(Long recordId, String errorMsg) {
        // The counters are read before the record is loaded, and the same values are written both
        // to the report and to the DTO.
        IHRAppCache appCache = HRAppCache.get(String.valueOf(recordId));
        Integer successCount = appCache.get("repaySuccessCount", Integer.class);
        Integer failCount = appCache.get("repayFailCount", Integer.class);
        Integer noNeedRepayCount = appCache.get("repayNoNeedRepayCount", Integer.class);

        // A missing report returns early, which leaves the counters in the cache and the DTO
        // without status 2.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "hcsi_sinsurrepayrecord");
        if (record == null) {
            log.error("计算报告不存在, recordId={}", recordId);
            return;
        }

        record.set("successcount", successCount != null ? successCount : 0); // 成功数
        record.set("failcount", failCount != null ? failCount : 0);// 失败数
        record.set("noneedrepaycount", noNeedRepayCount != null ? noNeedRepayCount : 0); // 不需要补缴数
        record.set("genstatus", "1"); // 生成状态设为计算完成

        // 计算耗时
        Date endTime = new Date();
        record.set("endtime", endTime);
        // Example: a start at 10:00:00.000 and an end at 10:01:05.900 give 65,900 ms, stored as
        // 65s because the integer division truncates.
        Date startTime = record.getDate("starttime");
        if (startTime != null) {
            long durationMs = endTime.getTime() - startTime.getTime();
            long seconds = durationMs / 1000;
            record.set("genduration", seconds + "s");
        }

        // 记录错误信息
        if (errorMsg != null) {
            // A null message leaves any errormsg saved by an earlier call untouched.
            record.set("errormsg", errorMsg);
        }

        SaveServiceHelper.save(new DynamicObject[]{record});

        log.info("更新计算报告完成, recordId={}, success={}, fail={}", recordId, successCount != null ? successCount : 0, failCount != null ? failCount : 0);

        // 清理全局缓存
        appCache.remove("repaySuccessCount");
        // The counters are removed only after saving, so a later call for the same record would
        // write zeros.
        appCache.remove("repayFailCount");
        appCache.remove("repayNoNeedRepayCount");

        // 标记最终完成
        ISITAppCache sitAppCache = SITAppCache.get(String.valueOf(recordId));
        String progressKey = String.format(Locale.ROOT, PROGRESS_CACHE_KEY, recordId);

        CalTaskProgressInfoDTO progressDTO = sitAppCache.get(progressKey, CalTaskProgressInfoDTO.class);
        // This is the only place the progress DTO reaches status 2.
        if (progressDTO != null) {
            progressDTO.setSuccess(successCount != null ? successCount : 0);
            progressDTO.setFail(failCount != null ? failCount : 0);
            progressDTO.setNoNeedRepayCount(noNeedRepayCount != null ? noNeedRepayCount : 0);
            // 明确标记完成
            progressDTO.setStatus(2);
            sitAppCache.put(progressKey, progressDTO);
        }
    }

    /**
     * 创建补缴计算报告
     * <p>
     * 此方法用于在计算开始前，生成一个补缴计算记录。
     *
     * @param param 补缴计算参数
     * @return 新生成的计算记录id (RecordId)
     */
    private Long createRepayRecord(RePayCalParam param) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hcsi_sinsurrepayrecord");
        // 以当前时间戳生成报告编码
        String reportNumber = String.valueOf(System.currentTimeMillis());
        // The number is the current time in milliseconds, so two reports created within the same
        // millisecond get the same number.
        record.set("number", reportNumber);
        // 设置初始状态与基础信息，状态 (0=运行中)
        record.set("genstatus", "0");
        // noneedrepaycount is not set here; updateRepayRecord fills it when the run ends.
        record.set("successcount", 0);
        record.set("failcount", 0);
        // 计算开始时间
        record.set("starttime", new Date());
        // 设置计算来源
        record.set("calsource", param.getCalSource() != null ? param.getCalSource() : "api");
        // 记录查询范围
        record.set("personscope", param.getPersonScope());
        // 设置补缴原因
        record.set("repayresaon", param.getRepayReason());
        // 设置创建时间和创建人
        record.set("createtime", new Date());
        // The creator is the current user of the request context.
        record.set("creator", RequestContext.get().getCurrUserId());
        // 保存补缴范围
        setMulBasedataField(record, "welfarepayermul", param.getWelfarepayerIds());
        // Each scope set becomes entries in a multi-basedata collection, and a null or empty set
        // leaves its field empty.
        setMulBasedataField(record, "adminorgmul", param.getAdminorgIds());
        setMulBasedataField(record, "welfaretypemul", param.getWelfareTypeIds());
        setMulBasedataField(record, "repayperiodmul", param.getRepayPeriodIds());

        // 设置缴费期间（只记录一个）
        if (param.getPayPeriodId() != null) {
            Map<Long, DynamicObject> periodMap = loadBaseDataMap("sitbs_sinsurperiod", Collections.singleton(param.getPayPeriodId()));
            // If the pay period does not exist, the lookup returns null and payperiod stays null.
            record.set("payperiod", periodMap.get(param.getPayPeriodId())); // 从Map获取
        }
        // 保存生成补算记录
        SaveServiceHelper.save(new DynamicObject[]{record});
        // Read after the save so the generated id is returned to initCalculation.
        return record.getLong("id");
    }

    /**
     * 设置记录多基础资料属性
     *
     * @param record 补缴记录
     */
    private void setMulBasedataField(DynamicObject record, String fieldKey, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObjectCollection targetCol = record.getDynamicObjectCollection(fieldKey);
        for (Long id : ids) {
            DynamicObject newEntry = new DynamicObject(targetCol.getDynamicObjectType());
            // Only the referenced id is set on each entry, and the ids are not checked for
            // existence here.
            newEntry.set("fbasedataid", id);
            targetCol.add(newEntry);
        }
    }

    /**
     * 查询参与补缴计算的险种项目 ID
     * <p>
     * 根据福利类别和险种属性筛选：
     * 1. 根据选中的福利类别过滤
     * 2. 根据险种属性过滤
     * 3. 险种项目需为已审核状态（status = 'C'）
     * 4. 险种项目需为启用状态（enable = '1'）
     * <p>
     *
     * @param welfareTypeIds  福利类别ID列表（为空时返回空列表）
     * @param insurancePropIds 险种属性ID列表
     * @return 参与计算的险种item ids
     */
    private List<Long> queryRepayInsuranceItems(Set<Long> welfareTypeIds, List<Long> insurancePropIds) {
        List<Long> itemIds = new ArrayList<>(10);

        // 按福利类别查询参与计算险种项目
        if (welfareTypeIds != null && !welfareTypeIds.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
            // The group field holds the welfare type, and all four conditions are combined with
            // AND.
            QFilter filter = new QFilter("group", "in", welfareTypeIds);
            // 按险种属性过滤
            filter.and("insurancetypeattr", "in", insurancePropIds.toArray(new Long[0]));

            // 仅查询已审核且启用的险种项目
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");

            // 查询险种项目ID
            DynamicObject[] items = helper.load("id", new QFilter[]{filter});
            for (DynamicObject item : items) {
                itemIds.add(item.getLong("id"));
            }
            log.info("查询补缴险种项目, welfareTypeCount={}, insurancePropCount={}, resultCount={}",
                    welfareTypeIds.size(), insurancePropIds.size(), itemIds.size());
            return itemIds;
        }
        return itemIds;
    }

    /**
     * 根据人员范围类型解析出社保档案id列表
     * <p>
     * 对于 welfarepayer（福利缴纳主体）和 adminorg（管理组织），
     * 除权限范围控制，还需要过滤的条件：status=C；
     * 对于 sinsurfile 直接返回传入的社保档案ID。
     * @param personScope 人员范围类型（welfarepayer/adminorg/sinsurfile）
     * @param welfarepayerIds 福利缴纳主体列表
     * @param adminorgIds 管理组织ID列表
     * @param sinsurfileIds 社保档案ID列表
     * @param checkRightAppId 应用ID
     * @return 社保档案ID集合，范围类型未知时返回 null
     */
    public static Set<Long> resolveFileIdsByScope(String personScope, Set<Long> welfarepayerIds, Set<Long> adminorgIds, Set<Long> sinsurfileIds, String checkRightAppId) {
        // A null file id set is replaced by an empty set, so the sinsurfile scope returns an empty
        // set rather than null.
        if (sinsurfileIds == null) {
            sinsurfileIds = new HashSet<>(16);
        }
        switch (personScope) {
            case "sinsurfile":
                return sinsurfileIds;
            case "welfarepayer":
                // The same set object is cleared and refilled, so any file ids passed in with this
                // scope are replaced by the query result.
                querySinSurFiles(sinsurfileIds, "welfarepayer", welfarepayerIds, checkRightAppId);
                return sinsurfileIds;
            case "adminorg":
                querySinSurFiles(sinsurfileIds, "adminorg", adminorgIds, checkRightAppId);
                return sinsurfileIds;
            default:
                // This is the only branch that returns null; calculate stores the null, and
                // calculateByFiles then treats it as having no files.
                return null;
        }
    }

    /**
     * 根据不同筛选条件过滤并且添加到社保档案id的列表
     *
     * @param sinsurfileIds   参与计算人员社保档案ID列表
     * @param property        根据本字段进行 in 过滤
     * @param value           供 in 过滤的参数
     * @param checkRightAppId 应用 id
     */
    private static void querySinSurFiles(Set<Long> sinsurfileIds, String property, Set<Long> value, String checkRightAppId) {
        // 查询指定福利缴纳主体或管理组织下的所有档案
        sinsurfileIds.clear();
        // The in condition uses whichever id set matches the scope: welfare payers or admin orgs.
        QFilter qFilter = new QFilter(property, "in", value);
        // 添加历史版本过滤
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        // 添加权限过滤 (AuthorizedQFilterHelper)
        QFilter authorizedDataRuleQFilter = AuthorizedQFilterHelper
                .getAuthorizedQFilter(SITPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                        HRStringUtils.isEmpty(checkRightAppId) ? "2AXKDRPJUQ77" : checkRightAppId, "hcsi_sinsurfile",
                        "47150e89000000ac"));
        // The data rule filter uses checkRightAppId, or a fixed app id when that value is empty,
        // so only files the user may see are selected.
        qFilter.and(authorizedDataRuleQFilter);
        // 过滤 status = 'C'
        qFilter.and("status", "=", "C");

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Fetches only the id column; each id is added to the caller's set, which
        // resolveFileIdsByScope then returns.
        DynamicObjectCollection sinSurFiles = helper.queryOriginalCollection("id", qFilter.toArray());
        for (DynamicObject file : sinSurFiles) {
            sinsurfileIds.add(file.getLong("id"));
        }
    }

}
