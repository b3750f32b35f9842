/*
 * Builds declaration lists (hcsi_dclrecord) in the background for one run over the DTOs supplied
 * by an IDclRecordType. The caller runs updateDclRecord for the base checks and a confirm
 * decision, then prepareUpdateDcl. That call gives the run a fresh app-cache key, then locks,
 * creates or refreshes each valid record. It splits each record's social insurance base file ids
 * into cached batches and publishes one message per successful record. It then shows the collected
 * validation errors and opens the progress form. The cache key, success count, total file count
 * and batch-id map are instance state shared by these steps, so one instance serves one run only.
 */
package kd.sit.hcsi.business.declare.service.cal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.kingscript.util.Tuple;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalFilterHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.business.declare.service.validator.DclRecordValidator;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

import org.apache.commons.collections.CollectionUtils;

/**
 * 申报清单后台数据计算基类
 *
 */
public class DclCalService implements IDclService {

    /**
     * Shared with subclasses; every message carries the HCSI_DCLRECORD prefix so a run can be
     * followed in the logs.
     */
    protected static final Log log = LogFactory.getLog(DclCalService.class);

    /**
     * Source of the DTO list and of the mode flags (update list, update persons, add-and-update)
     * that steer every branch below.
     */
    protected IDclRecordType iDclRecordType;

    /**
     * Built from the same type object in the constructor, so its checks see the same DTOs and
     * record their failures in each DTO's ErrMsg.
     */
    protected DclRecordValidator dclRecordValidator;
    /**
     * Random UUID created in prepareUpdateDcl; it names the app cache and is handed to the
     * published messages and the progress forms.
     */
    private String cacheKey;
    private ISITAppCache iSitAppCache;

    /**
     * Record id as a string mapped to its cached batch ids; filled in prepareData and drained in
     * pushData.
     */
    private Map<String /*申报清单ID*/, List<String>> dclRecordBatchIdMap;
    /**
     * Set only in pushData, so showCheckError and openProgressForm read zero if they run before
     * it.
     */
    private int successfulDclRecordNum;

    /**
     * Running sum of base file ids over all prepared records, e.g. 120 + 80 = 200 for two records;
     * passed to the floating progress.
     */
    private int totalFileSize = 0;

    public DclCalService(IDclRecordType iDclRecordFactory) {
        this.iDclRecordType = iDclRecordFactory;
        this.dclRecordValidator = new DclRecordValidator(iDclRecordFactory);
    }

    /**
     * Runs every base validation first, so each DTO's ErrMsg is filled before the confirm decision
     * is returned.
     */
    @Override
    public boolean updateDclRecord() {
        checkDataForBase();
        return needConfirm();
    }

    @Override
    public boolean needConfirm() {
        // Confirmation is asked only in list-update mode and only when a record already exists;
        // any other mode returns false.
        if (iDclRecordType.isUpdateDclRecordList()) {
            return iDclRecordType.isDclRecordExists();
        }
        return false;
    }


    @Override
    public void checkDataForBase() {
        // 校验期间有效性
        dclRecordValidator.checkPeriodValid();
        // 校验公司有效性
        dclRecordValidator.checkCompanyValid();
        // 校验申报规则有效性
        dclRecordValidator.checkCurrDclRuleValid();
        // 校验期间和公司是否已经存在不是当前申报计算规则的申报清单
        dclRecordValidator.checkPeriodAndCompanyValid();
        // 校验（该申报规则）申报清单是否有权限并判断是否已生成申报清单
        dclRecordValidator.checkDclRecordAuthorizedAndExisted();
    }

    /**
     * Must follow checkDataForBase, because DTOs already marked invalid there are skipped and
     * never locked or cached.
     */
    @Override
    public void prepareUpdateDcl() {
        // 1.准备申报清单数据
        // 1.1初始化缓存
        cacheKey = UUID.randomUUID().toString();
        // The cache under this key is read later by the message consumers and progress forms. It
        // holds the person-list flag, the batch ids, and in person-update mode the first record
        // id.
        iSitAppCache = SITAppCache.get(cacheKey);
        iSitAppCache.put("isUpdateDclPersonList", iDclRecordType.isUpdateDclPersonList());
        dclRecordBatchIdMap = new HashMap<>(iDclRecordType.getDclRecordDTOS().size());
        // 1.2循环处理。
        for (DclRecordDTO dclRecordDTO : iDclRecordType.getDclRecordDTOS()) {
            if (dclRecordDTO.getErrMsg().isInvalid()) {
                continue;
            }
            // Run in list order; each call may add to totalFileSize and dclRecordBatchIdMap, which
            // pushData reads next.
            prepareData(dclRecordDTO);
        }

        // 2.异步生成申报清单记录及申报人员
        pushData();

        // 3. 显示校验错误提示
        showCheckError();

        // 4 打开进度条
        openProgressForm();
    }


    /**
     * Locks first, then collects file ids and saves the record. Only when both succeed are the ids
     * batched into the cache; every early return leaves the record out of dclRecordBatchIdMap.
     */
    protected void prepareData(DclRecordDTO dclRecordDTO) {
        //1.加锁——校验申报清单对象锁和批量锁对象锁
        dclRecordValidator.checkDclRecordLockedAndLockIt(dclRecordDTO);

        // 2 抽取过滤社保档案
        int fileBoIdSize = 0;
        // The lock check can mark the DTO invalid; such a DTO skips all work and only the summary
        // is logged.
        if (!dclRecordDTO.getErrMsg().isInvalid()) {
            List<Long> fileBoIds = getFileBoIds(dclRecordDTO);
            dclRecordDTO.setFileEmpty(fileBoIds.isEmpty());

            // 3 申报清单-新增或更新申报清单
            if (dclRecordDTO.getUpdate()) {
                //刷新：更新已经存在的申报清单
                if (!iDclRecordType.isAddAndUpdateDclRecord()) {
                    // When adding-and-updating is off, an existing record is neither saved nor
                    // batched; isValid also counts it as failed later.
                    return;
                }
                updateDclRecordData(dclRecordDTO);
                if (dclRecordDTO.getErrMsg().isInvalid()) {
                    return;
                }
            } else {// 新增申报清单
                addDclRecordData(dclRecordDTO);
                // An empty file list leaves the new record saved but with nothing to generate, so
                // no lock or batch is made for it.
                if (dclRecordDTO.isFileEmpty() || dclRecordDTO.getErrMsg().isInvalid()) {
                    // 空台账或保存失败时不加锁，也不写入缓存
                    return;
                }
                //对该申报清单对象加锁
                DclRecordHelper.mutexLockOperateKey(dclRecordDTO.getDclRecordId(), dclRecordDTO.getOpKey());
            }

            // 4.台账id拆分批次后存入缓存
            fileBoIdSize = fileBoIds.size();
            // Counted only after the checks above pass, so skipped or failed records add nothing
            // to the progress total.
            totalFileSize += fileBoIds.size();
            // The helper stores the ids in the run cache in batches and returns the batch keys
            // used when publishing.
            List<String> batchIds = DclRecordHelper.splitDataAndWriteCache(iSitAppCache, dclRecordDTO, fileBoIds);
            // 5. 批次ids放到map中，用于消息合并发布
            dclRecordBatchIdMap.put(String.valueOf(dclRecordDTO.getDclRecordId()), batchIds);
        }
        log.info("HCSI_DCLRECORD DclCalService.prepareData, end to prepare data, cache key is {}, " +
                        "current total file size is {}, fileBoId size is {}, and dclRecordBatchIdMap is {}",
                new Object[]{cacheKey, totalFileSize, fileBoIdSize, dclRecordBatchIdMap.toString()});
    }

    /**
     * 获取相关服务对应的台账id
     *
     * @param dclRecordDTO 申报清单参数
     * @return 社保档案id集合
     */
    private List<Long> getFileBoIds(DclRecordDTO dclRecordDTO) {
        // Removes the base files already declared in this record (status "A"), then maps the rest
        // to social insurance base ids. The result is deduplicated, and its order follows the
        // returned set, not the query.
        String recordType = iDclRecordType.getRecordType();
        List<Long> fileBoIds = DclRecordHelper.getFileBoIds(dclRecordDTO, recordType);

        // 去除当前申报清单中已申报的人员
        Set<Long> hasBeenDeclaredFileBoIds = getAuthorDclRecordFile(dclRecordDTO, "A");
        // Changes the list returned by the helper in place.
        fileBoIds.removeAll(hasBeenDeclaredFileBoIds);

        // 从台账查询关联的社保档案，以社保档案为维度生产申报清单
        Set<Long> sinSurBaseFileBoIds = getSinSurBaseFile(fileBoIds);
        return new ArrayList<>(sinSurBaseFileBoIds);
    }


    /**
     * 根据台账id集合查询关联的社保档案
     *
     * @param fileBoIds 台账id集合
     * @return Set<Long> 社保档案id集合（去重）
     */
    private Set<Long> getSinSurBaseFile(List<Long> fileBoIds) {
        // Delegates the mapping and deduplication to SIBaseHelper.
        return SIBaseHelper.querySIBasesBySinSurFileIds(fileBoIds);
    }


    /**
     * 查询申报清单下指定申报状态的人员对应的台账id
     *
     * @param dclRecordDTO 申报清单参数
     * @param dclStatus    申报状态
     * @return 台账id集合
     */
    private Set<Long> getAuthorDclRecordFile(DclRecordDTO dclRecordDTO, String dclStatus) {
        // Matches persons of this one record in the given status; only the sinsurfile.id column is
        // read and collected into a set.
        QFilter filter = new QFilter("dclrecord.id", "=", dclRecordDTO.getDclRecordId());
        filter.and("dclstatus", "=", dclStatus);
        List<DynamicObject> dclPersonDys = DclRecordHelper.queryDclPersonsByQFilter("sinsurfile.id", filter,
                "sinsurfile.id desc");
        return dclPersonDys.stream().map(personDy -> personDy.getLong("sinsurfile.id")).collect(Collectors.toSet());
    }

    /**
     * Counts the valid DTOs, releases locks of failed ones, and returns with nothing published
     * when none is valid. Otherwise it writes the floating progress and publishes one message per
     * valid record that has batches.
     */
    @Override
    public void pushData() {
        // 1.统计成功数量
        List<DclRecordDTO> successfulDclRecordDTOs = iDclRecordType.getDclRecordDTOS().stream().filter(this::isValid).collect(Collectors.toList());
        // Kept in a field because showCheckError and openProgressForm derive their failed counts
        // and form choice from it.
        this.successfulDclRecordNum = successfulDclRecordDTOs.size();
        releaseLockOfErrorDclRecord();
        if (this.successfulDclRecordNum == 0) {
            //全部校验不通过，不需要进行申报人员生成
            return;
        }

        // 写入悬浮进度条数据
        if (iDclRecordType.getPageId() != null) {
            DclRecordHelper.writeFloatingProgress(iDclRecordType.getPageId(), cacheKey, successfulDclRecordNum, this.totalFileSize, iDclRecordType.isUpdateDclRecordList());
        }


        // 去除校验失败的申报清单
        Set<String> successfullRecordIds = successfulDclRecordDTOs.stream().map(dclRecordDTO -> String.valueOf(dclRecordDTO.getDclRecordId())).collect(Collectors.toSet());
        // Drops batch entries of records that isValid rejects, so no message is published for
        // them.
        dclRecordBatchIdMap.keySet().retainAll(successfullRecordIds);

        // 2.发布申报清单生成-批量消息
        for (DclRecordDTO dclRecordDTo : successfulDclRecordDTOs) {
            // Removing as it goes leaves in the map exactly the records not yet published; the
            // catch block relies on this.
            List<String> batchStrIds = dclRecordBatchIdMap.remove(String.valueOf(dclRecordDTo.getDclRecordId()));
            if (batchStrIds != null && !batchStrIds.isEmpty()) {
                // 发布消息
                try {
                    DclRecordHelper.publishMsgByPublisher(cacheKey, batchStrIds, dclRecordDTo.getDclRecordId());
                } catch (Exception ex) {
                    log.error("HCSI_DCLRECORD DclCalService.pushData: publishMsgByPublisher failed, ", ex);
                    // On failure the unpublished records plus the current one are unlocked with
                    // the current opKey. Their batch ids are removed from the cache and the
                    // exception is rethrown. Records published earlier keep their locks and
                    // batches.
                    List<Long> failedTaskIds = dclRecordBatchIdMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
                    failedTaskIds.add(dclRecordDTo.getDclRecordId());
                    DclRecordHelper.releaseLockOperateKey(failedTaskIds, dclRecordDTo.getOpKey());
                    dclRecordBatchIdMap.values().stream().flatMap(batchIds -> Optional.ofNullable(batchIds).orElseGet(Collections::emptyList).stream()).forEach(iSitAppCache::remove);
                    batchStrIds.forEach(iSitAppCache::remove);
                    throw ex;
                }
            }
        }
    }

    /**
     * 生成申报清单记录及申报人员-页面显示加载动画
     */
    @Override
    public void openProgressForm() {
        // 初始化申报清单时也不需要读取生成进度条
        if (!iDclRecordType.isUpdateDclRecordList() && !iDclRecordType.isUpdateDclPersonList()) {
            return;
        }

        // 1.页面显示动画
        IFormView currView = SocialInsuranceCalFilterHelper.getCurrView(iDclRecordType.getPageId());
        // Nothing is shown or refreshed when the page view cannot be found for the page id.
        if (currView != null) {
            // 写缓存
            if (iDclRecordType.isUpdateDclPersonList() && !iDclRecordType.getDclRecordDTOS().isEmpty()) {
                // In person-update mode only the first DTO's record id is cached, for the progress
                // form to read.
                iSitAppCache.put("dclRecordId", iDclRecordType.getDclRecordDTOS().get(0).getDclRecordId());
            }

            // The loading form opens only when at least one record was published; the page is
            // refreshed in either case.
            if (successfulDclRecordNum > 0) {
                FormShowParameter formShowParameter = DclRecordHelper.getLoadingDclProgressForm(cacheKey, iDclRecordType.isUpdateDclRecordList(), successfulDclRecordNum);
                currView.showForm(formShowParameter);
            }
            // 2.刷新页面数据
            currView.invokeOperation("refresh");
        }
    }

    /**
     * Collects the error messages of invalid DTOs without duplicates, in first-seen order. It then
     * drops a lock message for a period where only some records hit it, and removes empty entries.
     * The result is shown as tips in person-update mode, or as an operation-result form titled
     * with total and invalid company counts.
     */
    private void showCheckError() {
        // Includes DTOs that were valid but skipped by isValid, because successfulDclRecordNum
        // counts by isValid.
        int failedNum = iDclRecordType.getDclRecordDTOS().size() - this.successfulDclRecordNum;
        if ((iDclRecordType.isUpdateDclRecordList() || iDclRecordType.isUpdateDclPersonList()) && failedNum > 0) {
            IFormView currView = SocialInsuranceCalFilterHelper.getCurrView(iDclRecordType.getPageId());
            if (currView != null) {
                // 校验结果去重
                Set<String> errMsgs = new LinkedHashSet<>(failedNum);
                String opName = null;
                Set<Object> totalCompanyIds = new HashSet<>(iDclRecordType.getDclRecordDTOS().size());
                Set<Object> invalidCompanyIds = new HashSet<>(iDclRecordType.getDclRecordDTOS().size());
                Map<Long /*申报清单期间*/, Tuple<Integer/*总条数*/, List<String>>> companyIdAndLockedInfoMap = new LinkedHashMap<>();
                for (DclRecordDTO dclRecordDTO : iDclRecordType.getDclRecordDTOS()) {
                    totalCompanyIds.add(dclRecordDTO.getCompanyId());
                    Tuple<Integer, List<String>> lockedCompanies = null;
                    if (dclRecordDTO.getCompanyId() != null) {
                        // 校验加锁不通过时，统计某一期间下所有申报清单是否全部加锁
                        lockedCompanies = companyIdAndLockedInfoMap.computeIfAbsent(dclRecordDTO.getCurrPeriodId(), k -> new Tuple<>(0, new ArrayList<>(10)));
                        Integer count = lockedCompanies.getKey();
                        lockedCompanies.setKey(++count);
                    }
                    if (dclRecordDTO.getErrMsg().isInvalid()) {
                        invalidCompanyIds.add(dclRecordDTO.getCompanyId());
                        if (opName == null) {
                            // The operation name is looked up once, from the first invalid DTO's
                            // opKey, and used as the result form's title.
                            opName = MutexServiceHelper.getOperateName("hcsi_dclrecord", dclRecordDTO.getOpKey());
                        }
                        DclRecordDTO.ErrMsg errMsg = dclRecordDTO.getErrMsg();
                        errMsgs.add(errMsg.getPeriodMsg());
                        errMsgs.add(errMsg.getCompanyMsg());
                        errMsgs.add(errMsg.getDclRuleMsg());
                        errMsgs.add(errMsg.getDclRecordAuthorizedMsg());
                        errMsgs.add(errMsg.getDclRecordMsg());
                        errMsgs.add(errMsg.getStandardMsg());
                        errMsgs.add(errMsg.getMutexLockMsg());
                        errMsgs.add(errMsg.getCodeRuleMsg());
                        errMsgs.add(errMsg.getNameRepeatedMsg());
                        errMsgs.add(errMsg.getGenerateDclRecordMsg());
                        errMsgs.add(errMsg.getDclPersonRuleVIdInvalidMsg());
                        errMsgs.add(errMsg.getExistOtherDclRuleForSamePeriodAndCompanyMsg());

                        // 收集加锁报错信息
                        if (HRStringUtils.isNotEmpty(errMsg.getDclRecordMsg()) && lockedCompanies != null) {
                            lockedCompanies.getValue().add(errMsg.getDclRecordMsg());
                        }
                    }
                }

                for (Tuple<Integer, List<String>> lockedCompanies : companyIdAndLockedInfoMap.values()) {
                    // 根据申报清单总条数与被加锁的申报清单条数判断是全部申报清单被加锁
                    Integer totalSize = lockedCompanies.getKey();
                    int lockedSize = lockedCompanies.getValue().size();
                    if (lockedSize > 0 && lockedSize < totalSize) {
                        // Only the first collected message is removed; the set is already
                        // deduplicated, so identical texts share one entry.
                        errMsgs.remove(lockedCompanies.getValue().get(0));
                    }
                }
                //去空message
                errMsgs.removeIf(HRStringUtils::isEmpty);
                if (!errMsgs.isEmpty()) {
                    if (iDclRecordType.isUpdateDclPersonList()) {
                        errMsgs.forEach(currView::showTipNotification);
                    } else {
                        String title = HCSIErrInfoEnum.DCL_RECORD_COMPANY_SUM_ERROR.getErrInfo(totalCompanyIds.size(), invalidCompanyIds.size());
                        currView.showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, new ArrayList<>(errMsgs)));
                    }
                }
            }
        }
    }


    /**
     * Saves a new record. A thrown save becomes a generic error with the request trace id. The DTO
     * then gets the stored record if the id is found in the database, otherwise the unsaved
     * object.
     */
    private void addDclRecordData(DclRecordDTO dclRecordDTO) {
        //新加申报清单
        DynamicObject dclRecordDy = createDclRecordDy(dclRecordDTO);
        // A repeated name leaves createDclRecordDy returning null, and the save is not attempted
        // when the validator marks the DTO invalid.
        if (dclRecordDTO.getErrMsg().isInvalid()) {
            return;
        }
        try {
            // 保存申报清单数据
            saveDclRecordByOp(false, dclRecordDTO, dclRecordDy);
        } catch (Exception e) {
            log.error("HCSI_DCLRECORD AbsDclService.addDclRecordData error: ", e);
            dclRecordDTO.getErrMsg().setGenerateDclRecordMsg(HCSIErrInfoEnum.DCL_RECORD_ADD_ERROR.getErrInfo(RequestContext.get().getTraceId()));
        }
        // 优先使用库中已保存的申报清单，不存在时使用新建的对象
        DynamicObject dclRecordDyInDb = HRBaseServiceHelper.create("hcsi_dclrecord").loadOne(dclRecordDTO.getDclRecordId());
        if (dclRecordDyInDb != null) {
            dclRecordDTO.setDclRecordDy(dclRecordDyInDb);
        } else {
            dclRecordDTO.setDclRecordDy(dclRecordDy);
        }
    }

    /**
     * Applies the DTO's changes to the existing record and, only in list-update mode, saves it
     * inside a required transaction. The in-memory object is changed even when no save runs.
     */
    private void updateDclRecordData(DclRecordDTO dclRecordDTO) {
        DynamicObject dclRecordDy = updateDclRecordDy(dclRecordDTO);
        TXHandle txHandle = TX.required();
        boolean saveSuccess = true;
        try {
            if (!iDclRecordType.isUpdateDclRecordList() ||
                    !saveDclRecordByOp(true, dclRecordDTO, dclRecordDy)) {
                // The finally block still closes the transaction handle on this early return.
                return;
            }
        } catch (Exception ex) {
            // Only a thrown exception rolls back and sets saveSuccess to false; error messages
            // from the operation are stored by saveDclRecordByOp itself.
            txHandle.markRollback();
            log.error("HCSI_DCLRECORD AbsDclService.addDclRecordData error: ", ex);
            saveSuccess = false;
        } finally {
            txHandle.close();
        }
        if (!saveSuccess) {
            // The person-update message has no name; the list message uses the name copied from
            // the stored record in updateDclRecordDy.
            String errMsg = iDclRecordType.isUpdateDclPersonList() ?
                    HCSIErrInfoEnum.DCL_PERSON_UPDATE_ERROR.getErrInfo() :
                    HCSIErrInfoEnum.DCL_RECORD_UPDATE_ERROR.getErrInfo(dclRecordDTO.getDclRecordName());
            dclRecordDTO.getErrMsg().setGenerateDclRecordMsg(errMsg);
        }

    }

    /**
     * Builds an unsaved record with the DTO's preassigned id, so addDclRecordData can later load
     * it by that id. New records start in status "E" and lock status "0". Creator and modifier are
     * the current user with the same timestamp.
     */
    private DynamicObject createDclRecordDy(DclRecordDTO dclRecordDTO) {
        DynamicObjectType dclRecordType = EntityMetadataCache.getDataEntityType("hcsi_dclrecord");
        DynamicObject dclRecordDy = (DynamicObject) dclRecordType.createInstance();
        dclRecordDy.set("period", dclRecordDTO.getCurrPeriodDy());

        // 名称重复时不生成申报清单
        if (dclRecordValidator.checkNameRepeated(dclRecordDTO)) {
            // The period is set before this check but the object is dropped; callers receive null.
            return null;
        }
        //设置ID
        dclRecordDy.set("id", dclRecordDTO.getDclRecordId());
        //设置申报清单名称
        dclRecordDy.set("name", dclRecordDTO.getDclRecordName());
        //设置参保单位
        dclRecordDy.set("insuredcompany", dclRecordDTO.getCompanyDy());
        //设置申报计算规则
        dclRecordDy.set("sinsurdclrule", dclRecordDTO.getDclRecordRuleDy());
        //设置申报计算规则版本
        dclRecordDy.set("sinsurdclrulev", dclRecordDTO.getDclRecordRuleVDy());
        //申报业务名称
        dclRecordDy.set("dclbusinessname", dclRecordDTO.getDclBizName());
        //设置申报类型
        dclRecordDy.set("modifytype", dclRecordDTO.getModifyType());
        //是否涉及保险类型
        dclRecordDy.set("haswelfaretype", dclRecordDTO.isHasInsurType() ? "1" : "0");
        //设置创建人
        long currUserId = RequestContext.get().getCurrUserId();
        dclRecordDy.set("creator_id", currUserId);
        //设置创建时间
        Date now = new Date();
        dclRecordDy.set("createtime", now);
        //设置修改人
        dclRecordDy.set("modifier_id", currUserId);
        //设置修改时间
        dclRecordDy.set("modifytime", now);
        if (dclRecordDTO.isHasInsurType()) {
            SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "insurtypemul", dclRecordDTO.getInsurTypes());
        }
        //设置申报状态-待申报
        dclRecordDy.set("dclstatus", "E");
        //默认申报清单解锁
        dclRecordDy.set("lockstatus", "0");
        //设置展示申报清单版本(展示字段)
        dclRecordDy.set("dcldisplayscmv", dclRecordDTO.getDclDisplayScmVDy());
        return dclRecordDy;
    }


    /**
     * Changes the DTO's loaded record in place rather than a copy. The insurance types are cleared
     * with an empty list when none apply, so old values do not remain. The stored name is copied
     * back to the DTO for later messages.
     */
    private DynamicObject updateDclRecordDy(DclRecordDTO dclRecordDTO) {
        DynamicObject dclRecordDy = dclRecordDTO.getDclRecordDy();
        //设置申报计算规则
        dclRecordDy.set("sinsurdclrule", dclRecordDTO.getDclRecordRuleDy());
        //设置申报计算规则版本
        dclRecordDy.set("sinsurdclrulev", dclRecordDTO.getDclRecordRuleVDy());
        //设置申报类型
        dclRecordDy.set("modifytype", dclRecordDTO.getModifyType());
        //是否涉及保险类型
        dclRecordDy.set("haswelfaretype", dclRecordDTO.isHasInsurType() ? "1" : "0");
        if (dclRecordDTO.isHasInsurType()) {
            SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "insurtypemul", dclRecordDTO.getInsurTypes());
        } else {
            SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "insurtypemul", Collections.emptyList());
        }
        //设置申报状态-待申报
        dclRecordDy.set("dclstatus", "E");
        //默认申报清单解锁
        dclRecordDy.set("lockstatus", "0");
        //设置展示申报清单版本(展示字段)
        dclRecordDy.set("dcldisplayscmv", dclRecordDTO.getDclDisplayScmVDy());
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        //设置修改人
        dclRecordDy.set("modifier_id", currUserId);
        //设置修改时间
        dclRecordDy.set("modifytime", now);
        //设置申报清单名称
        dclRecordDTO.setDclRecordName(dclRecordDy.getString("name"));
        return dclRecordDy;
    }

    /**
     * Unlocks each DTO that isValid rejects unless it carries a mutex-lock message. A DTO that
     * failed the lock check is therefore never unlocked here.
     */
    private void releaseLockOfErrorDclRecord() {
        for (DclRecordDTO dclRecordDTO : iDclRecordType.getDclRecordDTOS()) {
            String mutexLockMsg = dclRecordDTO.getErrMsg().getMutexLockMsg();
            boolean needReleaseLock = mutexLockMsg == null && !isValid(dclRecordDTO);
            if (needReleaseLock) {
                DclRecordHelper.releaseLockOperateKey(Collections.singletonList(dclRecordDTO.getDclRecordId()), dclRecordDTO.getOpKey());
            }
        }
    }

    /**
     * A DTO counts as successful only without errors, and an update-case DTO also needs
     * add-and-update mode; for example an error-free update with that mode off is counted as
     * failed.
     */
    private boolean isValid(DclRecordDTO dclRecordDTO) {
        boolean isValid = !dclRecordDTO.getErrMsg().isInvalid();
        if (isValid && dclRecordDTO.getUpdate()) {
            isValid = iDclRecordType.isAddAndUpdateDclRecord();
        }
        return isValid;
    }

    /**
     * Returns true only when the operation reported error or validation messages; those are joined
     * without a separator and stored as the DTO's generate message.
     */
    private boolean saveDclRecordByOp(boolean isUpdate, DclRecordDTO dclRecordDTO, DynamicObject dclRecordDy) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("PERM_IGNORE_CHECKAPP", Boolean.TRUE.toString());
        option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", Boolean.TRUE.toString());
        DynamicObject[] dclReordDyArr = new DynamicObject[]{dclRecordDy};
        //加载引用数据
        BusinessDataServiceHelper.loadRefence(dclReordDyArr, dclRecordDy.getDynamicObjectType());
        //用户是否具有新增申报清单权限
        OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_gendcrecordsave", "hcsi_dclrecord", dclReordDyArr, option);
        List<String> messages = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(messages)) {
            String errMsg = String.join("", messages);
            if (isUpdate) {
                // The update message names the record; the add message names the insured company
                // and the business name.
                errMsg = HCSIErrInfoEnum.DCL_RECORD_HAS_NO_UPDATE_DCL_RECORD_PREM.getInfo(dclRecordDy.getString("name"), errMsg);
            } else {
                errMsg = HCSIErrInfoEnum.DCL_RECORD_HAS_NO_ADD_DCL_RECORD_PREM.getInfo(dclRecordDy.getString("insuredcompany.name"), dclRecordDy.getString("dclbusinessname"), errMsg);
            }
            dclRecordDTO.getErrMsg().setGenerateDclRecordMsg(errMsg);
            return true;
        }
        return false;
    }

}
