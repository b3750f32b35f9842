/*
 * Static helpers behind social insurance calculation. They build list and form parameters for
 * tasks, reports and progress; resolve which insurance and sum items a task shows, in
 * display-scheme order; and turn standard versions valid at a period end into a PreCalCfgDTO of
 * per-type rules. On launch, an update method reconciles a task's calperson details with the
 * proposed files, deletes the replaceable ones through an operation, and saves task and report in
 * one transaction. The returned files are cut into batches of up to 2000, cached with the config,
 * and published one message per batch. Shared state lives only in the database and ISITAppCache.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sdk.sit.hcsi.common.InsuredSumItem;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.mq.BatchSocialCalPublisher;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.hcsi.common.vo.SiPreCalFileVo;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.business.insurance.helper.InsuranceItemHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.cal.enums.CalRuleEnum;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardTableDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;

/**
 * Utility class with a private constructor. Every member is static, so callers share only the
 * constants and the static service helpers declared below.
 */
public class SocialInsuranceCalHelper {
    private SocialInsuranceCalHelper() {
    }
    
    private static final Log log = LogFactory.getLog(SocialInsuranceCalHelper.class);
    /**
     * Data status codes accepted by andStatusFilter and getStdVDys. Both pass the array to an "in"
     * condition, so the order of the codes does not matter.
     */
    private static final String[] VALID_DATA_STATUSES = {"1", "0", "2"};
    
    /**
     * Keys for custom parameters and maps that are read by the forms, publishers and operations on
     * the other side. Renaming one breaks that reader.
     */
    public static final String RECORD_ID = "recordId";
    public static final String BATCH_ID = "batchId";
    public static final String TASK_ID = "taskId";
    public static final String TASK_IDS = "taskIds";
    public static final String PERIOD_ID = "periodId";
    public static final String WELFARE_PAYER_IDS = "welfarePayerIds";
    public static final String IS_LAUNCH_CALCULATE = "isLaunchCalculate";
    public static final String LAUNCHCAL_CALLBACK_ID = "launchcal_callback_id";
    public static final String AUDIT_CALLBACK_ID = "audit_callback_id";
    public static final String AUDIT_PROGRESS_CALLBACK_ID = "audit_progress_callback_id";
    public static final String CAL_PROGRESS_CALLBACK_ID = "cal_progress_callback_id";
    public static final String DISPLAYSCH_ID = "displaySchId";
    public static final String RECALCULATE_FLAG = "isRecalculate";
    
    /**
     * Custom-parameter keys that getCalTableListForm fills, so the calperson list can show the
     * task's welfare payer, period and number without loading the task again.
     */
    public static final String LABLE_PERIOD = "periodname";
    public static final String LABLE_PERIOD_ID = "periodid";
    public static final String LABLE_WELFARE = "welfarename";
    public static final String LABLE_WELFARE_ID = "welfareid";
    public static final String LABLE_TASKNUMBER = "tasknumber";
    
    //创建计算任务的锁、批量操作完成标记
    private static final String LOCK_KEY = "caltask_lock_{0}_{1}";
    /**
     * Option variable that removeSecondDeleteBatchKey removes. LOCK_KEY above is filled by
     * MessageFormat with the period id and then the welfare payer id in checkAndCreateTask, so one
     * lock covers one period-payer pair.
     */
    public static final String IS_SECOND_DELETE_BATCH = "isBatchOpCompleted";
    /**
     * Maximum number of files per calculation batch in getBatchIdBatchDTOMap. Each batch becomes
     * one cache entry and one published message.
     */
    public static final Integer TOTAL_BATCH_SIZE = 2000;
    
    /**
     * Shared service helpers, one per entity, reused across calls. Methods that switch entity
     * names with setEntityName create local helpers instead of changing these.
     */
    public static final HRBaseServiceHelper COMPANY_HELPER = new HRBaseServiceHelper("sitbs_welfarepayer");
    public static final HRBaseServiceHelper STANDARD_HELPER = new HRBaseServiceHelper("sitbs_sinsurstd");
    public static final HRBaseServiceHelper SINSURTASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");
    public static final HRBaseServiceHelper REPORT_HELPER = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
    public static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");
    public static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");
	
    /**
     * Attribute ids of the pay-base top and bottom items. generateParamCFGDTO moves rows whose
     * item has one of these attributes to the front of each config.
     */
    private static final Set<Long> PAY_BASE_ITEM_PROP_ID_SET = ImmutableSetUtil.of(InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getId(), InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getId());
	/**
	 * Data sources treated as fetched values versus calculated values. A fetched row records its
	 * item id for later rules and gets rule "0". A calculated row gets a rule string built by
	 * getCalRuleStr.
	 */
	private static final Set<String> DATA_SOURCE_FETCH_SET = ImmutableSetUtil.of("T", "P", "U");
	private static final Set<String> DATA_SOURCE_CAL_SET = ImmutableSetUtil.of("C", "R");

	// 福利发薪方算薪参数配置id
	private static final Long SI_CAL_WELFAREPAYER_CFG_ID = 1823372353397155840L;
	
    /**
      * 获取社保计算明细表单
      *
      * @param taskId 任务Id
      */
    public static ListShowParameter getCalTableListForm(Long taskId, Long displaySchId, ShowType showType) {
        // Builds the calperson list parameters in three steps: fixed parameters, then the
        // summary-row switch, then the task labels. Returns null when the task id matches no task,
        // so callers must not open the form in that case.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcsi_calperson");
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam(TASK_ID, taskId);
        if (displaySchId != null) {
            showParameter.setCustomParam(DISPLAYSCH_ID, displaySchId);
        }
        //获取社保任务信息
        HRBaseServiceHelper calTaskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        String props = "number,sinsurperiod,welfarepayer";
        Map<String,String> systemParamSinsurtaskInfo = getSystemParamSinsurtaskInfo();
        String autoRowSumVal = systemParamSinsurtaskInfo.get("SIT_HCSI_SINSURTASK_AUTO_ROW_SUM");
        if(autoRowSumVal != null){
            autoRowSumVal = autoRowSumVal.trim();
        }
        // Only "true" or "1", after trimming, switch the summary row on. Any other value,
        // including a missing parameter, leaves it off unless the task field below overrides it.
        boolean isAutoSumRow = Boolean.TRUE.toString().equals(autoRowSumVal) || "1".equals(autoRowSumVal);
        String speciFieldInTask = systemParamSinsurtaskInfo.get("SIT_HCSI_SINSURTASK_SUM_ROW_SPECI_FIELD");
        if(speciFieldInTask != null){
            speciFieldInTask = speciFieldInTask.trim();
        }
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("hcsi_sinsurtask").getProperties();
        // The named task field is used only if it is a BooleanProp with a non-empty alias.
        // Otherwise it is not added to the selected properties and the system parameter value
        // stands.
        IDataEntityProperty speciFieldProperty = properties.get(speciFieldInTask);
        boolean existDbField = false;
        if(speciFieldProperty instanceof BooleanProp && HRStringUtils.isNotEmpty(speciFieldProperty.getAlias())) {
            props = props + "," + speciFieldInTask;
            existDbField = true;
        }
        QFilter idFilter = new QFilter("id","=",taskId);
        DynamicObject sinSurTaskDy = calTaskHelper.loadOne(props,new QFilter[]{idFilter});
        if (sinSurTaskDy == null) {
            return null;
        }
        if(existDbField) {
            // The task's own flag replaces the system value. Example: the system parameter is "1"
            // but this task's flag field is false, so the summary row is hidden for this task
            // only.
            isAutoSumRow = sinSurTaskDy.getBoolean(speciFieldInTask);
        }

        showParameter.setCustomParam(LABLE_WELFARE, sinSurTaskDy.getString("welfarepayer.name"));
        showParameter.setCustomParam(LABLE_WELFARE_ID, sinSurTaskDy.getString("welfarepayer.id"));
        showParameter.setCustomParam(LABLE_PERIOD, sinSurTaskDy.getString("sinsurperiod.name"));
        showParameter.setCustomParam(LABLE_PERIOD_ID, sinSurTaskDy.getString("sinsurperiod.id"));
        showParameter.setCustomParam(LABLE_TASKNUMBER, sinSurTaskDy.getString("number"));
        showParameter.setCustomParam("showsummary", isAutoSumRow);
        return showParameter;
    }
    
    /**
     * 获取社保任务相关的系统参数配置
     *
     * @return 配置信息map
     */
    private static Map<String,String> getSystemParamSinsurtaskInfo() {
        // Both keys are read in one cached lookup. A null result becomes an empty map, so callers
        // can call get without checking for null.
        String autoRowSum = "SIT_HCSI_SINSURTASK_AUTO_ROW_SUM";
        String sumRowSpeciField = "SIT_HCSI_SINSURTASK_SUM_ROW_SPECI_FIELD";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(autoRowSum);
        customParam.getSearchKeySet().add(sumRowSpeciField);
        Map<String,String> systemParam =  SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        if (systemParam == null) {
            systemParam = Collections.emptyMap();
        }
        return systemParam;
    }
    
    /**
     * 获取社保任务中的参保标准多选基础资料id
     *
     * @param taskId 任务id
     * @return 参保标准id列表
     */
    public static List<Long> getStandardVIdsBy(Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        // Loads only the standard multi-select field. A missing task yields null, which
        // getStandardVIdsInTask turns into an empty list.
        DynamicObject insuranceTaskDy = helper.loadOne("mulsinsurstd", taskId);
        //获取社保任务中的参保标准
        return getStandardVIdsInTask(insuranceTaskDy);
    }
    
    /**
     * 获取社保任务中的参保标准id
     *
     * @param insuranceTaskDy 社保任务实体
     * @return 参保标准id列表
     */
    public static List<Long> getStandardVIdsInTask(DynamicObject insuranceTaskDy) {
        // Reads fbasedataid.id from each row of the multi-select collection. A null task or null
        // collection gives the immutable Collections.emptyList, so callers must not add to the
        // result.
        return Optional.ofNullable(insuranceTaskDy)
            .map(taskDy -> taskDy.getDynamicObjectCollection("mulsinsurstd"))
            .map(baseDataDys -> baseDataDys.stream()
                .map(baseDataDy -> baseDataDy.getLong("fbasedataid.id"))
                .collect(Collectors.toList()))
            .orElseGet(Collections::emptyList);
    }
    
    /**
     * 获取社保任务中包含的最新参保标准版本中涉及的所有参保项目
     *
     * @param insurTaskId 任务id
     * @return 社保项目详情dto列表
     */
    public static List<InsuredStandard> getInsuranceItemInfoGroupByTask(Long insurTaskId) {
        // Single-task form that leaves out sum items. A task with no items, or one that is not
        // found, gives an empty list.
        return getInsuranceItemAndCombinedItemInfoGroupByTask(insurTaskId, false);
    }
    /**
     * 获取社保任务中包含的最新参保标准版本中涉及的所有社保项目和社保合计项目
     *
     * @param insurTaskId 社保任务id
     * @param withCombineItem 是否包含社保合计项，true：包含，false：不包含
     * @return 社保项目和社保合计项集合
     */
    public static List<InsuredStandard> getInsuranceItemAndCombinedItemInfoGroupByTask(Long insurTaskId, boolean withCombineItem) {
        // Delegates to the batch version with a singleton list. Falls back to a new empty list
        // when the id is absent from the result.
        return getInsuranceItemAndCombinedItemInfoGroupByTasks(Collections.singletonList(insurTaskId), withCombineItem)
                .getOrDefault(insurTaskId, new ArrayList<>(0));
    }
    /**
     * 获取社保任务中包含的最新参保标准版本中涉及的所有社保项目和社保合计项目
     *
     * @param insurTaskIds 社保任务ids
     * @param withCombineItem 是否包含社保合计项，true：包含，false：不包含
     * @return key=社保任务id，value=社保项目和社保合计项集合
     */
    public static Map<Long, List<InsuredStandard>> getInsuranceItemAndCombinedItemInfoGroupByTasks(
            Collection<Long> insurTaskIds, boolean withCombineItem) {
        // Null or empty input returns an empty ordered map without a database call.
        if (insurTaskIds == null || insurTaskIds.isEmpty()) {
            return new LinkedHashMap<>(0);
        }
        DynamicObject[] insuranceTaskDys = SINSURTASK_HELPER.loadDynamicObjectArray(insurTaskIds.toArray(new Long[0]));
        if (insuranceTaskDys == null || insuranceTaskDys.length == 0) {
            // If none of the ids load, every requested id still maps to an empty list, in request
            // order. A repeated id keeps a single entry.
            return insurTaskIds.stream()
                .collect(Collectors.toMap(
                    insurTaskId -> insurTaskId,
                    insurTaskId -> new ArrayList<>(0),
                    (oldVal, newVal) -> oldVal, LinkedHashMap::new
                ));
        }
        // When at least one task loads, only the loaded tasks appear in the result, keyed by their
        // own id.
        return getInsuranceItemInfoGroupByTask(Arrays.asList(insuranceTaskDys), withCombineItem);
    }
    
    /**
     * 获取社保任务中包含的最新参保标准版本中涉及的所有社保项目和社保合计项目
     *
     * @param insuranceTaskDys 社保任务集合
     * @param withCombineItem 是否包含社保合计项，true：包含，false：不包含
     * @return key=社保任务id，value=社保项目和社保合计项集合
     */
    public static Map<Long, List<InsuredStandard>> getInsuranceItemInfoGroupByTask(
        Collection<DynamicObject> insuranceTaskDys, boolean withCombineItem) {
        // Collects each task's item ids from its mulinsuranceitem field, keeping task order
        // through a LinkedHashMap. All tasks are then resolved and ordered in one pass.
        if (insuranceTaskDys == null || insuranceTaskDys.size() == 0) {
            return new LinkedHashMap<>(0);
        }
        Map<Long, Collection<Long>> insuranceItemsGroupByTask = new LinkedHashMap<>(insuranceTaskDys.size());
        for (DynamicObject insuranceTaskDy : insuranceTaskDys) {
            Long insurTaskId = insuranceTaskDy.getLong("id");
            // A task object that is empty or lacks the field is still listed with an empty set, so
            // it appears in the result with no items.
            if (HRObjectUtils.isEmpty(insuranceTaskDy) || !insuranceTaskDy.containsProperty("mulinsuranceitem")) {
                insuranceItemsGroupByTask.put(insurTaskId, new LinkedHashSet<>(0));
                continue;
            }
            Set<Long> insuranceItemIds = getMulBaseDataIdsInTask(insuranceTaskDy, "mulinsuranceitem");
            insuranceItemsGroupByTask.put(insurTaskId, insuranceItemIds);
        }
        return getInsuranceItemInfoGroupByTask(insuranceItemsGroupByTask, withCombineItem);
    }
    
    /**
     * 获取社保任务中的参保项目id
     *
     * @param insuranceTaskDy 社保任务实体
     * @param baseDataKey 基础资料属性标识
     * @return 参保项目id列表
     */
    public static Set<Long> getMulBaseDataIdsInTask(DynamicObject insuranceTaskDy, String baseDataKey) {
        // Unlike getStandardVIdsInTask, this first checks that the property exists. The result is
        // a mutable set: the one from Collectors.toSet, or a new LinkedHashSet when the task or
        // field is missing.
        return Optional.ofNullable(insuranceTaskDy)
            .filter(taskDy -> taskDy.containsProperty(baseDataKey))
            .map(taskDy -> taskDy.getDynamicObjectCollection(baseDataKey))
            .map(baseDataDys -> baseDataDys.stream()
                .map(baseDataDy -> baseDataDy.getLong("fbasedataid.id"))
                .collect(Collectors.toSet()))
            .orElseGet(LinkedHashSet::new);
    }
    
    /**
     * 根据社保项目id获取社保项目详情
     *
     * @param taskIdAndRefItemIds key=社保任务id，value=社保项目id集合
     * @param withCombineItem 是否包含社保合计项，true：包含，false：不包含
     * @return key=社保任务id，value=社保项目详情dto集合（按方案明细排序）
     */
    public static Map<Long, List<InsuredStandard>> getInsuranceItemInfoGroupByTask(
            Map<Long, Collection<Long>> taskIdAndRefItemIds, boolean withCombineItem) {
        // A null map yields an empty map. Otherwise items are always resolved with scheme sorting
        // on, and sum items, when requested, are placed in front of each task's items.
        if (taskIdAndRefItemIds == null) {
            return new LinkedHashMap<>(0);
        }
        Map<Long, List<InsuredStandard>> sortedInsuranceItemIdsByTask = getSortedInsuranceItemIdsByTask(taskIdAndRefItemIds, true);
        if (withCombineItem) {
            handleCombineItems(sortedInsuranceItemIdsByTask);
        }
        return sortedInsuranceItemIdsByTask;
    }
    
    /**
     * 根据社保项目id获取社保项目详情
     *
     * @param taskIdAndRefItemIds key=社保任务id，value=社保项目id集合
     * @param needSortedByScheme 是否需要按方案明细排序，true：需要，false：不需要
     * @return key=社保任务id，value=社保项目详情dto集合
     */
    public static Map<Long, List<InsuredStandard>> getSortedInsuranceItemIdsByTask(Map<Long, Collection<Long>> taskIdAndRefItemIds, boolean needSortedByScheme) {
        // The item ids of all tasks are merged, so item details are fetched in a single call. Each
        // task then takes its own subset.
        Set<Long> allItemIds = taskIdAndRefItemIds.values().stream().flatMap(items -> Optional.ofNullable(items).orElseGet(() -> new HashSet<>(0)).stream()).collect(Collectors.toSet());
        Map<Long, InsuredStandard> sortedItemInfo = getItemInfo(allItemIds);
        Map<Long, List<InsuredStandard>> sortedInsuranceItemIdsByTask = new LinkedHashMap<>(taskIdAndRefItemIds.size());
        taskIdAndRefItemIds.forEach((taskId, itemIds) -> {
            if (itemIds == null || itemIds.isEmpty()) {
                sortedInsuranceItemIdsByTask.put(taskId, new ArrayList<>(0));
                return;
            }
            // A Set is used as it is, for fast contains checks. Any other collection is copied
            // into a HashSet, which also drops duplicates.
            Set<Long> tmpItemIds = itemIds instanceof Set ? (Set<Long>)itemIds : new HashSet<>(itemIds);
            Map<Long, InsuredStandard> itemInfo = new LinkedHashMap<>(tmpItemIds.size());
            // Items follow the iteration order of the map from InsuranceItemHelper, not the order
            // of the task's ids. Ids with no details are left out without notice. The same
            // InsuredStandard instance goes to every task that references that item.
            sortedItemInfo.values().stream()
                .filter(insuredStandard -> insuredStandard != null && tmpItemIds.contains(insuredStandard.getInsuredItemId()))
                .forEach(insuredStandard -> {
                    //以社保项目id为key记录项目详情
                    InsuredStandard standard = itemInfo.put(insuredStandard.getInsuredItemId(), insuredStandard);
                });
            //根据方案明细排序
            if (needSortedByScheme) {
                // Reorders itemInfo in place, and may rename entries, before its values are copied
                // into the task's list.
                sortItemByScheme(taskId, itemInfo);
            }
            sortedInsuranceItemIdsByTask.put(taskId, new ArrayList<>(itemInfo.values()));
        });
        return sortedInsuranceItemIdsByTask;
    }
    
    /**
     * 根据社保项目id获取社保项目详情
     *
     * @param insuranceItemIds 社保项目id
     * @return key=社保项目id，value=社保项目详情
     */
    public static Map<Long, InsuredStandard> getItemInfo(Collection<Long> insuranceItemIds){
        // Null input gives an immutable empty map. Otherwise InsuranceItemHelper does the lookup.
        if(insuranceItemIds == null){
            return Collections.emptyMap();
        }
        return InsuranceItemHelper.getInsuranceItemInfo(Optional.of(insuranceItemIds));
    }
    
    /**
     * 根据显示方案排序，方案中有显示名称时替换项目名称
     *
     * @param taskId 任务id
     * @param itemInfo 社保项目详情，key=社保项目id，value=社保项目详情dto
     */
    public static void sortItemByScheme(Long taskId, Map<Long, InsuredStandard> itemInfo) {
        // Without a display scheme for the task, itemInfo is left untouched.
        Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(taskId);
        if (displaySchId != null) {
            //获取方案内的社保项目id
            Map<Long, String> orderedItemIdAndShowNameMap = DisplaySchemeService.getDisplaySchemaInsuranceItemIdAndShowName(displaySchId);
            // Rebuilds the map in scheme order. Scheme items found in itemInfo come first, renamed
            // when the scheme gives a show name. The later putAll adds the rest; keys already
            // present keep their scheme position, so unlisted items follow in their original
            // order. Example: itemInfo {A,B,C} with scheme [C,X,A] gives {C,A,B}, and X is skipped
            // because it has no details.
            Map<Long, InsuredStandard> tmpItemInfo = new LinkedHashMap<>(itemInfo.size());
            for (Map.Entry<Long, String> entry : orderedItemIdAndShowNameMap.entrySet()) {
                InsuredStandard insuredStandard = itemInfo.get(entry.getKey());
                if (insuredStandard != null) {
                    if (entry.getValue() != null) {
                        // Renames the DTO in place, so every holder of this instance sees the show
                        // name, not only this task's map.
                        insuredStandard.setInsuredItemName(entry.getValue());
                    }
                    tmpItemInfo.put(insuredStandard.getInsuredItemId(), insuredStandard);
                }
            }
            tmpItemInfo.putAll(itemInfo);
            // The contents are copied back into the caller's map because callers keep their own
            // reference to it.
            itemInfo.clear();
            itemInfo.putAll(tmpItemInfo);
            tmpItemInfo.clear();
        }
    }
    
    /**
     * 根据社保任务分组处理合计项
     *
     * @param orderedInsuredItemGroupByTask 分组后并排序的社保任务
     */
    private static void handleCombineItems(Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask) {
        if (orderedInsuredItemGroupByTask == null) {
            return;
        }
        //为每个任务设置合计项的完全参考集合
        List<InsuredStandard> sumItemList = SocialInsuranceCalHelper.getInsuredSumItemList();
        for (Map.Entry<Long, List<InsuredStandard>> entry : orderedInsuredItemGroupByTask.entrySet()) {
            List<InsuredStandard> dataList = new ArrayList<>(10);
            //把所有的合计项加入集合中
            dataList.addAll(sumItemList);
            dataList.addAll(entry.getValue());
            entry.setValue(dataList);
        }
    }
    
    /**
     * 获取单任务报告明细数据展示列表
     *
     * @param reportId 报告id
     */
    public static ListShowParameter getSinsurGenDetailForm(Long reportId) {
        // Opens the detail list of one generation report, filtered by its sinsurgenrecord
        // reference. The report id is also passed as a custom parameter.
        ListShowParameter showParameter = new ListShowParameter();
        QFilter qFilter = new QFilter("sinsurgenrecord", "=", reportId);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hcsi_sinsurgendetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("reportId", reportId);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        return showParameter;
    }
    
    /**
     * 获取启动计算表单参数
     *
     * @return 启动计算表单参数
     */
    public static FormShowParameter getLaunchCalForm() {
        // The close callback goes to the task list plugin under LAUNCHCAL_CALLBACK_ID, so that
        // plugin must handle this action id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_launchcalculate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList", LAUNCHCAL_CALLBACK_ID));
        return formShowParameter;
    }
    
    /**
     * 函数作用描述:分批计算进度条
     *
     * @param recordId 报告id
     * @param isLaunchCalculate 是否为启动计算
     */
    public static FormShowParameter getLoadingCalProgressForm(String recordId, boolean isLaunchCalculate) {
        // The record id and the launch flag are passed to the progress form. Closing it calls the
        // task list plugin with CAL_PROGRESS_CALLBACK_ID.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_loadingcalculation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(RECORD_ID, recordId);
        formShowParameter.setCustomParam(IS_LAUNCH_CALCULATE, isLaunchCalculate);
        formShowParameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList", CAL_PROGRESS_CALLBACK_ID));
        return formShowParameter;
    }
    
    /**
     * 社保档案 & 社保任务通用的过滤条件：启用、已审核，且数据状态在有效范围内
     *
     * @param qFilter 过滤条件
     */
    public static void andStatusFilter(QFilter qFilter) {
		// Changes the given filter in place. It ANDs enabled, audited status C, and a data status
		// in VALID_DATA_STATUSES onto whatever the filter already holds.
		qFilter.and("enable", "=", "1");
		qFilter.and("status", "=", "C");
		QFilter dataStatusFilter = new QFilter("datastatus", "in", VALID_DATA_STATUSES);
		qFilter.and(dataStatusFilter);
	}
    
    /**
     * 根据参保标准版本获取联查的预计算除档案外所有的信息
     *
     * @param stdBoIds 标准boIds
     * @param periodEndDate 期间结束日期
     * @return 对象
     */
    public static PreCalCfgDTO getPreCalCfgDTOBy(Collection<Long> stdBoIds, Date periodEndDate) {
		// 查询参保标准版本
    	Map<Long, DynamicObject> stdBoIdMap = SocialInsuranceCalHelper.getStdBoIdAndStdVDyMap(stdBoIds, periodEndDate);
		// The standard and item structure is built first. That step registers an empty config per
		// insurance type, which generateParamCFGDTO then fills from the parameter configurations.
		PreCalCfgDTO preCalCfgDTO = SocialInsuranceCalHelper.generateStandardDTO(stdBoIdMap.values());
		// 查询参数配置
		generateParamCFGDTO(preCalCfgDTO);
		return preCalCfgDTO;
	}
    
    /**
     * 根据社保标准标识 & 期间结束日期获取按boid区分的参保标准版本
     *
     * @param stdBoIds 标准boIds
     * @param periodEndDate 期间结束日期
     * @return key=参保标准标识，value=参保标准版本实体
     */
	public static Map<Long, DynamicObject> getStdBoIdAndStdVDyMap(Collection<Long> stdBoIds, Date periodEndDate) {
		// When several versions share a boid, the first one returned is kept. An empty result
		// gives an immutable empty map.
		DynamicObject[] stdVDys = getStdVDys(stdBoIds, periodEndDate);
		if (HRArrayUtils.isEmpty(stdVDys)) {
			return Collections.emptyMap();
		}
		return Arrays.stream(stdVDys)
				.collect(Collectors.toMap(stdVDy -> stdVDy.getLong("boid"), stdVDy -> stdVDy, (oldVal, newVal) -> oldVal));
	}
	
	/**
	 * 根据参保标准id 查询参保标准版本 相关字段
	 *
	 * @param stdBoIds 标准boIds
	 * @param periodEndDate 期间结束日期
	 * @return 参保标准实体集合
	 */
	public static DynamicObject[] getStdVDys(Collection<Long> stdBoIds, Date periodEndDate) {
		// Selects versions whose effective range covers the period end date, with iscurrentversion
		// false, audited status C and a valid data status.
		QFilter stdFilter = new QFilter("boid", "in", stdBoIds);
		getDateFilter(stdFilter, periodEndDate);
		stdFilter.and("iscurrentversion", "=", Boolean.FALSE);
		stdFilter.and("status", "=", "C");
		stdFilter.and("datastatus", "in", VALID_DATA_STATUSES);
		return STANDARD_HELPER.loadDynamicObjectArray(stdFilter.toArray());
	}
	
	/**
	 * 构建时间内过滤条件
	 *
	 * @param filter 当前过滤条件
	 * @param endDate 期间结束日期
	 */
	private static void getDateFilter(QFilter filter, Date endDate) {
		// Both bounds are inclusive, so a version whose range ends exactly on endDate still
		// matches. The filter passed in is changed in place.
		filter.and("bsed", "<=", endDate);
		filter.and("bsled", ">=", endDate);
	}

	/**
	 * 获取日期（去除时分秒）
	 *
	 * @param date 日期
	 * @return 仅保留年月日的日期
	 */
	public static Date getDayDate(Date date) {
		// Uses the default time zone of Calendar.getInstance, so the midnight it returns depends
		// on the server's zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
    
    /**
     * 根据参保标准版本集合构建参保标准相关dto数据
     *
     * @param sInsurStdvDys 参保标准实体集合
     * @return 参保标准相关dto数据
     */
    private static PreCalCfgDTO generateStandardDTO(Collection<DynamicObject> sInsurStdvDys){
        // Each standard version becomes one InsuredStandardDTO keyed by its boid. Each row of its
        // stdentryentity becomes a table DTO keyed by insurance type id. Dimension result data for
        // all versions is fetched once, up front.
        PreCalCfgDTO preCalCfgDTO = new PreCalCfgDTO();
        // 查询参保标准维度结果
        Map<Long, DynamicObject> stdDimRsInfo = SInsurFileStdHelper.getStdDimRsInfoFrom(sInsurStdvDys);
    	for( DynamicObject sinsurStdvDy : sInsurStdvDys){
            InsuredStandardDTO insuredStandardDTO = new InsuredStandardDTO();
            Long stdvId = sinsurStdvDy.getLong("id");
            Long stdId = sinsurStdvDy.getLong("boid");
            Map<Long,InsuredStandardTableDTO> insuredStandardTableMap = Maps.newHashMapWithExpectedSize(16);
            //获取标准分录
            DynamicObjectCollection stdEntryEntity = sinsurStdvDy.getDynamicObjectCollection("stdentryentity");
            //按顺序处理，直接通过保障险种赋值
            for(DynamicObject typeDy: stdEntryEntity){
                InsuredStandardTableDTO insuredStandardTableDTO = new InsuredStandardTableDTO();
                Long insurTypeId = typeDy.getLong("insurtype.id");
                String insurTypeName = typeDy.getString("insurtype.name");
                Boolean isstddim = typeDy.getBoolean("isstddim");
                // 当前标准当前保障险种下，对应的参保项目标识集合。不考虑是否按标准维度区分
                Set<Long> insuredItemIdSet = getInsuanceItemIdsForOneStdAndOneInsurType(stdDimRsInfo, typeDy);
                insuredStandardTableDTO.setInsuredTypeId(insurTypeId);
                insuredStandardTableDTO.setInsuredTypeName(insurTypeName);
                insuredStandardTableDTO.setStandardDimension(isstddim);
                insuredStandardTableMap.put(insurTypeId,insuredStandardTableDTO);
                insuredStandardTableDTO.setInsuredItemIdSet(insuredItemIdSet);
                // Registers an empty config for every insurance type seen. generateParamCFGDTO
                // uses these keys as its query filter, so a type not registered here gets no
                // config. A type shared by two standards is simply registered again.
                preCalCfgDTO.getInsuredParamConfigMap().put(insurTypeId,new InsuredParamConfigDTO());
            }
            insuredStandardDTO.setVid(stdvId);
            insuredStandardDTO.setId(stdId);
            insuredStandardDTO.setName(sinsurStdvDy.getString("name"));
            insuredStandardDTO.setInsuredStandardTableMap(insuredStandardTableMap);
            preCalCfgDTO.getInsuredStandardMap().put(stdId,insuredStandardDTO);
        }
        return preCalCfgDTO;
    }
    
    /**
     * 获取当前标准&保障险种对应的参保项目id集合
     *
     * @param stdDimRsInfo 标准维度结果信息
     * @param typeDy 险种信息
     * @return 参保项目id
     */
    private static Set<Long> getInsuanceItemIdsForOneStdAndOneInsurType(Map<Long, DynamicObject> stdDimRsInfo, DynamicObject typeDy) {
    	// Follows the row's mulstddimrs references into stdDimRsInfo and skips references with no
    	// loaded result. Returns the union of the insuritem ids of all their item entries.
    	return typeDy.getDynamicObjectCollection("mulstddimrs").stream()
				.map(mulStdDimRsDy -> stdDimRsInfo.get(mulStdDimRsDy.getLong("fbasedataid_id")))
				.filter(Objects::nonNull)
				.flatMap(stdDimRsDy -> stdDimRsDy.getDynamicObjectCollection("itementryentity").stream())
				.map(itemEntity -> itemEntity.getLong("insuritem.id"))
				.collect(Collectors.toSet());
	}

    /**
     * Fills the InsuredParamConfigDTO of each registered insurance type from that type's current,
     * enabled, audited parameter configuration. Rows are reordered: pay-base rows first, then
     * fetched rows, then calculated rows. This order lets each calculated row's rule refer to
     * items recorded by earlier fetched rows. A row that is not pay-base and whose source is
     * neither fetched nor calculated is dropped.
     */
    public static void generateParamCFGDTO(PreCalCfgDTO preCalCfgDTO) {
        //获取所有启用可用最新版本算薪参数信息,获取保障险种在算薪参数中的信息
        Set<Long> typeIds = preCalCfgDTO.getInsuredParamConfigMap().keySet();
        HRBaseServiceHelper cfgHelper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");
    	QFilter cfgFilters = new QFilter("insurtype.id","in",typeIds);
    	cfgFilters.and("status","=","C");
    	cfgFilters.and("enable","=","1");
    	cfgFilters.and("iscurrentversion","=","1");
        DynamicObject[] cfgDys = cfgHelper.loadDynamicObjectArray(cfgFilters.toArray());
        // A null array ends the method and leaves the registered configs empty. An empty array has
        // the same effect through the loop.
        if(cfgDys==null){
            return;
        }

        for(DynamicObject cfgDy : cfgDys){
            LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap = Maps.newLinkedHashMapWithExpectedSize(16);
            Long insureTypeId = cfgDy.getLong("insurtype.id");
            // computeIfAbsent covers a config row whose type was not registered, although the
            // query already limits rows to registered types.
            InsuredParamConfigDTO insuredParamConfigDTO = preCalCfgDTO.getInsuredParamConfigMap().computeIfAbsent(insureTypeId, key->new InsuredParamConfigDTO());

            Long insureCurrencyId = cfgDy.getLong("insurtype.currency.id");
            DynamicObjectCollection rentryentity = cfgDy.getDynamicObjectCollection("rentryentity");
            LinkedList<DynamicObject> resultDys = Lists.newLinkedList();
            //存放险种属性id与社保项目id的对应关系
            Map<Long,Long> propIdItemIdMap = Maps.newHashMapWithExpectedSize(16);

            //先拷贝缴费基数
            for(DynamicObject resultDy : rentryentity){
            	if(PAY_BASE_ITEM_PROP_ID_SET.contains(resultDy.getLong("insuritem.insurancetypeattr.id"))){
                    resultDys.add(resultDy);
                }
            }
            // 再获取 取数 情况
            for (DynamicObject resultDy : rentryentity){
            	String dataSource = resultDy.getString("datasrc");
            	// 缴费基数项目处理过
                if (!PAY_BASE_ITEM_PROP_ID_SET.contains(resultDy.getLong("insuritem.insurancetypeattr.id")) && DATA_SOURCE_FETCH_SET.contains(dataSource)) {
                    resultDys.add(resultDy);
                }
            }
            // 再拷贝计算项
            for (DynamicObject resultDy : rentryentity) {
            	String dataSource = resultDy.getString("datasrc");
                // Calculated rows are taken whatever their attribute, so a pay-base row with a
                // calculated source is added twice. The later put in the result map replaces its
                // DTO, while the LinkedHashMap keeps its first position.
                if (DATA_SOURCE_CAL_SET.contains(dataSource)) {
                    resultDys.add(resultDy);
                }
            }
            //有序处理
            for( DynamicObject resultDy : resultDys){
                InsuredParamConfigResultDTO insuredParamConfigResultDTO = new InsuredParamConfigResultDTO();
                Long insureItemId = resultDy.getLong("insuritem.id");
                Long insurancePropId = resultDy.getLong("insuritem.insurancetypeattr.id");
                Long dataTypeId = resultDy.getLong("insuritem.datatype.id");
                String dataSource = resultDy.getString("datasrc");
                String calRule = resultDy.getString("calrule");

                String calRuleStr = "";
                // A fetched row maps its attribute id to its item id and gets rule "0". A later
                // fetched row with the same attribute replaces the earlier mapping.
                if(DATA_SOURCE_FETCH_SET.contains(dataSource)){
                    propIdItemIdMap.put(insurancePropId,insureItemId);
                    calRuleStr = "0";
                } else {
                    // The rule string can use only the mappings from fetched rows already
                    // processed in this config.
                    calRuleStr = getCalRuleStr(calRule,propIdItemIdMap);
                }
                insuredParamConfigResultDTO.setName(resultDy.getString("insuritem.name"));
                insuredParamConfigResultDTO.setInsuredItemId(insureItemId);
                insuredParamConfigResultDTO.setInsuranceProId(insurancePropId);
                insuredParamConfigResultDTO.setDataTypeId(dataTypeId);
                insuredParamConfigResultDTO.setDataSource(dataSource);
                insuredParamConfigResultDTO.setCalRule(calRuleStr);
                // 单独增加读取取整规则的内容
                insuredParamConfigResultDTO.setUseRoundType("1".equals(resultDy.getString("isuseroundtype")));

                paramConfigResultMap.put(insureItemId,insuredParamConfigResultDTO);
            }
            insuredParamConfigDTO.setName(cfgDy.getString("name"));
            insuredParamConfigDTO.setInsuredTypeId(insureTypeId);
            insuredParamConfigDTO.setCurrencyId(insureCurrencyId);
            insuredParamConfigDTO.setParamConfigResultMap(paramConfigResultMap);
            // The config id is the configuration's sourcevid, not the id of the loaded version.
            // Rounding is switched on only when isuseroundtype is exactly "1".
            insuredParamConfigDTO.setId(cfgDy.getLong("sourcevid"));
        }
    }
    
    /**
     * 获取规则运算字符串
     *
     * @param calRule 计算规则
     * @param seqItemIdMap 序列id map
     * @return 规则运算字符串
     */
    public static String getCalRuleStr(String calRule, Map<Long,Long> seqItemIdMap) {
        StringBuilder strB = new StringBuilder();
        // Rules are built from item ids, not values. An operand whose attribute had no fetched
        // item becomes 0. Example: with personal base item 11, rate item 12 and fixed item 13,
        // rule PBASE_PRATE_PFIXED gives "11*12+13"; without a fixed item it gives "11*12+0".
        Long personBase = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(),0L);
        Long companyBase = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId(),0L);
        Long personRate = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId(),0L);
        Long companyRate = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId(),0L);
        Long personFixed = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_FIXED_OF_EMPLOYEE.getId(),0L);
        Long companyFixed = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_FIXED_OF_COMPANY.getId(),0L);
        CalRuleEnum calRuleEnum =CalRuleEnum.getEnumBySeq(calRule);
        switch ( calRuleEnum ){
            case PBASE_PRATE_PFIXED:
                strB.append(personBase).append('*').append(personRate).append('+').append(personFixed);
                break;
            case CBASE_CRATE_CFIXED:
                strB.append(companyBase).append('*').append(companyRate).append('+').append(companyFixed);
                break;
            case PBASE_PRATE:
                strB.append(personBase).append('*').append(personRate);
                break;
            case CBASE_CRATE:
                strB.append(companyBase).append('*').append(companyRate);
                break;
            case PFIXED:
                strB.append(personFixed);
                break;
            case CFIXED:
                strB.append(companyFixed);
                break;
            // Any other rule constant yields a single space, not an empty string.
            default:
                strB.append(' ');
        }
        return strB.toString();
    }
    
    /**
     * 将批次数据和社保标准放入缓存
     * key=参保任务id，value=预计算配置dto
     * key=批次id，value=批次dto
     *
     * @param isitAppCache 应用缓存服务
     * @param batchIdBatchDTOMap key=批次id，value=预处理批次dto map
     * @param taskId 查询方案的任务id
     * @param preCalCfgDTO 参保标准dto
     */
    public static void writeBatchFileAndStdOnCache(ISITAppCache isitAppCache,
        Map<String, CalTaskBatchDTO> batchIdBatchDTOMap, Long taskId, PreCalCfgDTO preCalCfgDTO) {
        // Both kinds of entry go into the same cache as Base64-serialized objects: the config
        // under the task id and each batch under its UUID, so the two key forms cannot collide.
        // Readers must deserialize each entry with the matching DTO type.
        isitAppCache.put(String.valueOf(taskId), SerializationUtils.serializeToBase64(preCalCfgDTO));
        for (Map.Entry<String, CalTaskBatchDTO> batchIdBatchDTOEntry : batchIdBatchDTOMap.entrySet()) {
            isitAppCache.put(batchIdBatchDTOEntry.getKey(), SerializationUtils.serializeToBase64(batchIdBatchDTOEntry.getValue()));
        }
    }
    
    /**
     * 将进度信息放入缓存，开启进度条
     *
     * @param pageId 页面id
     * @param recordId 报告id
     * @param fileTotalAdd 新增档案总数
     * @param opKey 操作编码
     * @param taskNums 任务数
     */
    public static void cacheProgressInfoAndOpenFloatingBall(String pageId, String recordId, int fileTotalAdd, String opKey, int taskNums) {
        // The cache is scoped by record id, and opKey, floatingTaskId and the progress object all
        // live in it. The progress key repeats the record id and is formatted with Locale.ROOT, so
        // the key text does not vary.
        ISITAppCache isitAppCache = SITAppCache.get(recordId);
        //记录计算进度
        CalTaskProgressInfoDTO progressInfo = new CalTaskProgressInfoDTO();
        progressInfo.setTaskNum(taskNums);
        progressInfo.setTotal(fileTotalAdd);
        // Progress starts in status 1, with total set to the number of new files. floatingTaskId
        // is written only when a floating ball was created.
        progressInfo.setStatus(1);
        progressInfo.setStartTime(new Date());
        //记录操作编码
        isitAppCache.put("opKey", opKey);
        String floatingTaskId = openFloatingBall(pageId, fileTotalAdd, recordId);
        if (floatingTaskId != null) {
            isitAppCache.put("floatingTaskId", floatingTaskId);
        }
        isitAppCache.put(String.format(Locale.ROOT, "CalTaskProgress_%s", recordId), progressInfo);
    }
    
    /**
     * 将专项附加档案信息存入ExtendParams
     * 
     * @param taskSpecialFilesMap key=任务id，value=该任务下专项附加档案boIdList
     * @return 封装后的扩展参数 {"taskParamsMap": {任务id: {"sinsurfileidlist": [fileboId1, fileboId2...]}}}
     */
    public static Map<String, Object> buildExtendParamsWithSpecialFiles(Map<Long, Collection<Long>> taskSpecialFilesMap) {
        // Always returns a mutable map. Null or empty input gives an empty map with no
        // taskParamsMap key. Each task's id collection is stored by reference, not copied.
        Map<String, Object> extendParams = new HashMap<>(2);
        if (taskSpecialFilesMap == null || taskSpecialFilesMap.isEmpty()) {
            return extendParams;
        }
        Map<Long, Object> taskParamsMap = new HashMap<>(taskSpecialFilesMap.size());
        for (Map.Entry<Long, Collection<Long>> entry : taskSpecialFilesMap.entrySet()) {
            Map<String, Object> taskParam = new HashMap<>(2);
            //每个任务各放一份自身的专项附加档案boIdList
            taskParam.put("sinsurfileidlist", entry.getValue());
            taskParamsMap.put(entry.getKey(), taskParam);
        }
        extendParams.put("taskParamsMap", taskParamsMap);
        return extendParams;
    }
    
    /**
     * 开启浮动框
     *
     * @param pageId 页面id
     * @param fileTotalAdd 新增档案总数
     * @param recordId 报告id
     * @return 浮动框任务id
     */
    private static String openFloatingBall(String pageId, int fileTotalAdd, String recordId) {
        String floatingTaskId = null;
        // No floating ball is created without a page to attach it to, or when there are no new
        // files. Null is then returned and the caller skips caching the id.
        if (pageId != null && fileTotalAdd > 0) {
            Map<String, Object> params = new HashMap<>(2);
            params.put(RECORD_ID, recordId);
            //生成浮动框
            floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
                "sit_hcsi_calsocialdetail", HCSIErrInfoEnum.CAL_PERSON_FLOATING_BALL_NAME.getErrInfo(), true, pageId,
                params);
        }
        return floatingTaskId;
    }
    
    /**
     * 发布计算消息
     *
     * @param recordId 报告id
     * @param batchStrIds 批次id
     */
    public static void publishMsgByPublisher(String recordId, List<String> batchStrIds) {
        try {
            // Publishes one message per batch id, each carrying the record id and the batch id.
            // The first failure is logged and rethrown, so later batches are not published, while
            // earlier ones already are.
            for (String batchStrId : batchStrIds) {
                Map<String, Object> param = new HashMap<>(3);
                param.put(SocialInsuranceCalHelper.RECORD_ID, recordId);
                param.put(SocialInsuranceCalHelper.BATCH_ID, batchStrId);
                BatchSocialCalPublisher.publishBatchCalMsg(param);
            }
        } catch (Exception e) {
            log.error(MessageFormat.format("SIT_HCSI_SINSURTASK 档案操作编号即recordId为{0}的批次出现异常", recordId), e);
            throw e;
        }
    }
    
    /**
     * 获取选中列表的id集
     *
     * @param selectedRows 列表选中
     * @return id集
     */
    public static List<Long> getIdsBySelectedRows(ListSelectedRowCollection selectedRows) {
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Each primary key is parsed through toString, so a non-numeric key throws
        // NumberFormatException. The order follows the selection.
        return Arrays.stream(primaryKeyValues).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
    }
    
    /**
     * 根据任务id 生成报告id，key=任务id，value=报告id
     *
     * @param taskDys 任务
     * @return map
     */
    public static Map<Long, Long> genTaskIdReportIdMap(Collection<DynamicObject> taskDys) {
        Map<Long, Long> taskIdReportIdMap = Maps.newHashMapWithExpectedSize((taskDys.size()));
        // Report ids are generated in one call and assigned in the collection's iteration order.
        // If a task id repeats, its later id wins and the earlier one stays unused.
        long[] reportIds = DB.genLongIds("hcsi_sinsurgenrecord", taskDys.size());
        int index = 0;
        for (DynamicObject taskDy : taskDys) {
            long taskId = taskDy.getLong("id");
            long reportId = reportIds[index];
            taskIdReportIdMap.put(taskId, reportId);
            index++;
        }
        return taskIdReportIdMap;
    }
    
    /**
     * 构建报告实体数据
     *
     * @param reportId 报告id
     * @param calTaskDy 任务实体
     * @param totalNum 总数
     * @return 报告实体
     */
    public static DynamicObject createReportByOneTask(Long reportId, DynamicObject calTaskDy, Integer totalNum) {
        DynamicObjectType genRecordType = EntityMetadataCache.getDataEntityType("hcsi_sinsurgenrecord");
        // Builds a report that is not saved yet. Its number is the current millisecond timestamp,
        // genstatus starts at "0", and filecount is the number of files queued for calculation.
        // Callers save it, as the update methods do inside their transaction.
        DynamicObject calReportDy = (DynamicObject) genRecordType.createInstance();
        calReportDy.set("id", reportId);
        String reportNumber = String.valueOf(System.currentTimeMillis());
        calReportDy.set("number", reportNumber);
        calReportDy.set("sinsurtask", calTaskDy);
        calReportDy.set("genstatus", "0");
        calReportDy.set("sinsurperiod", calTaskDy.getLong("sinsurperiod.id"));
        calReportDy.set("welfarepayer", calTaskDy.getLong("welfarepayer.id"));
        Date currDate = new Date();
        calReportDy.set("starttime", currDate);//生成报告
        calReportDy.set("createtime", currDate);
        calReportDy.set("creator", RequestContext.get().getCurrUserId());
        calReportDy.set("filecount", totalNum);
        return calReportDy;
    }
    
    /**
     * 结果提示展示形式
     *
     * @param view baseView
     * @param errorList 错误信息集
     * @param totalNum 总数
     * @param operateName 标题开始处拼接词
     * @param title 标题
     * @return 操作是否成功
     */
    public static boolean errorShowStyle(IFormView view, List<String> errorList, int totalNum, String operateName,
        String title, String color, Boolean showOpLog) {
        // Treats errorList as one message per failed item out of totalNum. One item with one error
        // shows a notification: an error for "red", a tip for any other colour. Several items with
        // at least one error open the result form. Returns true unless every item failed. Example:
        // totalNum 3 with 1 error shows the form and returns true; totalNum 1 with 1 error returns
        // false; totalNum 0 with no errors returns false.
        if (totalNum == 1 && errorList.size() == 1) {
            if ("red".equals(color)) {
                view.showErrorNotification(errorList.get(0));
            } else {
                view.showTipNotification(errorList.get(0));
            }
        } else if (totalNum > 1 && errorList.size() >= 1) {
            Map<String, Object> params = new HashMap<>(8);
            params.put("operateName", operateName);
            params.put("title", title);
            params.put("failList", errorList);
            params.put("showOpLog", showOpLog);
            FormShowParameter parameters = SITShowFormServiceHelper.getOperationResultParameter(params);
            view.showForm(parameters);
        }
        return errorList.size() != totalNum;
    }
    
    /**
     * 构建计算批次维度的参保标准文件dto
     *
     * @param fileBoIdAndDetailDtoMap 档案boId-DetailDTO map
     * @param taskDy 社保任务
     * @param reportId 报告id
     * @param batchStrIds 批次id list
     * @return 批次id-CalTaskBatchDTO Map
     */
    public static Map<String, CalTaskBatchDTO> getBatchIdBatchDTOMap(Map<Long, CalSocialDetailDTO> fileBoIdAndDetailDtoMap,
        DynamicObject taskDy, Long reportId, List<String> batchStrIds) {
        // Splits the files into batches of TOTAL_BATCH_SIZE in map iteration order. A new batch
        // map starts when count is a multiple of 2000, and a batch closes on its 2000th entry or
        // on the last entry. Example: 4500 files close batches at counts 1999, 3999 and 4499,
        // giving batches of 2000, 2000 and 500. An empty map yields no batch. Each batch id is
        // also appended to batchStrIds in creation order.
        long periodId = taskDy.getLong("sinsurperiod.id");
        long taskId = taskDy.getLong("id");
        //计算批次-档案dto数据
        Map<String, CalTaskBatchDTO> batchIdBatchDTOForOneTaskMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, CalSocialDetailDTO> fileDTOBatchMap = Maps.newHashMapWithExpectedSize(16);
        int count = 0;
        for (Map.Entry<Long, CalSocialDetailDTO> fileBoIdDetailDTOEntry : fileBoIdAndDetailDtoMap.entrySet()) {
            boolean beforeNewBatch = count % TOTAL_BATCH_SIZE == TOTAL_BATCH_SIZE - 1; //触发新批次的前一个
            boolean onNewBatch = count % TOTAL_BATCH_SIZE == 0; //正好是新批次第一个
            int bound = fileBoIdAndDetailDtoMap.size() - 1;
            boolean onBound = count == bound; //最后一个
            if (onNewBatch) {
                fileDTOBatchMap = Maps.newHashMapWithExpectedSize(16);
            }
            fileDTOBatchMap.put(fileBoIdDetailDTOEntry.getKey(), fileBoIdDetailDTOEntry.getValue());
            if (onBound || beforeNewBatch) {
                // Each batch gets a random UUID as its id, which is also its cache key in
                // writeBatchFileAndStdOnCache.
                String batchId = UUID.randomUUID().toString();
                CalTaskBatchDTO calTaskBatchDTO = new CalTaskBatchDTO();
                calTaskBatchDTO.setBatchId(batchId);
                calTaskBatchDTO.setInsuredPeriodId(periodId);
                calTaskBatchDTO.setInsuredFileBoIdDetailMap(fileDTOBatchMap);
                calTaskBatchDTO.setSocialTaskId(taskId);
                calTaskBatchDTO.setReportId(reportId);
                calTaskBatchDTO.setCalType("1");
                batchIdBatchDTOForOneTaskMap.put(batchId, calTaskBatchDTO);
                batchStrIds.add(batchId);
            }
            count++;
        }
        return batchIdBatchDTOForOneTaskMap;
    }
    
    /**
     * 查看当前计算报告
     */
    public static void viewCalReport(IFormView view) {
        // Requires a Long taskId custom parameter on the current form. The report list is filtered
        // to that task and shown as a drawer page through CalStepHelper.
        Long taskId = (Long)view.getFormShowParameter().getCustomParam("taskId");
        ListShowParameter reportShowParameter = new ListShowParameter();
        QFilter reportFilter = new QFilter("sinsurtask.id", "in", taskId);
        reportShowParameter.setFormId("bos_list");
        reportShowParameter.setBillFormId("hcsi_sinsurgenrecord");
        reportShowParameter.getListFilterParameter().getQFilters().add(reportFilter);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CalStepHelper.setPageDrawer(view, reportShowParameter);
        view.showForm(reportShowParameter);
    }
    
    /**
     * 查看所有计算报告
     */
    public static void viewAllCalReport(IFormView view) {
        // The same report list with no task filter.
        ListShowParameter reportShowParameter = new ListShowParameter();
        reportShowParameter.setBillFormId("hcsi_sinsurgenrecord");
        reportShowParameter.setFormId("bos_list");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CalStepHelper.setPageDrawer(view, reportShowParameter);
        view.showForm(reportShowParameter);
    }
    
    /**
     * 获取单个福利发薪方的当前档案
     *
     * @return 当前档案集
     */
    public static DynamicObject[] getCurrentFileBoIdByOneWelfarePayer(Set<Long> fileIds) {
        // The given values are matched against the file id, and only versions passing
        // andStatusFilter are returned. Up to 50000 ids go in one query; above that they are split
        // into queries of 5000. Null input behaves like an empty set.
        List<Long> srcFileIds = fileIds == null ? new ArrayList<>(0) : new ArrayList<>(fileIds);
        List<DynamicObject> currentFileList = new ArrayList<>(srcFileIds.size());
        // 数量超过五万条时，按5000个一批分批查询
        List<List<Long>> partition = srcFileIds.size() > 50000
                ? Lists.partition(srcFileIds, 5000)
                : Collections.singletonList(srcFileIds);
         for (List<Long> subFileIds : partition) {
             QFilter sinsurFileFilter = new QFilter("id", "in", subFileIds);
             andStatusFilter(sinsurFileFilter);
             String selectPor = "boid,employee.globalperson.id,employee.empnumber,employee.name,boid,sinsurstatus,welfarepayer.id,welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name";
             DynamicObject[] subCurrentFileArray = SINSUR_FILE_HELPER.query(selectPor, sinsurFileFilter.toArray());
             if (subCurrentFileArray != null) {
                currentFileList.addAll(Arrays.asList(subCurrentFileArray));
             }
         }
        return currentFileList.toArray(new DynamicObject[0]);
    }
    
    /**
     * 查询单个期间，单个福利发薪方的历史档案
     *
     * @param sinSurFileIds 社保档案的boid集合，可以为 null
     * @param periodEndDate 期间结束日
     * @param welfarePayerIdSet 福利发薪方id集合
     * @param authorizedDataRuleQFilter 授权的数据规则 Qfilter
     * @return 历史档案
     */
    public static DynamicObject[] queryHisFileByOnePeriodAndOneWelfarePayer(Collection<Long> sinSurFileIds,
        Date periodEndDate, Set<Long> welfarePayerIdSet, QFilter authorizedDataRuleQFilter) {
        // More than 5000 boids are split into queries of 5000 and the results joined. Null, empty
        // or smaller collections go to a single query, where null or empty means no boid
        // restriction at all.
        List<DynamicObject> results = new ArrayList<>(10);
        // 社保档案boId分批进行查询，超过5000需要分批
        if (sinSurFileIds != null && sinSurFileIds.size() > 0 && sinSurFileIds.size() > 5000) {
            List<List<Long>> partition = Lists.partition(new ArrayList<>(sinSurFileIds), 5000);
            for (List<Long> list : partition) {
                DynamicObject[] query = queryHisFileByOnePeriodAndOneWelfarePayer(periodEndDate, welfarePayerIdSet, authorizedDataRuleQFilter, list);
                results.addAll(Arrays.asList(query));
            }
            return results.toArray(new DynamicObject[0]);
        } else {
            return queryHisFileByOnePeriodAndOneWelfarePayer(periodEndDate, welfarePayerIdSet, authorizedDataRuleQFilter, sinSurFileIds);
        }
    }
    
    /**
     * Builds the history-version filter. The payer field depends on the remote theory-payer
     * setting, which is read on every call. Then it adds non-current versions in normal insurance
     * status, the optional boid restriction, the authorization rule, the period date range and the
     * common status filter.
     */
    private static DynamicObject[] queryHisFileByOnePeriodAndOneWelfarePayer(Date periodEndDate, Set<Long> welfarePayerIdSet, QFilter authorizedDataRuleQFilter,
            Collection<Long> sinSurFileIds) {
        QFilter filter;
        // 如果福利发薪方由理论福利发薪方决定，则使用理论福利发薪方字段作为过滤条件，反之亦然
        if (isDependonOnTheoryPayer()) {
            filter = new QFilter("welfarepayertheory", "in", welfarePayerIdSet);
        } else {
            filter = new QFilter("welfarepayer", "in", welfarePayerIdSet);
        }
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("sinsurstatus", "=",  "normal");
        if (sinSurFileIds != null && sinSurFileIds.size() > 0) {
            filter.and("boid", "in", sinSurFileIds);
        }
        filter.and(authorizedDataRuleQFilter);
        // 获取当前时间段内的历史档案版本
        getDateFilter(filter, periodEndDate);
        andStatusFilter(filter);
        return SINSUR_FILE_HELPER.query("id,boid,welfarepayer.id,welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name,sinsurstd.id", filter.toArray());
    }
    
    /**
     * 更新任务、报告、创建计算批次并将其放入缓存
     *
     * @param taskDy 任务实体
     * @param reportId 新进度条更新时生成的报告id
     * @param siPreCalFileVos 档案vo（未审核的）
     * @param dependonOnTheoryPayer 是否按照理论福利发薪方划分
     * @return 档案boid-DetailDTO Map 待计算明细DTO（用于生成批次）
     */
    public static Map<Long, CalSocialDetailDTO> updateTaskReportAndCalPerson(DynamicObject taskDy, Long reportId,
        List<SiPreCalFileVo> siPreCalFileVos, boolean dependonOnTheoryPayer) {
        // Same as the five-argument overload, with no extra filter on the details to replace.
        return SocialInsuranceCalHelper.updateTaskReportAndCalPerson(taskDy, reportId, siPreCalFileVos, null, dependonOnTheoryPayer);
    }
    /**
     * 更新任务、报告、创建计算批次并将其放入缓存
     *
     * @param taskDy 任务实体
     * @param reportId 新进度条更新时生成的报告id
     * @param siPreCalFileVos 档案vo（未审核的）
     * @param extQFilter 额外的要处理的数据范围
     * @param dependonOnTheoryPayer 是否按照理论福利发薪方划分
     * @return 档案boid-DetailDTO Map 待计算明细DTO（用于生成批次）
     */
    public static Map<Long, CalSocialDetailDTO> updateTaskReportAndCalPerson(DynamicObject taskDy, Long reportId,
        List<SiPreCalFileVo> siPreCalFileVos, QFilter extQFilter, boolean dependonOnTheoryPayer) {
        // Reconciles the task's existing details with the proposed files and returns the files to
        // calculate, keyed by boid. The proposal map keeps the first vo for each boid, in input
        // order.
        if (siPreCalFileVos == null) {
            siPreCalFileVos = Collections.emptyList();
        }
        //按档案boId整理待计算的档案
        Map<Long, SiPreCalFileVo> unauditedFileBoIdMap = siPreCalFileVos.stream()
            .collect(Collectors.toMap(SiPreCalFileVo::getSiFileBoId, siPreCalFileVo -> siPreCalFileVo, (oldVal, newVal) -> oldVal,
                LinkedHashMap::new));
        //查询未审核的明细
        Long taskId = taskDy.getLong("id");
        // totalNum counts every detail of the task before the extra and authorization filters are
        // added, so it is the task's full person count.
        QFilter detailFilter = new QFilter("sinsurtask.id", "=", taskId);
        int totalNum = CAL_PERSON_HELPER.count("hcsi_calperson", detailFilter.toArray());
        detailFilter.and(extQFilter);
        //获取权限过滤
        QFilter authorizedDataRuleQFilter = getCalPersonAuthorizedDataRuleQFilter("donothing_calpersonrecal");
        detailFilter.and(authorizedDataRuleQFilter);
        // Replaceable details are those inside the extra filter and the user's data rule, with
        // calstatus "0" or "1". They are loaded in full because they are deleted later through an
        // operation.
        detailFilter.and("calstatus", "in", new String[] {"0", "1"});
        DynamicObject[] deleteDetails = CAL_PERSON_HELPER.load(BaseDataHisHelper.getSelectProperties("hcsi_calperson"), detailFilter.toArray());
        //删除前提取可能需要删除的档案boId
        Map<Long, Long> calPersonIdAndFileBoIdMap = Arrays.stream(deleteDetails).collect(Collectors.toMap(
                deleteDetail -> deleteDetail.getLong("id"),
                deleteDetail -> deleteDetail.getLong("sinsurfilev.boid"),
                (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // Boids of replaceable details. A boid in this set that is not among the files to
        // calculate only loses its details and adjustment data.
        Set<Long> canDeleteFileBoIds = new HashSet<>(calPersonIdAndFileBoIdMap.values());
        int deleteNum = deleteDetails.length;
        //查询任务下所有明细
        DynamicObject[] allCalPersonDyObjs = CAL_PERSON_HELPER.load("sinsurfilev.boid,pushstatus,calstatus",
            new QFilter("sinsurtask.id", "=", taskId).toArray());
        if (allCalPersonDyObjs == null) {
            allCalPersonDyObjs = new DynamicObject[0];
        }
        // A proposed file stays only if it has no detail yet or its detail is replaceable. An
        // audited detail ("2"), an unaudited detail outside the replaceable set, or a detail with
        // any other status removes it. The push and audit counts cover all details, including
        // those about to be deleted.
        int pushedCalPersonCount = 0;
        int auditedCalPersonCount = 0; //已审核的明细数
        //遍历任务下所有明细
        for (DynamicObject personDy : allCalPersonDyObjs) {
            String calStatus = personDy.getString("calstatus");
            long fileBoId = personDy.getLong("sinsurfilev.boid");
            String pushStatus = personDy.getString("pushstatus");
            //记录已推送数
            if (!"notpush".equals(pushStatus)) {
                pushedCalPersonCount++;
            }
            if ("2".equals(calStatus)) { //审核的数据不进行替换
                auditedCalPersonCount++;
                unauditedFileBoIdMap.remove(fileBoId);
            } else if ("0".equals(calStatus) || "1".equals(calStatus)) {
                //未审核但不在本次可删除范围内的明细，不进行计算
                if (!canDeleteFileBoIds.contains(fileBoId)) {
                    unauditedFileBoIdMap.remove(fileBoId);
                }
            } else {
                //其他状态的明细不进行计算
                unauditedFileBoIdMap.remove(fileBoId);
            }
        }
        // Adds the payers of the remaining files to the task's payer collection. The returned boid
        // set is not needed here.
        updateCompanyOfTaskAndGetNewFileBoId(taskDy, unauditedFileBoIdMap.values(), dependonOnTheoryPayer);
        //更新人员数量
        int addNum = unauditedFileBoIdMap.size();
        // Example: 10 details, 4 of them replaceable, and 5 proposed files, of which 2 are
        // audited, 2 replaceable and 1 new. addNum is 3, so the new count is 10 + 3 - 4 = 9.
        totalNum = totalNum + addNum - deleteNum;
        taskDy.set("personcount", totalNum);
        taskDy.set("modifier", RequestContext.get().getCurrUserId());
        taskDy.set("modifytime", new Date());
        //更新报告
        DynamicObject reportDy = createReportByOneTask(reportId, taskDy, addNum);
        //没有档案时报告不进行计算
        if (addNum == 0) {
            // With nothing to add, the report is closed at once with status "1" and its duration.
            reportDy.set("genstatus", "1");
            reportDy.set("endtime", new Date());
            reportDy.set("genduration", SocialInsuranceCalHelper.getTimeStr(reportDy.getDate("starttime"), reportDy.getDate("endtime")));
        }
        //更新推送状态和计算状态
        setTaskPushStatus(taskDy, pushedCalPersonCount, totalNum);
        // The task is marked "2" only when it has audited details and all of its new total is
        // audited. In the example above, 6 audited out of 9 gives "0".
        String taskStatus = 0 < auditedCalPersonCount && auditedCalPersonCount == totalNum ? "2" : "0";
        taskDy.set("taskstatus", taskStatus);
        //并加入事务
        boolean saveSuccess = true;
        Set<Long> deleteFailFileBoIds = new HashSet<>(16);
        // Adjustment data removal, detail deletion and both saves run in one required transaction.
        // Any exception marks it for rollback and is rethrown.
        try (TXHandle txHandle = TX.required()) {
            try {
                //不再重新计算的档案：〖可删除文件id〗-〖待计算文件id〗
                Set<Long> onlyDeleteFileBoIds = new HashSet<>(canDeleteFileBoIds);
                // Adjustment data and records are removed only for files that will not be
                // recalculated, in chunks from getPartition.
                onlyDeleteFileBoIds.removeAll(unauditedFileBoIdMap.keySet());
                //分批删除相关调整数据
                getPartition(onlyDeleteFileBoIds).forEach(subFileIds -> deleteAdjustData(taskDy, subFileIds));
                // 通过操作删除明细，删除失败的记录写入报告详情
                deleteFailFileBoIds.addAll(deleteCalPersonByOp(deleteDetails, reportId));
                // Failed deletions do not abort the transaction. They are recorded in report
                // details and their boids are collected, then task and report are saved.
                SINSURTASK_HELPER.saveOne(taskDy);
                REPORT_HELPER.saveOne(reportDy);
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("SIT_HCSI_SINSURTASK SocialInsuranceCalHelper.updateTaskReportAndCalPerson: update failed, ", e);
                throw e;
            }
        }
        Map<Long, CalSocialDetailDTO> fileBoIdDetailDTOFitTaskMap = Maps.newHashMapWithExpectedSize(
            unauditedFileBoIdMap.size());
        // The DTOs are built after the transaction from the remaining vos. Files whose old detail
        // could not be deleted are then removed from the result.
        getFileIdDetailDTOFitTaskMap(unauditedFileBoIdMap.values(), fileBoIdDetailDTOFitTaskMap);
        if (!deleteFailFileBoIds.isEmpty()) {
            // 从待计算集合中剔除删除失败的档案BoId
            for (Long failBoId : deleteFailFileBoIds) {
                fileBoIdDetailDTOFitTaskMap.remove(failBoId);
            }
            log.info("剔除删除失败的档案, failCount={}", deleteFailFileBoIds.size());
        }
        // Returns null when details were deleted but nothing is left to calculate, and an empty
        // map when nothing was deleted and nothing is to calculate. Callers must handle both
        // cases.
        if (deleteNum > 0 && fileBoIdDetailDTOFitTaskMap.isEmpty()) {
            fileBoIdDetailDTOFitTaskMap = null;
        }
        return fileBoIdDetailDTOFitTaskMap;
    }
    
    /**
     * 使用命令式删除社保明细，分批处理
     * @param deleteDetails 待删除的明细删除对象
     * @param reportId 当前生成报告 id
     * @return 最终删除失败的档案 BoId
     */
    private static Set<Long> deleteCalPersonByOp(DynamicObject[] deleteDetails, Long reportId) {
        // Deletes details through the donothing_delete operation in batches of 500. Interaction is
        // ignored and RECALCULATE_FLAG is set in the option.
        Set<Long> failFileBoIds = new HashSet<>(16);
        if (deleteDetails == null || deleteDetails.length == 0) {
            return failFileBoIds;
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignoreinteraction", Boolean.TRUE.toString());
        operateOption.setVariableValue(RECALCULATE_FLAG, "true");
        // 收集所有删除失败的明细（含原因）
        Map<DynamicObject, String> failDetailMap = new LinkedHashMap<>(16);
        List<DynamicObject> detailList = Arrays.asList(deleteDetails);
        List<List<DynamicObject>> batches = Lists.partition(detailList, 500);
        for (List<DynamicObject> batch : batches) {
            DynamicObject[] batchArr = batch.toArray(new DynamicObject[0]);
            // An exception in one batch marks every detail in it as failed with a localized
            // message, and processing continues with the next batch.
            try {
                OperationResult result = opImpl.localInvokeOperation("donothing_delete", batchArr, operateOption);
                collectDeleteFailDetails(result, batch, failDetailMap);
            } catch (Exception e) {
                log.error("删除社保明细OP调用异常, batchSize={}", batch.size(), e);
                String exMsg = ResManager.loadKDString("删除社保明细OP调用异常。", "SocialInsuranceCalHelper_25", "sit-hcsi-business", new Object[0]);
                for (DynamicObject det : batch) {
                    failDetailMap.put(det, exMsg);
                }
            }
        }
        log.info("删除社保明细完成, totalCount={}, failCount={}", deleteDetails.length, failDetailMap.size());
        // 删除失败的明细写入报告详情
        if (!failDetailMap.isEmpty()) {
            // Failures are written to report details before their boids are returned.
            saveDeleteFailToReportDetail(failDetailMap, reportId);
            for (DynamicObject det : failDetailMap.keySet()) {
                failFileBoIds.add(det.getLong("sinsurfilev.boid"));
            }
        }
        return failFileBoIds;
    }
    
    /**
     * 从 OP 执行结果中提取删除失败明细并收集其失败原因
     */
    private static void collectDeleteFailDetails(OperationResult result, List<DynamicObject> batchDetails,
                                                 Map<DynamicObject, String> failDetailMap) {
        // 成功删除的 ID，非这些 ID即失败
        Set<Long> successPkIds = new HashSet<>(16);
        // A detail counts as deleted only if its id is among the operation's success keys. A null
        // result makes every detail in the batch fail with the default message.
        List<Object> resultSuccessPkIds = result == null ? null : result.getSuccessPkIds();
        if (resultSuccessPkIds != null) {
            for (Object pk : resultSuccessPkIds) {
                //主键统一转换为Long
                successPkIds.add(ObjectConverter.convert(pk, Long.class, false));
            }
        }
        String defaultErrMsg = ResManager.loadKDString("删除社保明细失败。", "SocialInsuranceCalHelper_24", "sit-hcsi-business", new Object[0]);
        // 按明细主键收集失败原因，无主键的错误作为整批的公共错误信息
        Map<Long, String> errMsgByPkId = new HashMap<>(16);
        StringBuilder commonErrMsg = new StringBuilder();
        if (result != null) {
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if (errors != null) {
                for (IOperateInfo error : errors) {
                    Long pkId = ObjectConverter.convert(error.getPkValue(), Long.class, false);
                    // Errors with no detail key (null or 0) supply one message for the whole
                    // batch, and only the first non-null one is kept. Example: the errors [no key
                    // "A", key 7 "B", no key "C"] give detail 7 "B" and every other failed detail
                    // "A".
                    if (pkId == null || pkId == 0L) {
                        // 无明细主键的报错，取第一条作为公共错误信息
                        if (error.getMessage() != null && commonErrMsg.length() == 0) {
                            commonErrMsg.append(error.getMessage());
                        }
                        continue;
                    }
                    errMsgByPkId.put(pkId, error.getMessage());
                }
            }
        }
        String batchErrMsg = commonErrMsg.length() > 0 ? commonErrMsg.toString() : defaultErrMsg;
        for (DynamicObject det : batchDetails) {
            Long pkId = det.getLong("id");
            if (successPkIds.contains(pkId)) {
                continue;
            }
            // A keyed error wins over the batch message, and the batch message falls back to the
            // localized default.
            String errMsg = errMsgByPkId.getOrDefault(pkId, batchErrMsg);
            failDetailMap.put(det, errMsg);
            log.info("删除社保明细失败, pkId={}, msg={}", pkId, errMsg);
        }
    }
    
    /**
     * 将删除失败的社保明细写入报告详情，供外部展示
     */
    private static void saveDeleteFailToReportDetail(Map<DynamicObject, String> failDetailMap, Long reportId) {
        // 取明细的关键字段及失败原因写入报告详情
        String entityName = "hcsi_sinsurgendetail";
        // Creates one report detail per failed calperson, with ids generated in one call. Index i
        // tracks both arrays, and all rows are saved in a single call.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        long[] ids = DB.genLongIds(entityName, failDetailMap.size());
        DynamicObject[] reportDetails = new DynamicObject[failDetailMap.size()];
        int i = 0;
        for (Map.Entry<DynamicObject, String> entry : failDetailMap.entrySet()) {
            DynamicObject det = entry.getKey();
            String errorMsg = entry.getValue();
            DynamicObject reportDetailDy = helper.generateEmptyDynamicObject();
            reportDetailDy.set("id", ids[i]);
            reportDetailDy.set("sinsurfilev", det.getLong("sinsurfilev.boid"));
            reportDetailDy.set("employee", det.getLong("employee.id"));
            reportDetailDy.set("sinsurperiod", det.getLong("sinsurperiod.id"));
            reportDetailDy.set("welfarepayer", det.getLong("welfarepayer.id"));
            reportDetailDy.set("sinsurstd", det.getLong("sinsurstdv.id"));
            // 错误信息超过最大长度时截断
            String reason = errorMsg != null && errorMsg.length() > 255 ? errorMsg.substring(0, 255) : errorMsg;
            // Reasons longer than 255 characters are cut to their first 255. A null reason stays
            // null.
            reportDetailDy.set("failreason", reason);
            reportDetailDy.set("sinsurgenrecord", reportId);
            reportDetails[i] = reportDetailDy;
            i++;
        }
        helper.save(reportDetails);
        log.info("写入删除失败报告详情, reportId={}, failCount={}", reportId, failDetailMap.size());
    }
    
    /**
     * 设置社保任务的推送状态：全部已推送为2，部分推送为1，其他为0
     *
     * @param taskDy 社保任务数据对象
     * @param pushedCalPersonCount 已推送的社保计算明细数量
     * @param totalNum 社保计算明细总数
     */
    private static void setTaskPushStatus(DynamicObject taskDy, int pushedCalPersonCount, int totalNum) {
        // Example: 4 pushed of 4 gives "2", 2 of 4 gives "1", and 0 pushed gives "0". Any other
        // combination, such as a pushed count above totalNum, also gives "0".
        if (0 < pushedCalPersonCount && pushedCalPersonCount == totalNum) {
            taskDy.set("pushstatus", "2");
        } else if (0 < pushedCalPersonCount && pushedCalPersonCount < totalNum) {
            taskDy.set("pushstatus", "1");
        } else {
            taskDy.set("pushstatus", "0");
        }
    }
    
    /**
     * 分批集合处理，尤其是针对分批删除场景
     */
    public static <T> List<List<T>> getPartition(Collection<T> sumColl) {
         // Null becomes an empty list. Up to 50000 elements stay in one chunk; above that they go
         // in chunks of 5000. The result always holds at least one chunk, possibly an empty list,
         // so callers run at least once.
         List<T> srcColl = sumColl == null ? new ArrayList<>(0) : new ArrayList<>(sumColl);
         return srcColl.size() > 50000
             //每批次删除 5000个档案
             ? Lists.partition(srcColl, 5000)
             : Collections.singletonList(srcColl);
    }
    
    private static void deleteAdjustData(DynamicObject taskDy, List<Long> subFileIds) {
        // Deletes the task's adjustment data and then its adjustment records for the given files,
        // using the same filter. One helper is reused by switching its entity name.
        QFilter adjDataFilter = new QFilter("sinsurfile", "in", subFileIds);
        adjDataFilter.and("sinsurtask", "=", taskDy.getLong("id"));
        HRBaseServiceHelper adjHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        adjHelper.deleteByFilter(adjDataFilter.toArray());
        adjHelper.setEntityName("hcsi_sinsuradjrec");
        adjHelper.deleteByFilter(adjDataFilter.toArray());
    }
    
    /**
     * Adds to the task's other-side payer collection every payer id of the given files that is not
     * already in it, and returns the files' boids. With the theory flag on, actual payer ids go
     * into actualwelfarepayer; with it off, theory payer ids go into theorywelfarepayer. The set
     * starts with the ids already present, so each payer is added at most once, and null ids are
     * skipped.
     */
    private static Set<Long> updateCompanyOfTaskAndGetNewFileBoId(DynamicObject taskDy, Collection<SiPreCalFileVo> siPreCalFileVos, boolean dependonOnTheoryPayer) {
        Set<Long> newFileIdSet = new HashSet<>(siPreCalFileVos.size());
        String welfarePayerKey = dependonOnTheoryPayer ? "actualwelfarepayer" : "theorywelfarepayer";
        // 补充任务中另一口径的福利发薪方
        DynamicObjectCollection welfarePayers = taskDy.getDynamicObjectCollection(welfarePayerKey);
        Set<Long> welfarePayerIdSet = welfarePayers.stream().map(welfarePayer -> welfarePayer.getLong("fbasedataid_id")).collect(Collectors.toSet());

        for (SiPreCalFileVo siPreCalFileVo : siPreCalFileVos) {
            Long welfarePayerId = dependonOnTheoryPayer ? siPreCalFileVo.getWelfarepayerId() : siPreCalFileVo.getWelfarePayerTheoryId();
            if (welfarePayerId != null && welfarePayerIdSet.add(welfarePayerId)) {
                welfarePayers.addNew().set("fbasedataid_id", welfarePayerId);
            }
            newFileIdSet.add(siPreCalFileVo.getSiFileBoId());
        }
        return newFileIdSet;
    }
    
    /**
     * 删除本批次人员数据，更新报告并加入事务，同时更新任务的福利发薪方、推送状态和计算状态
     *
     * @param taskDy 任务实体
     * @param reportId 新进度条更新时生产出来的报告id
     * @param siPreCalFileVos 档案vo（未审核的）
     * @param dependonOnTheoryPayer 是否按照理论福利发薪方划分
     * @return 档案boid-DetailDTO Map 待计算明细DTO（用于生成批次）
     */
    public static Map<Long, CalSocialDetailDTO> updateCalPersonAndTaskAndReport(DynamicObject taskDy,
        Long reportId, List<SiPreCalFileVo> siPreCalFileVos, boolean dependonOnTheoryPayer) {
        // Unlike updateTaskReportAndCalPerson, this replaces every existing detail of the given
        // files whatever its calculation status. It resets push and task status to "0" without
        // counting. The report's addNum is the number of vos, before any deletion failures.
        Set<Long> updateFileBoIds = updateCompanyOfTaskAndGetNewFileBoId(taskDy, siPreCalFileVos, dependonOnTheoryPayer);
        int addNum = siPreCalFileVos.size();
        DynamicObject reportDy = createReportByOneTask(reportId, taskDy, addNum);
        taskDy.set("pushstatus", "0");
        taskDy.set("taskstatus", "0");
        QFilter calPersonFilter = getUpdateCalPersonFilter(taskDy, updateFileBoIds);
        Set<Long> deleteFailFileBoIds = new HashSet<>(16);
        Map<Long, CalSocialDetailDTO> fileBoIdDetailDTOFitTaskMap = Maps.newHashMapWithExpectedSize(siPreCalFileVos.size());
        // The DTOs are built before the transaction, so files whose deletion fails can be removed
        // from them inside it.
        getFileIdDetailDTOFitTaskMap(siPreCalFileVos, fileBoIdDetailDTOFitTaskMap);
        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除原有的明细
                DynamicObject[] calPersonToDelete = CAL_PERSON_HELPER.load(
                        BaseDataHisHelper.getSelectProperties("hcsi_calperson"),
                        calPersonFilter.toArray());
                // All details of the task for these boids are loaded in full and deleted through
                // the operation.
                deleteFailFileBoIds.addAll(deleteCalPersonByOp(calPersonToDelete, reportId));
                if (!deleteFailFileBoIds.isEmpty()) {
                    // 从待计算集合中剔除删除失败的档案BoId
                    for (Long failBoId : deleteFailFileBoIds) {
                        fileBoIdDetailDTOFitTaskMap.remove(failBoId);
                    }
                    log.info("剔除删除失败的档案, failCount={}", deleteFailFileBoIds.size());
                }
                // 当没有待计算档案时，标记更新流程结束
                if (fileBoIdDetailDTOFitTaskMap.isEmpty()) {
                    // When nothing is left to calculate, the report is closed with status "1", the
                    // failure count and its duration.
                    reportDy.set("failcount", deleteFailFileBoIds.size());
                    reportDy.set("genstatus", "1");
                    reportDy.set("endtime", new Date());
                    reportDy.set("genduration", SocialInsuranceCalHelper.getTimeStr(reportDy.getDate("starttime"), reportDy.getDate("endtime")));
                }
                SINSURTASK_HELPER.saveOne(taskDy);
                REPORT_HELPER.saveOne(reportDy);
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("SIT_HCSI_SINSURTASK SocialInsuranceCalHelper.updateCalPersonAndTaskAndReport: update failed, ", e);
                throw e;
            }
        }
        return fileBoIdDetailDTOFitTaskMap;
    }
    
    /**
     * Fills the given map with one DTO per file, keyed by boid and holding the version id. A later
     * vo with the same boid replaces the earlier one.
     */
    private static void getFileIdDetailDTOFitTaskMap(Collection<SiPreCalFileVo> siPreCalFileVos,
        Map<Long, CalSocialDetailDTO> fileBoIdDetailDTOFitTaskMap) {
        for (SiPreCalFileVo siPreCalFileVo : siPreCalFileVos) {
            CalSocialDetailDTO calSocialDetailDTO = new CalSocialDetailDTO(siPreCalFileVo.getSiFileVId());
            fileBoIdDetailDTOFitTaskMap.put(siPreCalFileVo.getSiFileBoId(), calSocialDetailDTO);
        }
    }
    
    /**
     * Selects the task's details whose file version belongs to one of the given boids.
     */
    private static QFilter getUpdateCalPersonFilter(DynamicObject taskDy, Set<Long> updateFileBoIds) {
        QFilter detailFilter = new QFilter("sinsurtask.id", "=", taskDy.getLong("id"));
        detailFilter.and("sinsurfilev.boid", "in", updateFileBoIds);
        return detailFilter;
    }
    
    /**
     * 按批次构建计算数据，并将计算所需信息写入缓存
     *
     * @param isitAppCache 应用缓存服务
     * @param fileBoIdAndDetailDtoMap key=档案boid，value=待计算明细DTO
     * @param preCalCfgDTO 预计算配置dto
     * @param taskDy 社保任务
     * @param reportId 报告id
     * @return 批次id list
     */
    public static List<String> writeCache(ISITAppCache isitAppCache, Map<Long, CalSocialDetailDTO> fileBoIdAndDetailDtoMap, PreCalCfgDTO preCalCfgDTO,
        DynamicObject taskDy, Long reportId) {
        // Splits the files into batches, then stores the config under the task id and each batch
        // under its id. The returned ids are what publishMsgByPublisher needs.
        List<String> batchStrIds = Lists.newArrayListWithExpectedSize(10);
        Map<String, CalTaskBatchDTO> batchIdBatchDTOForOneTaskMap = SocialInsuranceCalHelper.getBatchIdBatchDTOMap(fileBoIdAndDetailDtoMap, taskDy, reportId, batchStrIds);
        SocialInsuranceCalHelper.writeBatchFileAndStdOnCache(isitAppCache, batchIdBatchDTOForOneTaskMap, taskDy.getLong("id"), preCalCfgDTO);
        return batchStrIds;
    }

    /**
     * Formats the gap between two times as days, hours, minutes and seconds with localized units.
     * Null times, or an end before the start, give an empty string. Zero units are left out,
     * except seconds, which are always written. Example: 90061000 ms is 1 day, 1 hour, 1 minute
     * and 1 second, giving "1天1小时1分钟1秒"; 5000 ms gives "5秒".
     */
    public static String getTimeStr(Date calStartTime, Date calEndTime) {
        if (calStartTime == null || calEndTime == null) {
            return "";
        }
        long diff = calEndTime.getTime() - calStartTime.getTime();
        if (diff < 0) {
            return "";
        }
        // Each unit subtracts the larger units already taken, so hour stays within 0-23, and min
        // and sd within 0-59.
        long day = diff / (24 * 60 * 60 * 1000);
        long hour = (diff / (60 * 60 * 1000) - day * 24);
        long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long sd = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        StringBuilder sb = new StringBuilder();
        if (day != 0) {
            sb.append(day).append(
                ResManager.loadKDString("天", "SocialInsuranceCalHelper_20", "sit-hcsi-business", new Object[0]));
        }
        if (hour > 0) {
            sb.append(hour).append(
                ResManager.loadKDString("小时", "SocialInsuranceCalHelper_21", "sit-hcsi-business", new Object[0]));
        }
        if (min > 0) {
            sb.append(min).append(
                ResManager.loadKDString("分钟", "SocialInsuranceCalHelper_22", "sit-hcsi-business", new Object[0]));
        }
        sb.append(sd).append(
            ResManager.loadKDString("秒", "SocialInsuranceCalHelper_23", "sit-hcsi-business", new Object[0]));
        return sb.toString();
    }

    /**
     * 设置福利发薪方F7的数据权限过滤条件
     * 
     * @param param 列表参数
     * @param appId 应用id
     * @param entityName 实体标识
     * @param opKey 操作编码
     */
    public static void setWelfarePayerF7Filter(ListShowParameter param, String appId, String entityName, String opKey) {
        // Replaces any existing list filter with the payer data authorization filter; it does not
        // AND onto it.
        QFilter qFilter = AuthorizedQFilterHelper.welfarePayerDataAuthFilter(appId, entityName, opKey);
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 获取计算人员列表的授权数据规则过滤条件
     * @param opKey 操作编码
     * @return 过滤条件
     */
    public static QFilter getCalPersonAuthorizedDataRuleQFilter(String opKey) {
        // Data rule filter on hcsi_calperson for the given operation.
        return AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_calperson", opKey);
    }
    
    /**
     * 获取计算人员列表的授权业务权限过滤条件
     * @param permItemId 权限项id
     * @return 过滤条件
     */
    public static QFilter getCalPersonAuthorizedDataQFilterByPermission(String permItemId) {
        // Uses a fixed application id with the calperson entity and turns the returned rule list
        // into a single filter.
        return AuthorizedQFilterHelper.getAuthorizedQFilter(
            SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", "hcsi_calperson",
                permItemId));
    }
    
    /**
     * 获取操作社保任务权限过滤的过滤条件
     *
     * @param opKey 操作编码
     * @return 操作社保任务权限过滤的过滤条件
     */
    public static QFilter getCalTaskAuthorizedDataRuleQFilter(String opKey) {
        // Data rule filter on hcsi_sinsurtask for the given operation.
        return AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_sinsurtask", opKey);
    }
    
    /**
     * 按条件汇总合计项为合计项dto集合，无需参考参保标准
     *
     * @return 合计项dto集合
     */
    public static List<InsuredStandard> getInsuredSumItemList(QFilter filter) {
    	// Wraps each sum item as an InsuredStandard of type "2", which getColumnKey turns into an
    	// "s"-prefixed column key. The filter is passed straight to getSumItemList.
    	List<InsuredSumItem> sumItemList = getSumItemList(filter);
        List<InsuredStandard> standardList = new ArrayList<>(sumItemList.size());
        for (InsuredSumItem sumItem : sumItemList) {
			InsuredStandard standard = new InsuredStandard(sumItem.getSumItemId(), sumItem.getSumItemName(),
					sumItem.getDataTypeId(), "2");
			standard.setType("2");
            standardList.add(standard);
        }
        return standardList;
    }
    
    /**
     * 汇总所有当前有效合计项为合计项dto集合，无需参考参保标准
     *
     * @return 合计项dto集合
     */
    public static List<InsuredStandard> getInsuredSumItemList() {
        // Same wrapping over all current, enabled, audited sum items, in index order.
        List<InsuredSumItem> sumItemList = assembleSumItemList();
        List<InsuredStandard> standardList = new ArrayList<>(sumItemList.size());
        for (InsuredSumItem sumItem : sumItemList) {
            InsuredStandard standard = new InsuredStandard(sumItem.getSumItemId(), sumItem.getSumItemName(), 
                    sumItem.getDataTypeId(), "2");
            standard.setType("2");
            standardList.add(standard);

        }
        return standardList;
    }
    
    /**
     * 汇总所有当前有效合计项
     *
     * @return 合计项集合
     */
    public static List<InsuredSumItem> assembleSumItemList() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("iscurrentversion", "=", "1");
        return getSumItemList(filter);
    }
    
    /**
     * 汇总所有当前有效合计项(只汇总权限里的合计项)
     *
     * @return 合计项集合
     */
    public static List<InsuredSumItem> assembleSumItemList(String checkRightAppId) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("iscurrentversion", "=", "1");
        // Permission is checked against calperson with a fixed permission item. A null result or
        // all-org permission leaves the filter unrestricted. Otherwise a base data filter for the
        // permitted orgs is added when one is returned.
        HasPermOrgResult permOrgs = SITPermissionServiceHelper
                .getPermOrgs(checkRightAppId, "hcsi_calperson",
                        "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            // 获取当前权限下拥有的组织id
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter sitbsSumitem = SITPermissionServiceHelper.getBaseDataFilter("sitbs_sumitem", hasPermOrgs, true);
            if (sitbsSumitem != null) {
                filter.and(sitbsSumitem);
            }
        }
        return getSumItemList(filter);
    }
    
    /**
     * 汇总合计项为社保项集合
     */
    public static List<InsuredSumItem> getSumItemList(QFilter filter) {
        List<InsuredSumItem> sumItemList = Lists.newArrayListWithExpectedSize(10);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sumitem");
        // Sorted by index ascending, so sum columns keep a stable order. Each sum item's children
        // come from its entryentity rows. Every sum item is typed as an amount, and one with no
        // rows gets an empty child list.
        DynamicObject[] objects = helper.query("id,number,name,insuranceitem.id,index",
                new QFilter[]{filter},
                "index asc");
        if (objects == null || objects.length == 0) {
            return new ArrayList<>(0);
        }
        for (DynamicObject object : objects) {
            long itemId = object.getLong("id");
            String itemName = object.getString("name");
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            List<Long> insuranceItemIdList = new ArrayList<>(10);
            if (entryentity != null && !entryentity.isEmpty()) {
                insuranceItemIdList = entryentity.stream().map(single -> single.getLong("insuranceitem.id")).collect(Collectors.toList());
            }
            InsuredSumItem insuredSumItem = new InsuredSumItem(itemId, itemName, insuranceItemIdList, SitDataTypeEnum.AMOUNT.getId());
            sumItemList.add(insuredSumItem);
        }
        return sumItemList;
    }
    
    /**
     * 构建合计项与依赖项的映射关系
     *
     * @param sumItemList 合计项列表
     * @return 合计项ID -> 依赖的基础项ID列表
     */
    public static Map<Long, List<Long>> buildSumItemEntryMap(List<InsuredSumItem> sumItemList) {
        // Sum items without children are left out, so writeSumItemEntries writes no entry for
        // them.
        Map<Long, List<Long>> sumItemEntryMap = new HashMap<>(sumItemList.size());
        for (InsuredSumItem sumItem : sumItemList) {
            if (sumItem.getItemIdList() != null && !sumItem.getItemIdList().isEmpty()) {
                sumItemEntryMap.put(sumItem.getSumItemId(), sumItem.getItemIdList());
            }
        }
        return sumItemEntryMap;
    }
    
    /**
     * 将合计项写入社保计算明细分录
     *
     * @param calPerson 社保计算明细DO
     * @param sumItemEntryMap 合计项与依赖基础项的映射
     */
    public static void writeSumItemEntries(DynamicObject calPerson, Map<Long, List<Long>> sumItemEntryMap) {
        // Details with calstatus "1" are left untouched. For the others, one pass over the entries
        // collects the highest seq, the first non-zero currency, the existing sum entries by sum
        // item, and the amounts of non-null base items. A second pass writes each sum value.
        String calstatus = calPerson.getString("calstatus");
        // 计算状态为1时不处理
        if (HRStringUtils.equals("1", calstatus)) {
            return;
        }

        DynamicObjectCollection entryCollection = calPerson.getDynamicObjectCollection("entryentity");

        // 1. 构建基础项id -> 金额 的快速查找Map（仅真实计算项，跳过null）
        Map<Long, BigDecimal> itemAmountMap = new HashMap<>(16);

        // 2. 记录最大序号和币种 & 建立合计项ID -> 已存在的分录的映射
        Map<Long, DynamicObject> existingSumEntryMap = new HashMap<>(16);
        int maxSeq = 0;
        Long currencyId = null;
        for (DynamicObject entry : entryCollection) {
            int entrySeq = entry.getInt("seq");
            if (entrySeq > maxSeq) {
                maxSeq = entrySeq;
            }
            if (currencyId == null) {
                Long cId = entry.getLong("currency.id");
                if (cId != 0) {
                    currencyId = cId;
                }
            }
            // 已有合计项分录（重算场景）
            Long sumItemId = entry.getLong("sumitem.id");
            if (sumItemId != 0) {
                existingSumEntryMap.put(sumItemId, entry);
            }
            // 普通基础项
            Long itemId = entry.getLong("insuranceitem.id");
            // Only base items are looked up as children. Entries with isnull set, or without an
            // amount, add nothing and so count as zero in every sum.
            if (itemId != 0 && !entry.getBoolean("isnull")) {
                BigDecimal amount = entry.getBigDecimal("amountvalue");
                if (amount != null) {
                    itemAmountMap.put(itemId, amount);
                }
            }
        }

        // 3. 对每个合计项查询映射 → 取依赖项金额 → 计算合计值 → 新增/更新分录
        for (Map.Entry<Long, List<Long>> sumEntry : sumItemEntryMap.entrySet()) {
            Long sumItemId = sumEntry.getKey();
            BigDecimal sumValue = calculateSumValue(sumEntry.getValue(), itemAmountMap);

            DynamicObject existingEntry = existingSumEntryMap.get(sumItemId);
            // On recalculation the existing sum entry is overwritten in place and keeps its seq
            // and currency.
            if (existingEntry != null) {
                // 重算 → 覆盖
                existingEntry.set("amountvalue", sumValue);
                existingEntry.set("isnull", Boolean.FALSE);
                existingEntry.set("datasrc", "S");
            } else {
                // 新增合计项分录
                maxSeq++;
                // New sum entries get seq values after the current maximum, in the map's iteration
                // order. Example: with entries seq 1 to 5, two new sum items get seq 6 and 7. The
                // currency is copied from the first entry that had one; if none had one it stays
                // unset.
                DynamicObject newEntry = entryCollection.addNew();
                newEntry.set("sumitem", sumItemId);
                newEntry.set("amountvalue", sumValue);
                newEntry.set("storagetype", "amount");
                newEntry.set("isnull", Boolean.FALSE);
                newEntry.set("datasrc", "S");
                newEntry.set("seq", maxSeq);
                if (currencyId != null) {
                    newEntry.set("currency_id", currencyId);
                }
            }
        }
    }

    /**
     * 计算合计值：累加依赖项金额，保留2位小数
     *
     * @param childItemIds    依赖的基础项ID列表
     * @param itemAmountMap   基础项金额查找Map
     * @return 合计值
     */
    public static BigDecimal calculateSumValue(List<Long> childItemIds, Map<Long, BigDecimal> itemAmountMap) {
        // Missing children count as zero, and an empty list gives 0.00. Example: 100.125 and 50
        // sum to 150.125, which rounds half-up to 150.13.
        BigDecimal sum = BigDecimal.ZERO;
        for (Long itemId : childItemIds) {
            BigDecimal amount = itemAmountMap.get(itemId);
            if (amount != null) {
                sum = sum.add(amount);
            }
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }
    
    /**
     * 将合计项数据整合到列表数据中
     *
     * @param sumItemList 合计项集合
     * @param detailMap   本行数据集合
     * @param resultCol   算薪结果分录
     */
    public static void assembleSumItemData(List<InsuredSumItem> sumItemList, Map<String ,Object> detailMap, DynamicObjectCollection resultCol){
        // Empty results or no sum items leave detailMap unchanged. Each sum item may appear at
        // most once in resultCol, because toMap without a merge function throws
        // IllegalStateException on a repeated key.
        if (SITListUtil.isEmpty(resultCol)){
            return;
        }
        if (sumItemList.isEmpty()){
            return;
        }
        Map<Long, DynamicObject> resultMap = resultCol.stream().filter(entry -> entry.getLong("sumitem.id") != 0).collect(
                Collectors.toMap(key -> key.getLong("sumitem.id"), Function.identity()));
        for (InsuredSumItem insuredSumItem : sumItemList) {
            Long sumItemId = insuredSumItem.getSumItemId();
            DynamicObject dynamicObject = resultMap.get(sumItemId);
            if (dynamicObject != null) {
                // Values are stored under "s" plus the sum item id, the same key getColumnKey
                // builds for sum items, rounded half-up to two decimals.
                detailMap.put("s"+sumItemId, dynamicObject.getBigDecimal("amountvalue").setScale(2, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * 组装数据规则过滤
     * @return 过滤条件
     */
    public static QFilter getDataRuleQFilter(String appId,String permitId) {
        // An empty permission item falls back to a fixed one. The filter starts from an
        // always-true condition so that later conditions can be ANDed on. An org restriction is
        // added only without all-org permission, and then every data rule filter is ANDed.
        if (StringUtils.isEmpty(permitId)) {
            permitId = "47150e89000000ac";
        }
        QFilter qFilter = new QFilter("1", "=", 1);
        List<Long> permOrgs = new ArrayList<>();
        HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs(appId, "hcsi_calperson", permitId);

        if (!hasPermOrgResult.hasAllOrgPerm()) {
            permOrgs = hasPermOrgResult.getHasPermOrgs();
            qFilter.and(new QFilter("org.id", "in", permOrgs));
        }
        // 数据规则
        List<QFilter> qFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hcsi_calperson", permitId);
        if (qFilters != null) {
            qFilters.forEach(qFilter::and);
        }
        return qFilter;
    }
    
    /**
     * 判断批量操作是否已完成
     *
     * @param option 操作选项
     * @return 是否已完成
     */
    public static boolean isBatchOpCompleted(OperateOption option) {
        // False for a null option or a missing variable. Otherwise Boolean.parseBoolean decides,
        // so only "true" in any letter case counts.
        return option != null
            && Boolean.parseBoolean(option.getVariableValue("batchop_completed", String.valueOf(false)));
    }
    
    /**
     * 删除二次删除的开关
     */
    public static void removeSecondDeleteBatchKey(FormOperate formOperate, Collection<String> opKeys) {
        // Acts only for operations whose key is listed; opKeys must not be null when formOperate
        // is present. The variable map is changed in place.
        if (formOperate != null && opKeys.contains(formOperate.getOperateKey())) {
            Map<String, String> variables = formOperate.getOption().getVariables();
            if (variables != null) {
                variables.remove(IS_SECOND_DELETE_BATCH);
            }
        }
    }

    /**
     * 获取所有中国的保障险种
     * @return 保障险种id列表
     */
    public static List<Long> getAllChineseWelfareTypeIdList() {
        return getChineseWelfareTypeIdList(null);
    }
    /**
     * Returns the ids of audited, enabled welfare types of a fixed country. A null or empty ids
     * collection means no id restriction, which is why getAllChineseWelfareTypeIdList passes null.
     */
    public static List<Long> getChineseWelfareTypeIdList(Collection<Long> ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfaretype");
        QFilter filter = new QFilter("country.id", "=", 1000001L);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        if(!CollectionUtils.isEmpty(ids)){
            filter.and(new QFilter("id", "in", ids));
        }
        DynamicObject[] welfareTypes = helper.queryOriginalArray("id", filter.toArray());
        if(welfareTypes == null){
            welfareTypes = new DynamicObject[0];
        }
        return Arrays.stream(welfareTypes).map(welfareType -> welfareType.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 是否由理论福利发薪方决定算薪的福利发薪方
     *
     * @return 是否由理论福利发薪方决定算薪的福利发薪方
     */
    public static boolean isDependonOnTheoryPayer() {
        // Calls the salary parameter service with a fixed configuration id on every call. Only the
        // value "1" for welfarepayerdependon means true, and a null map means false. Service
        // failures are logged and rethrown, so the history-file query and task creation fail with
        // them.
        boolean isDependonOnTheoryPayer = false;
        try {
            Map<String, Object> paramMap = (Map<String, Object>) HRMServiceHelper.invokeBizService("swc", "hsbs", "IHSBSSalaryParameterService",
                "getSalaryParam", new Object[] { SI_CAL_WELFAREPAYER_CFG_ID });
            if (paramMap != null) {
                isDependonOnTheoryPayer = SITStringUtils.equals("1", (String) paramMap.get("welfarepayerdependon"));
            }
        } catch (Exception ex) {
            log.error("invokeBizService error cause by：{}", ex.getMessage());
            throw ex;
        }
        return isDependonOnTheoryPayer;
    }

    /**
     * 获取有效（启用、已审核且期间类型为1010）的社保期间
     * @param periodIds 社保期间id集合
     * @return 社保期间
     */
    public static Map<Long, DynamicObject> getValidPeriodMap(Collection<Long> periodIds) {
        // Empty or null input returns an empty mutable map without querying. Only enabled, audited
        // periods with the fixed period type are kept, keyed by id.
        if (CollectionUtils.isEmpty(periodIds)) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("id", "in", periodIds);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("periodtype", "=", Long.valueOf(1010L)));
        DynamicObject[] periodDys = new HRBaseServiceHelper("sitbs_sinsurperiod").loadDynamicObjectArray(filter.toArray());
        Map<Long, DynamicObject> periodIdAndInfoMap = Arrays.stream(periodDys).collect(Collectors.toMap(periodDy -> periodDy.getLong("id"), periodDy -> periodDy));
        return periodIdAndInfoMap;
    }

    /**
     * 获取单个期间的当前档案、历史档案，按照福利发薪方进行分类处理。
     *
     * @param sinSurFileIds 社保档案boid集合
     * @param periodEndDate 期间结束时间
     * @param insuredCompanyIdSet 福利发薪方标识集合
     * @param hisFileList 历史档案
     * @param calType 计算类型
     * @return 当前档案
     */
    public static DynamicObject[] getCurrentFiles(Collection<Long> sinSurFileIds, Date periodEndDate, Set<Long> insuredCompanyIdSet,
        List<DynamicObject> hisFileList,String calType) {
        // 增加权限过滤
        QFilter authorizedDataRuleQFilter = AuthorizedQFilterHelper
				.getAuthorizedQFilter(SITPermissionServiceHelper.getAuthorizedDataRuleQFilter(
						"2AXKDRPJUQ77", "hcsi_sinsurfile",
                        "47150e89000000ac"));
        // Queries the history versions valid at the period end for the given payers under the file
        // data rule. separateSInsurFiles then puts the history versions into hisFileList and
        // returns the current versions.
        log.info("查询档案版本方法结束，时间{}，参保单位Id{}，期间结束日期:{}", new Date(), insuredCompanyIdSet, periodEndDate);
        DynamicObject[] hisFileArray = queryHisFileByOnePeriodAndOneWelfarePayer(sinSurFileIds, periodEndDate, insuredCompanyIdSet, authorizedDataRuleQFilter);
        return separateSInsurFiles(hisFileArray, hisFileList);
    }
    
    /**
     * 获取社保档案
     *
     * @param sinsurFileBoIds 社保档案boIds
     * @param periodEndDate   期间结束日期
     * @param hisFileList     历史档案
     * @return 当前档案版本
     */
    public static DynamicObject[] getCurrentFilesBy(Collection<Long> sinsurFileBoIds, Date periodEndDate, List<DynamicObject> hisFileList) {
        // Same split as getCurrentFiles for explicit boids, with no payer or authorization filter.
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        filter.and(new QFilter("sinsurstatus", "=", "normal"));
        filter.and(new QFilter("boid", "in", sinsurFileBoIds));
        getDateFilter(filter, periodEndDate);
        andStatusFilter(filter);
        DynamicObject[] hisFileArray = SINSUR_FILE_HELPER.query("id,boid,welfarepayer.id,welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name", filter.toArray());
        return separateSInsurFiles(hisFileArray, hisFileList);
    }

    /**
     * Indexes history versions by boid; a later version for the same boid replaces the earlier
     * one. Current versions are then looked up using those boids as ids, and a history version
     * goes into hisFileList only when its file has a current version. The lookup by id and the
     * match on the current version's id rely on that id equalling the boid. hisFileArray must not
     * be null.
     */
    public static DynamicObject[] separateSInsurFiles(DynamicObject[] hisFileArray, List<DynamicObject> hisFileList) {
        Map<Long, DynamicObject> boIdHisFileMap = new HashMap<>(hisFileArray.length);
        for (DynamicObject hisFileDy : hisFileArray) {
            boIdHisFileMap.put(hisFileDy.getLong("boid"), hisFileDy);
        }
        log.info("SocialInsuranceCalHelper.separateSInsurFiles: end time is {}.", new Date());

        // 获取当前有效版本
        DynamicObject[] currentFileArray = getCurrentFileBoIdByOneWelfarePayer(boIdHisFileMap.keySet());
        // 收集存在当前版本的历史档案版本
        for (DynamicObject currentFile : currentFileArray) {
            DynamicObject hisFile = boIdHisFileMap.get(currentFile.getLong("id"));
            if (hisFile != null) {
                hisFileList.add(hisFile);
            }
        }
        return currentFileArray;
    }
    /**
     * 根据福利发薪方id查询福利发薪方实体集合
     *
     * @param welfarePayerIdSet 福利发薪方id集合
     * @return 福利发薪方实体集合
     */
    public static DynamicObject[] getWelfarePayers(Set<Long> welfarePayerIdSet) {
        // Keeps only enabled, audited payers among the given ids.
        QFilter filter = new QFilter("id", "in", welfarePayerIdSet);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        DynamicObject[] welfarePayers = COMPANY_HELPER.loadDynamicObjectArray(filter.toArray());
        return welfarePayers;
    }

    /**
     * 检查福利发薪方隔离后的数据是否可以创建社保任务并进行创建
     *
     * @param welfarePayer 福利发薪方
     * @param sinsurPeriod 社保期间
     * @param welfareTypeIds 保障险种id集合
     * @param extendTaskParam 扩展任务信息，extendTaskDy：接口入参对应的社保任务实体；
     *                        extendParams：接口入参的扩展参数
     * @param errMsgSj 错误信息
     * @return 创建的社保任务，可以为null
     */
    public static DynamicObject checkAndCreateTask(DynamicObject welfarePayer, DynamicObject sinsurPeriod, Collection<Long> welfareTypeIds, Map<String, Object> extendTaskParam,
        StringJoiner errMsgSj) {
        // Creates at most one task per period and payer at a time, under a distributed lock named
        // from both ids. If the lock is not acquired within 60 seconds, nothing is created, no
        // message is added and null is returned.
        Long sinsurPeriodId = sinsurPeriod.getLong("id");
        Long welfarePayerId = welfarePayer.getLong("id");
        String lockKey = MessageFormat.format(LOCK_KEY, String.valueOf(sinsurPeriodId), String.valueOf(welfarePayerId));
        DynamicObject calTaskDy = null;
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(60000L)) {
                //提取或构建转换的扩展信息
                Object extendDy = extendTaskParam.get("extendTaskDy");
                DynamicObject extendTaskDy = null;
                Map<String, Object> extendTaskParamForSaveTask;
                // A task object in extendTaskDy is copied into the new task and also converted
                // into the operation's extend map. Otherwise the extendParams map is copied and
                // its sinsurfileidlist entry removed, leaving the caller's map unchanged.
                if (extendDy instanceof DynamicObject) {
                    extendTaskDy = (DynamicObject)extendDy;
                    extendTaskParamForSaveTask = HRDynamicObjectUtils.convertDynamicObjectToMap(extendTaskDy);
                } else {
                    extendTaskParamForSaveTask = (Map<String, Object>)extendTaskParam.getOrDefault("extendParams", new HashMap<>(0));
                    extendTaskParamForSaveTask = new HashMap<>(extendTaskParamForSaveTask);
                    extendTaskParamForSaveTask.remove("sinsurfileidlist");
                }
                //生成任务
                calTaskDy = generateCalTaskDy(sinsurPeriod, welfarePayer, extendTaskDy, new HashSet<>(welfareTypeIds));
                // References are loaded before the launch operation saves the task.
                BusinessDataServiceHelper.loadRefence(new DynamicObject[] {calTaskDy}, calTaskDy.getDynamicObjectType());
                String errMsg = null;
                try {
                    // Any throwable from the operation becomes a save-exception message with the
                    // trace id. A null message means success.
                    errMsg = localInvokeOperation("donothing_launchcalop", Collections.singletonList(calTaskDy), extendTaskParamForSaveTask);
                } catch (Throwable throwable) {
                    log.error("SIT_HCSI_SINSURTASK SocialInsuranceCalHelper.checkAndCreateTask save task error.", throwable);
                    errMsg = CalApiResultErrInfoEnum.CAL_TASK_SAVE_EXCEPTION.getErrInfo(RequestContext.get().getTraceId());
                }
                if (errMsg == null) {
                    // On success the task is held with the mutex for donothing_launchcal; it is
                    // not released here.
                    MutexServiceHelper.require("hcsi_sinsurtask", calTaskDy.getString("id"), "donothing_launchcal");
                } else {
                    errMsgSj.add(errMsg);
                    return null;
                }
            }
        } catch (Exception exception) {
            // Any exception in the lock block, including one from the mutex, discards the task and
            // adds a generic system error with the trace id.
            calTaskDy = null;
            log.error("SIT_HCSI_SINSURTASK SocialInsuranceCalHelper.checkAndCreateTask create dlock error", exception);
            errMsgSj.add(HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo(RequestContext.get().getTraceId()));
        }
        if (calTaskDy != null) {
            // The saved task is reloaded from the database after the lock is released, so callers
            // get the stored state. A task that does not load gives null.
            return SINSURTASK_HELPER.loadDynamicObject(new QFilter("id", "=", calTaskDy.getLong("id")).toArray());
        }
        return calTaskDy;
    }

    /**
     * 生成社保任务实体
     * @param sinsurPeriod 社保期间实体
     * @param welfarePayer 福利发薪方
     * @param launchDyObj 需要复制的扩展任务实体，可以为null
     * @param welfareTypeIdSet 保障险种id集合
     * @return 社保任务实体
     */
    private static DynamicObject generateCalTaskDy(DynamicObject sinsurPeriod, DynamicObject welfarePayer, DynamicObject launchDyObj, Set<Long> welfareTypeIdSet) {
        DynamicObjectType calTaskType = EntityMetadataCache.getDataEntityType("hcsi_sinsurtask");
        DynamicObject calTaskDy = (DynamicObject) calTaskType.createInstance();
        // The template is copied first, so the fixed fields set afterwards always override its
        // values. The new id comes from t_hcsi_sinsurtask.
        if (launchDyObj != null) {
            HRDynamicObjectUtils.copy(launchDyObj, calTaskDy);
        }
        calTaskDy.set("taskstatus", "0");
        calTaskDy.set("creator_id", RequestContext.get().getCurrUserId());
        calTaskDy.set("createtime", new Date());
        calTaskDy.set("personcount", 0);
        calTaskDy.set("id", DB.genLongId("t_hcsi_sinsurtask"));
        calTaskDy.set("sinsurperiod", sinsurPeriod);
        calTaskDy.set("welfarepayer", welfarePayer);
        calTaskDy.set("pushstatus", "0");
        calTaskDy.set("pushcount", 0);
        calTaskDy.set("org_id", welfarePayer.getLong("org.id"));

        DynamicObjectCollection welfarePayers;
        // The payer goes into the theory or the actual payer collection, according to the remote
        // theory-payer setting.
        if (SocialInsuranceCalHelper.isDependonOnTheoryPayer()) {
            welfarePayers = calTaskDy.getDynamicObjectCollection("theorywelfarepayer");
        } else {
            welfarePayers = calTaskDy.getDynamicObjectCollection("actualwelfarepayer");
        }
        // 福利发薪方
        welfarePayers.addNew().set("fbasedataid_id", welfarePayer.getLong("id"));

        // A non-empty type set replaces any welfare types copied from the template. An empty or
        // null set keeps them.
        if (welfareTypeIdSet != null && !welfareTypeIdSet.isEmpty()) {
            DynamicObjectCollection welfareType = calTaskDy.getDynamicObjectCollection("welfaretype");
            welfareType.clear();
            welfareTypeIdSet.forEach(
                welfareTypeId -> welfareType.addNew().set("fbasedataid_id", ObjectConverter.convert(welfareTypeId, Long.class)));
        }
        return calTaskDy;
    }

    /**
     * Recomputes the task and push status of the given tasks from all their calperson details,
     * then saves the tasks. Statuses are gathered per task into sets, so only the distinct values
     * matter, not their counts.
     */
    public static void updateSinsurTaskCalStatus(Collection<Long> taskIds) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        List<Long> currTaskIds = new ArrayList<>(taskIds);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("sinsurtask.id,calstatus,pushstatus",
            new QFilter[] { new QFilter("sinsurtask", "in", currTaskIds) });

        // 用于存储社保任务的各个计算状态和推送状态
        Map<Long, Set<String>> calStatuses = new HashedMap(currTaskIds.size());
        Map<Long, Set<String>> pushStatuses = new HashedMap(currTaskIds.size());

        // 阶段一：遍历计算详情列表，按照社保任务分组，统计出所有的状态
        for (DynamicObject calPerson : calPersons) {
            Set<String> calStatusSet =
                calStatuses.computeIfAbsent(calPerson.getLong("sinsurtask.id"), key -> new HashSet<>(3));
            Set<String> pushStatusSet =
                pushStatuses.computeIfAbsent(calPerson.getLong("sinsurtask.id"), key -> new HashSet<>(4));
            String calStatus = calPerson.getString("calstatus");
            String pushStatus = calPerson.getString("pushstatus");
            calStatusSet.add(calStatus);
            pushStatusSet.add(pushStatus);
        }
        helper.setEntityName("hcsi_sinsurtask");
        DynamicObject[] sinsurTasks = helper.load("id,taskstatus,pushstatus",
            new QFilter[] { new QFilter("id", "in", currTaskIds) });
        // 阶段二：更新对应社保任务的状态
        for (DynamicObject sinsurTask : sinsurTasks) {
            // Example: details {2,2} give "2", details {2,0} give "0", and a task with no details
            // gets "0".
            Set<String> calStatusSet = calStatuses.getOrDefault(sinsurTask.getLong("id"), Collections.emptySet());
            // 当任务只有一种状态且该状态是 已审核 时，将任务计算状态设置为 已审核，否则一律设置为 未审核
            if (calStatusSet.size() == 1 && calStatusSet.contains("2")) {
                sinsurTask.set("taskstatus", "2");
            } else {
                sinsurTask.set("taskstatus", "0");
            }
            Set<String> pushStatusSet = pushStatuses.getOrDefault(sinsurTask.getLong("id"), Collections.emptySet());
            // All "pushed" gives "2" and no details gives "0". A mix of push values leaves the
            // task's push status unchanged.
            if (pushStatusSet.size() == 1 && pushStatusSet.contains("pushed")) {
                // 当任务只有一种状态且该状态是 已推送 时，将任务推送状态也更新为 已推送
                sinsurTask.set("pushstatus", "2");
            } else if (pushStatusSet.isEmpty()) {
                // 没有明细时推送状态更新为 未推送
                sinsurTask.set("pushstatus", "0");
            }
        }
        helper.save(sinsurTasks);
    }

    /**
     * Type "1" gets the prefix "i", type "2" the prefix "s", and any other type no prefix.
     * Example: a type "2" sum item with id 88 gives "s88", matching the key assembleSumItemData
     * writes.
     */
    public static String getColumnKey(InsuredStandard insuredStandard) {
        if (insuredStandard == null) {
            return null;
        }
        return ("1".equals(insuredStandard.getType()) ? "i" : ("2".equals(insuredStandard.getType()) ? "s" : "")) + insuredStandard.getInsuredItemId();
    }

    /**
     * Runs the operation locally with validation ignored. Returns all error and validation
     * messages joined without a separator, or null when there are none. Permission checks are
     * skipped unless the extend map has skipCheckDataPermission "1", in which case the
     * save-permission check flags are set instead. The extend map, empty if null, is passed
     * Base64-serialized under SaveTaskExtendParams.
     */
    private static String localInvokeOperation(String opKey, List<DynamicObject> entityDatas, Map<String, Object> extendTaskParamForSaveTask) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        // 根据扩展参数中 skipCheckDataPermission字段判断是否需要跳过 数据权限校验，默认跳过
        boolean skipCheckDataPermission = extendTaskParamForSaveTask == null
            || !"1".equals(extendTaskParamForSaveTask.get("skipCheckDataPermission"));
        if (skipCheckDataPermission) {
            option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
            option.setVariableValue("ishasright", Boolean.TRUE.toString());
        } else {
            option.setVariableValue("PERM_IGNORE_CHECKAPP", Boolean.TRUE.toString());
            option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", Boolean.TRUE.toString());
        }
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        if (extendTaskParamForSaveTask == null) {
            extendTaskParamForSaveTask = new HashMap<>(0);
        }
        option.setVariableValue("SaveTaskExtendParams", SerializationUtils.serializeToBase64(extendTaskParamForSaveTask));
        OperationResult tempOpResult =
            new OperationServiceImpl().localInvokeOperation(opKey, entityDatas.toArray(new DynamicObject[0]), option);
        List<String> messages =
            tempOpResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(messages)) {
            String errMsg = String.join("", messages);
            log.error("SIT_HCSI_SINSURTASK SocialInsuranceCalHelper.localInvokeOperation error: {}", errMsg);
            return errMsg;
        }
        return null;
    }
}
