/*
 * Checks the inputs of a social insurance or welfare calculation request and records each rejected
 * input as an error entry on an ApiResult. The filter methods query periods, welfare payers,
 * welfare types and tasks through HRBaseServiceHelper. They either fill a map the caller supplies
 * or shrink the caller's collections in place to the ids that are valid. Every failure is built by
 * getDetailErrorInfo and appended by the private setApiResult to data.errInfo, so repeated calls
 * on one ApiResult add up in a single JSONArray. The class also takes a task mutex before
 * calculation and resolves the current form view from a page id.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保/福利缴次试算的校验服务
 *
 */
public class SocialInsuranceCalFilterHelper {
  /**
   * 日志信息
   */
  private static final Log log = LogFactory.getLog(AbsCalService.class);

  /**
   * 社保期间辅助接口
   */
  private static final HRBaseServiceHelper PERIOD_HELPER = new HRBaseServiceHelper("sitbs_sinsurperiod");

  /**
   * 福利发放主体信息辅助接口
   */
  private static final HRBaseServiceHelper INSURED_COMPANY_HELPER = new HRBaseServiceHelper("sitbs_welfarepayer");

  /**
   * 社保档案任务辅助接口
   */
  private static final HRBaseServiceHelper INSURED_TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

  /**
   * Private, so the helper is only used through its static methods.
   */
  private SocialInsuranceCalFilterHelper() {
    // 空构造方法
  }

  /**
   * 设置任务相关的响应API信息
   *
   * @param apiResult              响应对象
   * @param errMsg                 错误提示
   * @param calApiResultErrInfoEnum 错误信息条目
   * @param periodId               服务期间
   * @param welfarePayerId         福利发放主体
   * @param taskId                 任务ID
   */
  public static void setApiResultForTask(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum calApiResultErrInfoEnum, String errorLevel,
                                         Long periodId, Long welfarePayerId, Long taskId) {
    // Passes a null file-id collection, so the entry gets a taskId key but never a sinSurFileIds
    // key.
    setApiResultForTask(apiResult, errMsg, calApiResultErrInfoEnum, errorLevel, periodId, welfarePayerId, taskId, null);
  }

  /**
   * 设置任务相关的响应API信息
   *
   * @param apiResult              响应对象
   * @param errMsg                 错误提示
   * @param calApiResultErrInfoEnum 错误信息条目
   * @param periodId               服务期间
   * @param welfarePayerId         福利发放主体
   * @param taskId                 任务ID
   * @param sinSurFileIds          档案IDS
   */
  public static void setApiResultForTask(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum calApiResultErrInfoEnum,
                                         String errorLevel, Long periodId, Long welfarePayerId, Long taskId, Collection<Long> sinSurFileIds) {
    // The base entry carries errorCode, a one-element errorMsgs list, errorLevel, periodId and
    // companyId; taskId is added on top of these.
    JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(), errMsg, errorLevel, periodId, welfarePayerId);
    detailInfo.put("taskId", taskId);
    if (sinSurFileIds != null && !sinSurFileIds.isEmpty()) {
      // The ids are copied into a new ArrayList, so the entry always holds a list whatever the
      // caller's collection type, and later changes to the caller's collection do not reach it.
      detailInfo.put("sinSurFileIds", new ArrayList<>(sinSurFileIds));
    }
    // Appends to the shared errInfo array and marks the whole result failed.
    setApiResult(apiResult, detailInfo);
  }

  /**
   * 设置ApiResult值
   *
   * @param apiResult              响应对象
   * @param errMsg                 错误提示
   * @param calApiResultErrInfoEnum 错误信息条目
   * @param periodId               服务期间
   * @param welfarePayerId         福利发放主体
   */
  public static void setApiResult(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum calApiResultErrInfoEnum, String errorLevel,
                                  Long periodId, Long welfarePayerId) {
    // Same shape as the task variant, but the entry has no taskId key.
    JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(), errMsg, errorLevel, periodId, welfarePayerId);
    setApiResult(apiResult, detailInfo);
  }

  /**
   * 设置ApiResult值, 福利档案计算使用
   *
   * @param apiResult              响应对象
   * @param errMsg                 错误提示
   * @param calApiResultErrInfoEnum 错误信息条目
   * @param periodId               服务期间
   * @param welfarePayerId         福利发放主体
   * @param sinSurFileId           福利档案ID
   */
  public static void setApiResult(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum calApiResultErrInfoEnum, String errorLevel,
                                  Long periodId, Long welfarePayerId, Long sinSurFileId) {
    // Adds a sinSurFileId key so a failure can be traced to one welfare file.
    JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(), errMsg, errorLevel, periodId, welfarePayerId, sinSurFileId);
    setApiResult(apiResult, detailInfo);
  }

  /**
   * 获取错误提示信息
   *
   * @param errorCode      错误码
   * @param errorMsg       错误信息
   * @param periodId       服务期间
   * @param welfarePayerId 福利发放主体
   * @return 错误详情
   */
  public static JSONObject getDetailErrorInfo(String errorCode, String errorMsg, String errorLevel, Long periodId, Long welfarePayerId) {
    // Wraps the single message in a one-element list, so errorMsgs is a list in every entry
    // whichever overload built it.
    return getDetailErrorInfo(errorCode, Collections.singletonList(errorMsg), errorLevel, periodId, welfarePayerId);
  }

  public static JSONObject getDetailErrorInfo(String errorCode, String errorMsg, String errorLevel, Long periodId, Long welfarePayerId, Long sinSurFileId) {
    return getDetailErrorInfo(errorCode, Collections.singletonList(errorMsg), errorLevel, periodId, welfarePayerId, sinSurFileId);
  }

  /**
   * 获取API结构-错误详情信息
   *
   * @param errorCode      错误码
   * @param errorMsgs      错误信息
   * @param periodId       服务期间
   * @param welfarePayerId 福利发放主体
   * @return 错误详情
   */
  public static JSONObject getDetailErrorInfo(String errorCode, List<String> errorMsgs, String errorLevel, Long periodId, Long welfarePayerId) {
    // Fresh object per call; the welfare payer id is stored under the key companyId, which is the
    // key consumers of errInfo must read.
    JSONObject detailInfo = new JSONObject();
    detailInfo.put("errorCode", errorCode);
    detailInfo.put("errorMsgs", errorMsgs);
    detailInfo.put("errorLevel", errorLevel);
    detailInfo.put("periodId", periodId);
    detailInfo.put("companyId", welfarePayerId);
    return detailInfo;
  }

  /**
   * 获取API结构-错误详情信息
   *
   * @param errorCode      错误码
   * @param errorMsgs      错误信息
   * @param periodId       服务期间
   * @param welfarePayerId 福利发放主体
   * @param sinSurFileId   福利档案ID
   * @return 错误详情
   */
  public static JSONObject getDetailErrorInfo(String errorCode, List<String> errorMsgs, String errorLevel, Long periodId, Long welfarePayerId, Long sinSurFileId) {
    // Builds the common five keys first and then adds sinSurFileId, so both overloads produce the
    // same base layout.
    JSONObject detailInfo = getDetailErrorInfo(errorCode, errorMsgs, errorLevel, periodId, welfarePayerId);
    detailInfo.put("sinSurFileId", sinSurFileId);
    return detailInfo;
  }

  /**
   * 设置校验错误的API表示
   *
   * @param apiResult  API风格的响应
   * @param detailInfo 异常详情信息
   */
  private static void setApiResult(ApiResult apiResult, JSONObject detailInfo) {
    // Every appended entry flips the whole result to failed, including "tips" level entries such
    // as mutex conflicts. The top-level message is blanked and the code fixed to "fail", so the
    // specific code lives only inside each entry.
    apiResult.setSuccess(false);
    apiResult.setMessage("");
    apiResult.setErrorCode("fail");
    // The cast assumes data is either unset or already a JSONObject; any other type left in data
    // throws ClassCastException here.
    JSONObject data = (JSONObject) apiResult.getData();
    if (data == null) {
      data = new JSONObject();
    }
    // Set back every time so that a newly created object becomes attached to the result.
    apiResult.setData(data);

    // Reusing an existing array is what lets entries from several checks accumulate on one result;
    // 10 is only the initial capacity.
    JSONArray errInfo = data.getJSONArray("errInfo");
    if (errInfo == null) {
      errInfo = new JSONArray(10);
    }
    errInfo.add(detailInfo);
    // The put is needed when the array was just created; for an existing array it re-stores the
    // same instance.
    data.put("errInfo", errInfo);
  }

  /**
   * 过滤并获取有效的服务期间
   *
   * @param calType       发起类型
   * @param periodIds     服务期间IDS
   * @param periodIdAndInfoMap 提取有效服务期间的信息Map
   * @param apiResult     Api风格的操作结果
   */
  public static void filterValidPeriods(String calType, Collection<Long> periodIds, Map<Long, DynamicObject> periodIdAndInfoMap, ApiResult apiResult) {
    // With no ids, nothing is queried, the map is left as it was and no error is recorded.
    if (CollectionUtils.isEmpty(periodIds)) {
      return;
    }

    // Requested ids, plus the enable/audited restriction unless calType is "3", plus periodtype
    // equal to 1010.
    QFilter filter = new QFilter("id", "in", periodIds);
    filterEnableAndAuditedData(calType, filter);
    filter.and("periodtype", "=", 1010L);

    DynamicObject[] periodDys = PERIOD_HELPER.loadDynamicObjectArray(filter.toArray());

    // Fills the caller's map keyed by id; this map is the method's output of valid periods.
    Arrays.stream(periodDys).forEach(periodDy -> periodIdAndInfoMap.put(periodDy.getLong("id"), periodDy));

    // Invalid ids are the requested ids minus every key in the map, so keys the caller put there
    // earlier also count as valid. Example: ids {1,2,3}, the query returns 1 and 3, so the invalid
    // set is {2}.
    Set<Long> invalidPeriodIdSet = new HashSet<>(periodIds.size());
    invalidPeriodIdSet.addAll(periodIds);

    invalidPeriodIdSet.removeAll(periodIdAndInfoMap.keySet());

    // With calType "2" the map is still filled but invalid ids are dropped silently. Otherwise
    // each invalid id gets its own PERIOD_ID_INVALID entry with companyId null. In the example
    // above, that is one entry for period 2.
    if (!"2".equals(calType) && !invalidPeriodIdSet.isEmpty()) {
      // 发起类型为2时不记录无效期间的错误
      invalidPeriodIdSet.forEach(periodId -> {
        JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.PERIOD_ID_INVALID.getErrCode(), CalApiResultErrInfoEnum.PERIOD_ID_INVALID.getErrInfo(), "error", periodId, null);
        setApiResult(apiResult, detailInfo);
      });
    }
  }

  /**
   * 设置过滤条件，过滤掉禁用和未审核的数据
   *
   * @param calType 发起类型
   * @param filter  生成的过滤器
   */
  private static void filterEnableAndAuditedData(String calType, QFilter filter) {
    // calType "3" also loads disabled and unaudited records. Every other value, including null,
    // requires enable "1" and status "C".
    if (!"3".equals(calType)) {
      filter.and("enable", "=", "1");
      filter.and("status", "=", "C");
    }
  }

  /**
   * 过滤并获取有效的福利发放主体
   *
   * @param calType               发起类型
   * @param insureCompanyIds      福利发放主体IDS
   * @param insureCompanyIdAndInfoMap 提取有效福利发放主体的信息Map  入参
   * @param apiResult             Api风格的操作结果
   */
  public static void filterValidInsuredCompanies(String calType, Collection<Long> insureCompanyIds,
                                                 Map<Long, DynamicObject> insureCompanyIdAndInfoMap, ApiResult apiResult) {
    // With no ids, nothing is queried and no error is recorded.
    if (CollectionUtils.isEmpty(insureCompanyIds)) {
      return;
    }

    QFilter filter = new QFilter("id", "in", insureCompanyIds);
    filterEnableAndAuditedData(calType, filter);

    // Unlike periods, no type restriction applies; only id and the enable/audited rule.
    DynamicObject[] insuredCompanyDys = INSURED_COMPANY_HELPER.loadDynamicObjectArray(filter.toArray());
    Arrays.stream(insuredCompanyDys).forEach(insuredCompanyDy -> insureCompanyIdAndInfoMap.put(insuredCompanyDy.getLong("id"), insuredCompanyDy));

    Set<Long> invalidCompanyIdSet = new HashSet<>(insureCompanyIds.size());
    invalidCompanyIdSet.addAll(insureCompanyIds);
    // Same set difference as for periods. Example: ids {5,6} with only 5 found leaves {6}.
    invalidCompanyIdSet.removeAll(insureCompanyIdAndInfoMap.keySet());

    if (!"2".equals(calType) && !invalidCompanyIdSet.isEmpty()) {
      // 发起类型为2时不记录无效福利发放主体的错误
      invalidCompanyIdSet.forEach(insureCompanyId -> {
        // Entries for payers carry a null periodId and the payer id as companyId.
        JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.COMPANY_ID_ERROR.getErrCode(), CalApiResultErrInfoEnum.COMPANY_ID_ERROR.getErrInfo(), "error", null,
            insureCompanyId);
        setApiResult(apiResult, detailInfo);
      });
    }
  }

  /**
   * 过滤并获取有效的福利类型
   *
   * @param calType           发起类型
   * @param welfareTypeIdSet 福利类型IDS (并-入参/出参)
   * @param periodIds         服务期间IDS (并-入参/出参)
   * @param insureCompanyIds  福利发放主体IDS (并-入参/出参)
   * @param apiResult         Api风格的操作结果 (并-入参/出参)
   */
  public static void filterValidWelfareTypes(String calType, Collection<Long> welfareTypeIdSet, Collection<Long> periodIds,
                                             Collection<Long> insureCompanyIds, ApiResult apiResult) {
    // When no welfare types are given, no check runs at all and the other collections are
    // untouched.
    if (!CollectionUtils.isEmpty(welfareTypeIdSet)) {
      QFilter filter = new QFilter("id", "in", welfareTypeIdSet);
      filterEnableAndAuditedData(calType, filter);

      HRBaseServiceHelper welfareTypeHelper = new HRBaseServiceHelper("sitbs_welfaretype");
      // Only the id column is read, because only existence is checked.
      DynamicObjectCollection welfareTypes = welfareTypeHelper.queryOriginalCollection("id", filter.toArray());

      Set<Long> existWelfareTypeIdSet = welfareTypes.stream().map(welfareType -> welfareType.getLong("id")).collect(Collectors.toSet());
      // Replaces the caller's collection in place with the ids that exist, so it must be mutable;
      // invalid ids are removed without any error entry.
      welfareTypeIdSet.clear();
      welfareTypeIdSet.addAll(existWelfareTypeIdSet);

      // Errors are raised only when no welfare type survives. One entry is added per period and
      // payer pair, e.g. 2 periods × 3 payers gives 6 entries. Both collections are then cleared
      // so later steps process nothing. The loops must run before the clears.
      if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
        for (Long periodId : periodIds) {
          for (Long insureCompanyId : insureCompanyIds) {
            JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.WELFARE_TYPE_INVALID.getErrCode(), CalApiResultErrInfoEnum.WELFARE_TYPE_INVALID.getErrInfo(), "error",
                periodId, insureCompanyId);
            setApiResult(apiResult, detailInfo);
          }
        }
        periodIds.clear();
        insureCompanyIds.clear();
      }
    }
  }

  /**
   * 过滤状态为已关闭的任务
   *
   * @param taskDys  任务Dys，入参/出参
   * @param apiResult 操作结果
   * @return 被过滤掉的任务IDS
   */
  public static Set<Long> filterCallingTask(Collection<DynamicObject> taskDys, ApiResult apiResult) {
    // A null input returns an immutable empty set, so callers must not add to the returned set in
    // that case.
    if (taskDys == null) {
      return Collections.emptySet();
    }
    Set<Long> invalidTaskIds = new HashSet<>(10);

    // An explicit iterator is used so iterator.remove can delete from the caller's collection
    // during the loop. Removing through the collection inside a for-each would fail on the
    // standard collections.
    for (Iterator<DynamicObject> iterator = taskDys.iterator(); iterator.hasNext(); ) {
      DynamicObject taskDy = iterator.next();
      // Tasks whose taskstatus is "1" are reported with CAL_TASK_CLOSED and the task number,
      // collected by id and removed from taskDys.
      if ("1".equals(taskDy.getString("taskstatus"))) {
        setApiResult(apiResult, CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo(taskDy.getString("number")), CalApiResultErrInfoEnum.CAL_TASK_CLOSED,
            "error", taskDy.getLong("sinsurperiod.id"), taskDy.getLong("welfarepayer.id"));
        invalidTaskIds.add(taskDy.getLong("id"));
        iterator.remove();
      }
    }

    return invalidTaskIds;
  }

  /**
   * 指定服务期间和福利发放主体，获取相关的福利档案任务.
   *
   * @param periodIds         服务期间IDS
   * @param insureCompanyIds 福利发放主体IDS
   * @return {@link Table}
   */
  public static Table<Long, Long, List<DynamicObject>> getInsurTasksBy(Collection<Long> periodIds, Collection<Long> insureCompanyIds) {
    // Rows are period ids, columns are welfare payer ids, and each cell holds every task for that
    // pair.
    Table<Long, Long, List<DynamicObject>> periodIdCompanyIdAndTaskDyTable = HashBasedTable.create();

    QFilter qFilter = new QFilter("welfarepayer", "in", insureCompanyIds);
    qFilter.and("sinsurperiod", "in", periodIds);

    DynamicObject[] insuranceTaskDys = INSURED_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    for (DynamicObject insuranceTaskDy : insuranceTaskDys) {
      // Several tasks for the same period and payer pair go into one list, in load order.
      List<DynamicObject> taskList = periodIdCompanyIdAndTaskDyTable.get(insuranceTaskDy.getLong("sinsurperiod.id"),
          insuranceTaskDy.getLong("welfarepayer.id"));
      if (taskList == null) {
        taskList = new ArrayList<>(10);
        // The list is stored only when the cell is new; later adds change that same list inside
        // the table.
        periodIdCompanyIdAndTaskDyTable.put(insuranceTaskDy.getLong("sinsurperiod.id"),
            insuranceTaskDy.getLong("welfarepayer.id"),
            taskList);
      }
      taskList.add(insuranceTaskDy);
    }

    return periodIdCompanyIdAndTaskDyTable;
  }

  /**
   * 校验不存在福利档案的情形
   *
   * @param taskDy      任务对象，期间+福利发放主体对应无福利档案，对应的任务为空
   * @param apiResult 操作结果
   */
  public static void setApiResultForFile(DynamicObject taskDy, ApiResult apiResult) {
    // Both references must be loaded, because their names and ids are read below without null
    // checks.
    DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
    DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
    String taskNumber = taskDy.getString("number");

    String errMsg;
    CalApiResultErrInfoEnum calApiResultErrInfoEnum;
    // An empty task number selects the period-and-payer message with the arguments (payer name,
    // period name). A non-empty number selects the per-task message with the arguments (number,
    // payer name, period name). The argument order has to match each template.
    if (HRStringUtils.isEmpty(taskNumber)) {
      calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED;
      errMsg = calApiResultErrInfoEnum.getErrInfo(insuredCompanyDy.getString("name"),
          periodDy.getString("name"));
    } else {
      calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK;
      errMsg = calApiResultErrInfoEnum.getErrInfo(
          taskNumber, insuredCompanyDy.getString("name"), periodDy.getString("name"));
    }

    // Reported with a null companyId/periodId never; both ids come from the task's references.
    setApiResult(apiResult, errMsg, calApiResultErrInfoEnum, "error", periodDy.getLong("id"), insuredCompanyDy.getLong("id"));
  }

  /**
   * 当计算时增加互斥锁
   *
   * @param periodId  服务期间 ID
   * @param companyId 福利发放主体 ID
   * @param taskId    任务 ID
   * @param locker    操作标识
   * @param apiResult 操作结果
   * @return 是否加锁失败
   */
  public static boolean addMutexLock(Long periodId, Long companyId, Long taskId, String locker, ApiResult apiResult) {

    // The lock is keyed by the entity "hcsi_sinsurtask" and the task id as a string. periodId and
    // companyId are used only to fill the error entry.
    BaseResult<MutexLockInfo> require = MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(taskId), locker);
    if (!require.isSuccess()) {
      log.info("SocialInsuranceCalFilterHelper.addMutexLock: Mutex error, taskId is {}", taskId);
      setApiResult(apiResult, require.getMessage(), CalApiResultErrInfoEnum.EXISTS_MUTEX_LOCK, "tips",
          periodId, companyId);
    }
    // The result is inverted: true means the lock was not obtained and the caller should skip the
    // task. The entry is at "tips" level, but the result is still marked failed.
    return !require.isSuccess();
  }

  /**
   * 根据请求的 pageId 获取 view
   *
   * @param requestPageId 请求的 pageId
   * @return view
   */
  public static IFormView getCurrView(String requestPageId) {
    // A null or empty page id yields null. Otherwise the current session is marked as running on
    // the request thread before the view is looked up.
    if (SITStringUtils.isNotEmpty(requestPageId)) {
      SessionManager sm = SessionManager.getCurrent();
      sm.setRequestThread(true);
      return sm.getView(requestPageId);
    }
    return null;
  }
}
