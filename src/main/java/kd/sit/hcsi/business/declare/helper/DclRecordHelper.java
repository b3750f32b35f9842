/*
 * Static helpers for declaration records (hcsi_dclrecord) and their person details
 * (hcsi_dclperson): querying records, details and sinsurfile archives, reading combo labels, and
 * taking and releasing a mutex per record and operation. They also form a batch pipeline.
 * getFileBoIds collects archive boids. splitDataAndWriteCache stores them in the app cache in
 * chunks under random batch ids and returns those ids. publishMsgByPublisher sends one MQ message
 * per batch id, carrying the cache key, batch id, record id and trace id. writeFloatingProgress
 * and getLoadingDclProgressForm set up the progress display for the same cache key.
 */
package kd.sit.hcsi.business.declare.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.mq.BatchDclRecordPublisher;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITListUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 办理记录helper
 *
 */
public class DclRecordHelper {

    private static final Log log = LogFactory.getLog(DclRecordHelper.class);
    /**
     * 办理记录
     */
    public static final HRBaseServiceHelper DCL_RECORD_HELPER = new HRBaseServiceHelper("hcsi_dclrecord");
    /**
     * 办理明细
     */
    public static final HRBaseServiceHelper DCL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_dclperson");
    /**
     * 补充公积金档案
     */
    public static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");

    /**
     * 缓存批次大小
     */
    public static final Integer TOTAL_BATCH_SIZE = 2000;

    /**
     * Private constructor, since only static members are used.
     */
    private DclRecordHelper() {
    }

    /**
     * 根据QFilter查询办理记录
     *
     * @param qFilter QFilter
     * @return 办理记录
     */
    public static List<DynamicObject> queryDclRecordsByQFilter(QFilter qFilter) {
        // Returns an immutable empty list on no match; otherwise a fixed-size list view over the
        // loaded array, so callers cannot add or remove elements.
        DynamicObject[] recordDys = DCL_RECORD_HELPER.loadDynamicObjectArray(qFilter.toArray());
        if (recordDys == null || recordDys.length == 0) {
            return Collections.emptyList();
        }

        return Arrays.asList(recordDys);
    }

    /**
     * 根据QFilter查询未删除的办理记录
     *
     * @param qFilter QFilter
     * @return 未删除的办理记录
     */
    public static List<DynamicObject> queryNormalDclRecordsByQFilter(QFilter qFilter) {
        // The caller's filter is ANDed onto the status condition, so records with dclstatus D are
        // excluded whatever qFilter matches.
        QFilter currFilter = new QFilter("dclstatus", "!=", "D");
        currFilter.and(qFilter);
        return queryDclRecordsByQFilter(currFilter);
    }

    /**
     * 根据QFilter获取办理明细
     *
     * @param qFilter QFilter
     * @return 办理明细
     */
    public static List<DynamicObject> queryDclPersonsByQFilter(String properties, QFilter qFilter, String order) {
        // Loads only the listed properties, sorted by order; a null result becomes a new
        // ArrayList, otherwise a fixed-size view of the array is returned.
        DynamicObject[] dclPersonDys = DCL_PERSON_HELPER.load(properties, qFilter.toArray(), order);
        if (dclPersonDys == null) {
            return new ArrayList<>(0);
        }
        return Arrays.asList(dclPersonDys);
    }

    /**
     * 获取下拉框数据
     *
     * @param entityName entityNumber
     * @param fieldKey   下拉框的Key
     * @return 下拉框的值和描述
     */
    public static Map<String, String> getComboPropAndNameMap(String entityName, String fieldKey) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // The cast assumes fieldKey names a combo field of the entity.
        ComboProp taskTypeCombo = (ComboProp) dataEntityType.getProperties().get(fieldKey);
        List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
        // Maps each item value to its name in the current locale; when two items share a value the
        // first name is kept, e.g. values A and A named X and Y give {A=X}.
        return comboItems.stream()
                .collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue(), (oldVal, newVa) -> oldVal));
    }

    /**
     * 查询entityNumber对应的实体，可判断是否启用或审核
     *
     * @param entityNumber        entityNumber
     * @param entityPkIds         实体主键
     * @param updateDclRecordList 是否更新办理列表
     * @return 实体
     */
    public static List<DynamicObject> queryEntityDy(String entityNumber, Set<Long> entityPkIds, boolean updateDclRecordList) {
        // Any missing input returns an empty list without running a query.
        if (entityPkIds == null || entityPkIds.isEmpty() || StringUtils.isEmpty(entityNumber)) {
            return Collections.emptyList();
        }
        HRBaseServiceHelper helper = HRBaseServiceHelper.create(entityNumber);
        QFilter filter = new QFilter("id", "in", entityPkIds);
        if (updateDclRecordList) {
            // 更新办理列表页面，判断是否启用和审核
            filterEnableAndAuditedData(filter);
        }
        DynamicObject[] periodDys = helper.loadDynamicObjectArray(filter.toArray());
        // A null array becomes an empty list.
        return Optional.ofNullable(periodDys).map(Arrays::asList).orElseGet(Collections::emptyList);
    }

    /**
     * Relies on QFilter.and changing the passed filter in place, since nothing is returned; it
     * adds enable 1 and status C.
     */
    private static void filterEnableAndAuditedData(QFilter filter) {
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
    }

    /**
     * 办理时校验并锁定
     *
     * @param dclRecordId     办理记录id
     * @param dclRecordNumber 办理记录编号
     * @param opKey           锁定的业务
     * @param isPersonForm    是否是办理明细的表单页面(批量操作的话不走表单的try...finally)
     * @return 错误信息
     */
    public static String checkAndLock(Long dclRecordId, String dclRecordNumber, String opKey, boolean isPersonForm) {
        String errInfo = null;
        // A lock is attempted first; a null result means opKey is not network-controlled for
        // hcsi_dclrecord, which is treated as no conflict.
        BaseResult<MutexLockInfo> lockInfo = mutexLockOperateKey(dclRecordId, opKey);
        if (lockInfo != null && !lockInfo.isSuccess()) {
            String operateName = MutexServiceHelper.getOperateName("hcsi_dclrecord", opKey);
            // On failure the lock data holds the operation that already has the record; both
            // operation keys are turned into display names for the message.
            String lockedOperateName = MutexServiceHelper.getOperateName("hcsi_dclrecord", lockInfo.getData().getOpKey());
            // The person-form message uses only the two operation names; the record message also
            // names dclRecordNumber.
            errInfo = isPersonForm
                    ? HCSIErrInfoEnum.DCL_PERSON_LOCKED.getErrInfo(lockedOperateName, operateName)
                    : HCSIErrInfoEnum.DCL_RECORD_LOCKED.getErrInfo(dclRecordNumber, lockedOperateName, operateName);
        }
        // null means the lock was taken or not needed; a non-null text means another operation
        // holds the record.
        return errInfo;
    }

    /**
     * 根据操作和办理记录进行锁定
     *
     * @param dclRecordId 办理记录id
     * @param opKey       操作Key
     */
    public static BaseResult<MutexLockInfo> mutexLockOperateKey(Long dclRecordId, String opKey) {
        BaseResult<MutexLockInfo> lockInfo = null;
        Set<String> netCtrlOperateKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
        // Only operations configured for network control on hcsi_dclrecord are locked, keyed by
        // the record id as a string; for any other opKey null is returned and nothing is held.
        if (!netCtrlOperateKeys.isEmpty() && netCtrlOperateKeys.contains(opKey)) {
            lockInfo = MutexServiceHelper.require("hcsi_dclrecord", String.valueOf(dclRecordId), opKey);
        }
        return lockInfo;
    }

    /**
     * 释放
     *
     * @param dclRecordIds 办理记录id
     * @param opKey        操作Key
     */
    public static void releaseLockOperateKey(List<Long> dclRecordIds, String opKey) {
        Set<String> netCtrlOperateKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
        // Uses the same network-control check as mutexLockOperateKey, so an operation that was
        // never locked is never released; a null id list is ignored.
        if (!netCtrlOperateKeys.isEmpty() && dclRecordIds != null && netCtrlOperateKeys.contains(opKey)) {
            dclRecordIds.forEach(dclRecordId -> MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(dclRecordId), opKey));
        }
    }

    /**
     * 获取 补充公积金档案 与办理记录的交集Boids
     *
     * @param dclRecordDTO DTO
     * @return 补充公积金档案
     */
    public static List<Long> getFileBoIds(DclRecordDTO dclRecordDTO, String recordType) {
        // Archives are matched by the DTO's company id as welfare payer.
        QFilter filter = new QFilter("welfarepayer.id", "=", dclRecordDTO.getCompanyId());
        // 已审核、启用、同一个BoId的最新版本
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");

        // The user's data-rule filters for hcsi_sinsurfile are combined into one filter and ANDed
        // on, so only archives within the user's data permission are returned.
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", "hcsi_sinsurfile", "47150e89000000ac");
        QFilter authorFilter = AuthorizedQFilterHelper.getAuthorizedQFilter(authorizedDataRuleQFilters);
        filter.and(authorFilter);
        DynamicObjectCollection sinsurFileDys = SINSUR_FILE_HELPER.queryOriginalCollection("boid", filter.toArray());
        if (sinsurFileDys == null || sinsurFileDys.isEmpty()) {
            return Collections.emptyList();
        }
        // Only boid is queried, giving one Long per matching row in query order.
        return sinsurFileDys.stream().map(sinsurFileDy -> sinsurFileDy.getLong("boid")).collect(Collectors.toList());
    }

    /**
     * 获取办理明细的权限控制规则
     *
     * @param opKey 操作编码
     * @return QFilter
     */
    public static QFilter getDclPersonAuthorizedDataRuleQFilter(String opKey) {
        // Builds the data-permission filter for detail rows under the given operation; the next
        // method does the same for records.
        return AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_dclperson", opKey);
    }

    public static QFilter getDclRecordAuthorizedDataRuleQFilter(String opKey) {
        return AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_dclrecord", opKey);
    }

    /**
     * 查询办理记录名称是否存在
     *
     * @param name 办理记录名称
     */
    public static boolean isNameRepeated(String name) {
        // Checks every record regardless of dclstatus, so a name held by a record with status D
        // still counts as repeated.
        return DCL_RECORD_HELPER.isExists(new QFilter("name", "=", name).toArray());
    }

    /**
     * 拆分读取分页
     *
     * @param isitAppCache 缓存
     * @param fileBoIds    档案Ids
     */
    public static List<String> splitDataAndWriteCache(ISITAppCache isitAppCache, DclRecordDTO dclRecordDTO, List<Long> fileBoIds) {
        final List<String> batchIds;
        // An empty id list still yields one batch id that caches an empty list, so the returned
        // list always holds at least one batch id.
        if (fileBoIds.isEmpty()) {
            String batchId = UUID.randomUUID().toString();
            batchIds = Collections.singletonList(batchId);
            isitAppCache.put(batchId, SerializationUtils.serializeToBase64(Collections.emptyList()));
        } else {
            // Otherwise each chunk that SITListUtil.split makes with TOTAL_BATCH_SIZE gets its own
            // random batch id and is cached as Base64 under that id.
            List<List<Long>> split = SITListUtil.split(fileBoIds, TOTAL_BATCH_SIZE);
            batchIds = new ArrayList<>(split.size());
            for (List<Long> subFileBoIds : split) {
                String batchId = UUID.randomUUID().toString();
                batchIds.add(batchId);
                isitAppCache.put(batchId, SerializationUtils.serializeToBase64(subFileBoIds));
            }
        }
        // 清除多余的数据
        dclRecordDTO.clearUnusedData();
        // The trimmed DTO is cached under the record id, and the archive count under the record id
        // plus fileSize; e.g. record 100 with 4500 boids writes 100fileSize = 4500.
        isitAppCache.put(String.valueOf(dclRecordDTO.getDclRecordId()), dclRecordDTO);
        // 缓存档案大小
        isitAppCache.put(dclRecordDTO.getDclRecordId() + "fileSize", fileBoIds.size());
        return batchIds;
    }

    /**
     * 获取更新办理的列表或表单
     *
     * @param cacheKey                 key
     * @param isDclRecordListView      是否是列表跳转
     * @param successfulDclRecordNum 办理成功的个数
     * @return 进度条form
     */
    public static FormShowParameter getLoadingDclProgressForm(String cacheKey, boolean isDclRecordListView, int successfulDclRecordNum) {
        // Opens hcsi_dclupdatelist as a modal form and passes the three values as custom
        // parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_dclupdatelist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("cacheKey", cacheKey);
        formShowParameter.setCustomParam("isDclRecordListView", isDclRecordListView);
        formShowParameter.setCustomParam("successfulDclRecordNum", successfulDclRecordNum);
        // 设置关闭回调
        String callbackClassName = isDclRecordListView
                ? "kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordList"
                : "kd.sit.hcsi.formplugin.web.declare.dclperson.DclPersonOpList";
        // The close callback goes to the record list plugin when opened from the record list,
        // otherwise to the person op list plugin, with action id hcsi_dclupdatelist.
        formShowParameter.setCloseCallBack(new CloseCallBack(callbackClassName, "hcsi_dclupdatelist"));
        return formShowParameter;
    }


    /**
     * 写入缓存到进度条
     *
     * @param pageId             页面Id
     * @param cacheKey           存缓存key
     * @param dclRecordNumbers 更新成功的个数
     * @param totalFileSize      总共需要生成的办理 或办理记录
     */
    public static void writeFloatingProgress(String pageId, String cacheKey, int dclRecordNumbers, int totalFileSize, boolean isDclRecordListView) {
        // Every entry below is written into the SITAppCache for cacheKey.
        ISITAppCache isitAppCache = SITAppCache.get(cacheKey);
        // 缓存进度
        CalTaskProgressInfoDTO progressInfo = new CalTaskProgressInfoDTO();
        progressInfo.setTaskNum(dclRecordNumbers);
        progressInfo.setTotal(totalFileSize);

        // 没有任务或有任务
        int status = 2;
        // Status becomes 1 when totalFileSize is positive and stays 2 when it is zero or negative.
        if (totalFileSize > 0) {
            status = 1;
        }
        progressInfo.setStatus(status);
        progressInfo.setStartTime(new Date());

        Map<String, Object> params = new HashMap<>(16);
        params.put("cacheKey", cacheKey);
        params.put("successfulDclRecordNum", dclRecordNumbers);
        params.put("isDclRecordListView", isDclRecordListView);
        // 悬浮列表存入缓存
        if (pageId != null) {
            String title = isDclRecordListView
                    ? HCSIErrInfoEnum.DCL_RECORD_PROGRESS_TITLE.getErrInfo()
                    : HCSIErrInfoEnum.DCL_PERSON_PROGRESS_TITLE.getErrInfo();
            // With a page id, a background task is registered under sit_hcsi_dclrecordlist with
            // the same params the progress form takes, and its id is cached as
            // floatingDclRecordId.
            try {
                String floatingDclRecordId = HRBackgroundTaskHelper.getInstance()
                        .createBaskgroundTask("sit_hcsi_dclrecordlist", title, true, pageId, params);
                isitAppCache.put("floatingDclRecordId", floatingDclRecordId);
            } catch (Exception e) {
                log.error("DclRecordHelper.writeFloatingProgress, error info is: ", e);
                // A failed registration is logged and rethrown, so the progress entry below is not
                // written.
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }
        }
        // Written last, under the key DclRecordProgress_ plus cacheKey; e.g. cacheKey abc gives
        // DclRecordProgress_abc.
        isitAppCache.put(String.format(Locale.ROOT, "DclRecordProgress_%s", cacheKey), progressInfo);
    }

    /**
     * 根据Publisher发布MQ
     *
     * @param cacheKey     缓存Key
     * @param batchStrIds  生成的组id
     * @param dclRecordId 办理记录id
     */
    public static void publishMsgByPublisher(String cacheKey, List<String> batchStrIds, Long dclRecordId) {
        try {
            // One trace id from the current request goes with every batch message.
            String traceId = RequestContext.get().getTraceId();
            for (String batchStrId : batchStrIds) {
                Map<String, Object> param = new HashMap<>(3);
                param.put("cacheKey", cacheKey);
                param.put("batchId", batchStrId);
                param.put("dclRecordId", dclRecordId);
                param.put("traceId", traceId);
                // Each batch id is published on its own; if one publish throws, later batches are
                // not sent, earlier ones already were, and the error surfaces as KDBizException.
                BatchDclRecordPublisher.publishBatchDclRecordMsg(param);
            }
        } catch (Exception ex) {
            log.error(MessageFormat.format("DclRecordHelper.publishMsgByPublisher: cacheKey is {0}, error info is ", cacheKey), ex);
            throw new KDBizException(ex, new ErrorCode("", ex.toString()));
        }
    }

    /**
     * 获取办理记录权限内的组织
     *
     * @param appId 操作appId
     * @return Optional.of(List<Long> orgIds);
     */
    public static Optional<List<Long>> getDclRecordPermOrgs(String appId) {
        // Returns the organizations the user may access for hcsi_dclrecord, as an Optional list
        // from SITPermissionServiceHelper.
        return SITPermissionServiceHelper.getPermOrgsOpt(appId, "hcsi_dclrecord", "47150e89000000ac");
    }

    /**
     * 获取每个办理记录下的险种
     *
     * @param dclRecordDys 办理记录
     * @return Map<办理记录id, 险种Ids>
     */
    public static Map<Long, List<Long>> getInsuranceItemGroupByTask(Collection<DynamicObject> dclRecordDys) {
        // LinkedHashMap keeps the records in input order; if the same record id appears twice, the
        // later item list replaces the earlier one.
        Map<Long, List<Long>> standardGroupByTask = new LinkedHashMap<>(dclRecordDys.size());
        // 统计每个办理记录下的险种
        for (DynamicObject dclRecordDy : dclRecordDys) {
            DynamicObjectCollection insuranceItemDysInTask = dclRecordDy.getDynamicObjectCollection("mulinsuranceitem");
            // Reads fbasedataid_id from each row of the multi-select mulinsuranceitem field.
            List<Long> insuranceItemIds = insuranceItemDysInTask.stream().map(baseData -> baseData.getLong("fbasedataid_id")).collect(Collectors.toList());
            standardGroupByTask.put(dclRecordDy.getLong("id"), insuranceItemIds);
        }
        return standardGroupByTask;
    }

    /**
     *  点击明细缓存DTO
     *
     * @param customMap 页面自定义参数
     * @return 办理明细缓存DTO
     */
    public static DclPersonCacheDTO getDclPersonCacheDTO(Map<String, Object> customMap) {
        // 初始化反填所需要的参数
        Long recordId = Long.parseLong(String.valueOf(customMap.get("dclRecordId")));
        // recordId is parsed from the string form of the dclRecordId parameter, so a missing entry
        // fails parsing; if no record is found, a DTO with no fields set is returned.
        List<DynamicObject> dclRecordDys = queryDclRecordsByQFilter(new QFilter("id", "=", recordId));
        DclPersonCacheDTO dclPersonCacheDTO = new DclPersonCacheDTO();
        if (dclRecordDys == null || dclRecordDys.size() == 0 || HRObjectUtils.isEmpty(dclRecordDys.get(0))) {
            return dclPersonCacheDTO;
        }
        // 缓存办理信息
        DynamicObject dclRecordDy = dclRecordDys.get(0);
        // The id read back from the record is the key under which getInsuranceItemGroupByTask
        // stores the items below.
        long dclRecordId = dclRecordDy.getLong("id");
        dclPersonCacheDTO.setDclRecordName(dclRecordDy.getString("name"));
        dclPersonCacheDTO.setDclRecordId(dclRecordId);
        // 办理状态
        dclPersonCacheDTO.setDclStatus(dclRecordDy.getString("dclstatus"));
        dclPersonCacheDTO.setInsuredCompanyName(dclRecordDy.getString("insuredcompany.name"));
        dclPersonCacheDTO.setInsuredCompanyId(dclRecordDy.getLong("insuredcompany.id"));
        dclPersonCacheDTO.setPeriodName(dclRecordDy.getString("period.name"));
        dclPersonCacheDTO.setPeriodId(dclRecordDy.getLong("period.id"));
        dclPersonCacheDTO.setModifyType(dclRecordDy.getString("modifytype"));
        // 界面分组
        dclPersonCacheDTO.setDclDisplayScmVId(dclRecordDy.getLong("dcldisplayscmv.id"));
        // getOrDefault falls back to an empty list if the record has no entry in the map.
        dclPersonCacheDTO.setInsuranceItemIds(getInsuranceItemGroupByTask(Collections.singleton(dclRecordDy)).getOrDefault(dclRecordId, new ArrayList<>(0)));
        dclPersonCacheDTO.setDclBizName(dclRecordDy.getString("dclbusinessname"));
        dclPersonCacheDTO.setDclRuleId(dclRecordDy.getLong("sinsurdclrule.id"));
        // Two rule ids are kept: sourcevid read through the referenced rule, and the id of the
        // sinsurdclrulev reference stored on the record itself.
        dclPersonCacheDTO.setDclRuleVId(dclRecordDy.getLong("sinsurdclrule.sourcevid"));
        dclPersonCacheDTO.setDclRuleVIdInRecord(dclRecordDy.getLong("sinsurdclrulev.id"));
        return dclPersonCacheDTO;
    }

}
