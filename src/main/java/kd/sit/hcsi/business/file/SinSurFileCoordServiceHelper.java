/*
 * Keeps an employee's social-insurance files (entity hcsi_sinsurfile) in line with an HR
 * coordination bill. The helpers find earlier file versions to match, read a pay location from the
 * current file, save the file, revoke the save for one change event, and build lookup filters for
 * file fields. The save path runs in a fixed order: load the existing versions, resolve the bill
 * into field maps, apply the non-primary and version-cover rules, copy the fields, run the
 * before-operate handlers, save in a new transaction, then run the after-operate handlers. Results
 * are returned as a map holding "success" and an optional "message".
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.coordination.api.HrDataCoordBizService;
import kd.hr.hbp.business.coordination.api.ext.CoordBizFieldFilterGenerator;
import kd.hr.hbp.business.coordination.api.ext.CoordBizOldMatcher;
import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.hr.hbp.business.coordination.model.VerifBillDealWayEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.util.SITMServiceUtils;

import org.apache.commons.collections.MapUtils;

public class SinSurFileCoordServiceHelper {
  /**
   * Property keys read from the coordination bill. The two isprimary keys pair with the two rule
   * keys below, and the unpriassignRule and unpriempposRule checks use them.
   */
  private static final String EMP_POS_ORG_REL_PRIMARY = "coordruleparam.isprimary_c";
  private static final String ASSIGNMENT_PRIMARY = "coordruleparam.isprimary_b";
  private static final String UN_PRI_ASSIGN_RULE = "unpriassignrule_r33";
  private static final String UN_PRI_EMP_POS_RULE = "unpriempposrule_r33";
  private static final Log LOGGER = LogFactory.getLog(SinSurFileCoordServiceHelper.class);

  /**
   * 匹配已存在的运行实体
   *
   * @param verifBill 协调单据
   * @param targetFullEntities 目标运行实体（全路径）
   * @param matcher 匹配器
   * @return 已存在的目标运行实体对象, key=运行实体编码 value=运行实体对象
   */
  public static Map<String, List<DynamicObject>> matchExistBizObject(DynamicObject verifBill, List<String> targetFullEntities,
                                                                     CoordBizOldMatcher matcher) {
    // The map is keyed by entity code. Only "hcsi_sinsurfile" is ever put in it.
    Map<String, List<DynamicObject>> result = new HashMap<>(16);
    // Looks up the employee by the bill's employeev.boid. The save path instead uses
    // coordruleparam.employee.
    long employeeId = verifBill.getLong("employeev.boid");
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
    // The query returns every version whose datastatus is 0 or 1 and whose status is "C" or "E",
    // newest bsed first.
    DynamicObject[] lastBsedSinSurFiles = helper.load(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
        new QFilter[]{new QFilter("employee.id", "=", employeeId),
            new QFilter("datastatus", "in", Arrays.asList("0", "1"))
            ,new QFilter("status", "in", Arrays.asList("C", "E"))
        }, "bsed desc");
    // Drops every boid group that holds a current version with status "E". The groups that are
    // left stay in the order each boid was first seen.
    Map<Long, List<DynamicObject>> boidGroupMap = filterCurrentAbandoned(lastBsedSinSurFiles);
    List<DynamicObject> filteredFiles = new ArrayList<>(10);
    // Only non-current versions (iscurrentversion not "1") go on to the matcher.
    for (List<DynamicObject> group : boidGroupMap.values()) {
      for (DynamicObject file : group) {
        if (!"1".equals(file.getString("iscurrentversion"))) {
          filteredFiles.add(file);
        }
      }
    }
    // Grouping by boid breaks the query's global bsed order, so the list is sorted again. Example:
    // boid A has bsed day 30 and day 10, boid B has day 20. After grouping the list reads 30, 10,
    // 20. Sorting turns it into 30, 20, 10. Two rows count as equal when either bsed is null.
    filteredFiles.sort((a, b) -> {
      Date bsedA = a.getDate("bsed");
      Date bsedB = b.getDate("bsed");
      if (bsedA != null && bsedB != null) {
        return bsedB.compareTo(bsedA);
      }
      return 0;
    });
    // The matcher receives the prepared candidates and the bill, and chooses which old versions
    // count as existing.
    List<DynamicObject> matchLastBsedSinSurFiles = matcher.match(filteredFiles.toArray(new DynamicObject[0]), verifBill);
    result.put("hcsi_sinsurfile", matchLastBsedSinSurFiles);
    return result;
  }

  /**
   * Groups the file rows by boid in a LinkedHashMap, which keeps the order of the incoming array.
   * Removal goes through the entry iterator, so the map is changed safely while it is walked. One
   * matching row is enough to drop its whole group, and the break stops the scan of that group.
   */
  private static Map<Long, List<DynamicObject>> filterCurrentAbandoned(DynamicObject[] lastBsedSinSurFiles) {
    Map<Long, List<DynamicObject>> boidGroupMap = new LinkedHashMap<>(16);
    for (DynamicObject file : lastBsedSinSurFiles) {
      long boid = file.getLong("boid");
      boidGroupMap.computeIfAbsent(boid, k -> new ArrayList<>(10)).add(file);
    }
    Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = boidGroupMap.entrySet().iterator();
    while (iterator.hasNext()) {
      List<DynamicObject> group = iterator.next().getValue();
      for (DynamicObject file : group) {
        if (("1".equals(file.getString("iscurrentversion"))) &&
            ("E".equals(file.getString("status")))) {
          iterator.remove();
          break;
        }
      }
    }
    return boidGroupMap;
  }

  /**
   * 从员工当前版本的社保档案获取缴纳地
   * @param employeeId 员工id
   * @return 缴纳地，无法确定时为null
   */
  public static DynamicObject getWelfarepayerFromExistsSinSurFile(Long employeeId){
    // Only current versions with status "C" are read, ordered by bsed descending, so index 0
    // always holds the latest effective date.
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
    DynamicObject[] lastBsedSinSurFiles = helper.load(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
        new QFilter[]{new QFilter("employee.id", "=", employeeId),
            new QFilter("iscurrentversion", "=", "1")
            ,new QFilter("status", "=", "C")
        }, "bsed desc");
    if(lastBsedSinSurFiles.length == 0){
      // 员工无社保档案，缴纳地会是空
      return null;
    }else if(lastBsedSinSurFiles.length == 1){
      // 员工只有一个社保档案，直接取其缴纳地
      return lastBsedSinSurFiles[0].getDynamicObject("welfarepayer");
    }else{
      // 最新的两个档案生效日期相同时无法确定缴纳地，不带出
      // lastBsedSinSurFiles的查询已经对bsed降序排序，所以这里取前两个即可
      Date bsed0 = lastBsedSinSurFiles[0].getDate("bsed");
      Date bsed1 = lastBsedSinSurFiles[1].getDate("bsed");
      // Both bsed values are dereferenced directly, so the two newest rows must have a bsed. When
      // the dates are equal, the method falls through to the final null.
      if(bsed0.compareTo(bsed1) != 0){
        return lastBsedSinSurFiles[0].getDynamicObject("welfarepayer");
      }
    }
    return null;
  }
  /**
   * 保存运行实体
   *
   * @param verifBill 协调单据
   * @param context 协调上下文
   * @return 保存结果
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> saveBizObject(DynamicObject verifBill, CoordBizContext context) {
    // Starts optimistic. Every failure branch below overwrites "success" with FALSE and adds
    // "message".
    Map<String, Object> result = new HashMap<>(16);
    result.put("success", Boolean.TRUE);


    // The bill's welfarepayer_r31 picks out which of the employee's current files this save
    // belongs to.
    long welfarePayerId = verifBill.getLong("welfarepayer_r31.id");

    DynamicObject employee = verifBill.getDynamicObject("coordruleparam.employee");
    long employeeBoId = employee.getLong("id");

    try {
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
      // Finds current, enabled, valid-status files of this employee for this pay location whose
      // status is not "E".
      DynamicObject[] oldBoFiles = serviceHelper.load(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
          new QFilter[]{new QFilter("employee.id", "=", employeeBoId),
              new QFilter("status", "!=", "E"),
              new QFilter("enable", "=", "1"),
              new QFilter("iscurrentversion", "=", "1"),
              new QFilter("datastatus", "in", SITBaseConstants.getValidStatus()),
              new QFilter("welfarepayer", "=", welfarePayerId)
          });

      DynamicObject oldVersionFiles[] = new DynamicObject[0];
      if (!ArrayUtils.isEmpty(oldBoFiles)) {
        // The ids of those current rows are used as boid values, so the second load brings back
        // every version of each matched file.
        Set<Long> ids = Arrays.stream(oldBoFiles).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        oldVersionFiles =  serviceHelper.load(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
            new QFilter[]{new QFilter("boid", "in", ids)});
      }

      LOGGER.info("[oldFiles length={}] start saveBizObject。 ", oldVersionFiles.length);
      // Calls the hpdi service HpdiEmployeeCoordSubService.resolveVerifBillToMap. It returns a map
      // from entity code to a field-to-value map built from the bill.
      Map<String, Map<String, Object>> paramsOfEntity = (Map)SITMServiceUtils.invokeSWCService("hpdi", "HpdiEmployeeCoordSubService", "resolveVerifBillToMap", new Object[]{verifBill});

      //补充字段映射
      Map<String, Object> extraParam = paramsOfEntity.remove("hcsi_extraparam");

      boolean isNew = false;
      // Both rule checks run before any file is built. When one of them stops processing, only the
      // bill's dealresult changes in memory, and "success" stays TRUE.
      if(unpriassignRule(verifBill, result)){
        return result;
      }
      if(unpriempposRule(verifBill, result)){
        return result;
      }

      DynamicObject sinSurFile;
      // With no earlier versions, a fresh object is built. Its id comes from the table's id
      // generator, and isNew later selects the "save" operation.
      if (ArrayUtils.isEmpty(oldVersionFiles) ) {
        //无已有档案时新建对象
        sinSurFile = serviceHelper.generateEmptyDynamicObject();
        sinSurFile.set("id", DB.genLongId("t_hcsi_sinsurfile"));
        isNew = true;
      } else {
        // When the extra parameters give no versioncovertype, the cover type defaults to "1",
        // which rejects only strictly earlier dates.
        String versionCoverType = MapUtils.getString(extraParam, "versioncovertype", "1");
        LOGGER.info("[versionCoverType={}] start unpriassignRule。 ",versionCoverType);
        //按生效日期降序排序
        DynamicObject[] sortedFiles = Arrays.stream(oldVersionFiles).sorted((o1, o2) -> o2.getDate("bsed").compareTo(o1.getDate("bsed"))).toArray(DynamicObject[]::new);
        if(versionCover(verifBill, result, sortedFiles, versionCoverType)){
          return result;
        }
        // The newest version is the row that gets updated and saved through "saveafteraudit".
        sinSurFile = sortedFiles[0];
      }

      LOGGER.info("[sinSurFile isNew={}] start saveBizObject。 ", isNew);
      //字段映射值
      mapToDynamicObject(paramsOfEntity, "hcsi_sinsurfile", sinSurFile);

      //补充赋值主表部分字段
      setSinSurFileDefaultValue(verifBill, sinSurFile);
      //设置主表默认值,创建人及修改人
      setDefaultValue(sinSurFile);
      // The same entity map and paramsOfEntity instances go to the before-operate and
      // after-operate handlers. A handler therefore sees changes made by earlier ones.
      Map<String, DynamicObject> entityMap = Collections.singletonMap("hcsi_sinsurfile", sinSurFile);

      //数据保存前处理
      List<CoordBizSaveHandler> coordBizHandlers = context.handlersOf(CoordBizContext.CoordBizStage.BEFORE_OPERATE);
      if (!CollectionUtils.isEmpty(coordBizHandlers)) {
        Map<String, Object> res;
        // Handlers run in list order. The first result whose "success" is not Boolean.TRUE stops
        // the save before any transaction is opened, and its message is returned.
        for(Iterator<CoordBizSaveHandler> iterator = coordBizHandlers.iterator(); iterator.hasNext(); ) {
          CoordBizSaveHandler coordBizHandler = iterator.next();
          res = coordBizHandler.handle(entityMap, paramsOfEntity, verifBill, context);
          if (!Boolean.TRUE.equals(res.get("success"))) {
            result.put("success", Boolean.FALSE);
            result.put("message", res.get("message"));
            return result;
          }
        }
      }

      // The save runs in its own new transaction, apart from any transaction the caller holds. The
      // finally block always closes it.
      TXHandle required = TX.requiresNew();

      try {
        // If the save returns false, the transaction is marked for rollback, and the failure
        // details already in result are returned without running the after-operate handlers.
        if (saveBizObject(result, isNew, sinSurFile, verifBill)) {
          //数据保存后处理
          coordBizHandlers = context.handlersOf(CoordBizContext.CoordBizStage.AFTER_OPERATE);
          if (!CollectionUtils.isEmpty(coordBizHandlers)) {
            Map<String, Object> res;
            // The after-operate handlers run while the transaction is still open. They use the
            // same strict Boolean.TRUE test as the before-operate stage, and a refusal rolls the
            // save back.
            for(Iterator<CoordBizSaveHandler> iterator = coordBizHandlers.iterator(); iterator.hasNext(); ) {
              CoordBizSaveHandler coordBizHandler = iterator.next();
              res = coordBizHandler.handle(entityMap, paramsOfEntity, verifBill, context);
              if (!Boolean.TRUE.equals(res.get("success"))) {
                required.markRollback();
                result.put("success", Boolean.FALSE);
                result.put("message", res.get("message"));
                return result;
              }
            }

            return result;
          }
        } else {
          required.markRollback();
          return result;
        }
      } catch (Exception ex) {
        // Any exception from the save or from the handlers rolls back the transaction and reports
        // the exception's simple class name followed by its message.
        LOGGER.error("Error occurs when coordination HcsiEmployeeCoordBizService.saveBizObjects", ex);
        required.markRollback();
        result.put("success", Boolean.FALSE);
        result.put("message", ex.getClass().getSimpleName() + ":" + ex.getMessage());
        return result;
      } finally {
        required.close();
      }

      // This stage is reached only when no after-operate handlers existed. Here a failing handler
      // only records its message and ends the loop. A missing "success" counts as true.
      coordBizHandlers = context.handlersOf(CoordBizContext.CoordBizStage.AFTER_OPERATE);
      if (!CollectionUtils.isEmpty(coordBizHandlers)) {
        Map<String, Object> res;
        for(Iterator<CoordBizSaveHandler> iterator = coordBizHandlers.iterator(); iterator.hasNext(); ) {
          CoordBizSaveHandler coordBizHandler = iterator.next();
          res = coordBizHandler.handle(entityMap, paramsOfEntity, verifBill, context);
          if (!MapUtils.getBooleanValue(res, "success", true)) {
            result.put("message", res.get("message"));
            break;
          }
        }
      }
      return result;
    } catch (Exception e) {
      // Failures raised before the transaction, such as the loads, the service call or the
      // mapping, end here and record the failure with the exception message.
      LOGGER.error("Error occurs when saveBizObject",e);
      result.put("success", Boolean.FALSE);
      result.put("message",e.getMessage());
    }
    return result;
  }

  /**
   * 撤回方法
   *  首次入职则删除档案，其他不操作
   * @param verifBill 协调单据
   * @return 撤回结果
   */
  public static Map<String, Object> revoke(DynamicObject verifBill) {
    Map<String, Object> result = new HashMap<>(16);
    result.put("success", Boolean.TRUE);
    // A null bill counts as nothing to revoke and is reported as success.
    if (verifBill == null) {
      return result;
    }

    // A non-zero revokedbillid points at the bill being revoked. That bill is reloaded from the
    // same entity type, and all further checks use it.
    long revokedBillId = verifBill.getLong("revokedbillid");
    if (revokedBillId != 0L) {
      HRBaseServiceHelper verifherbs = new HRBaseServiceHelper(verifBill.getDataEntityType().getName());
      verifBill = verifherbs.loadOne(revokedBillId);
    }

    // Only bills whose dealresult equals DONE are acted on. Any other bill, or a reload that finds
    // nothing, returns plain success.
    if (verifBill != null && VerifBillDealResultEnum.DONE.getValue().equals(verifBill.getString("dealresult"))) {
      //只支持首次入职撤回
      if (verifBill.getLong("coordruleparam.chgevent_z.id") == 1010L) {
        DynamicObject employee = verifBill.getDynamicObject("coordruleparam.employee");
        long employeeBoId = employee.getLong("id");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Targets every current-version file of the employee whose status is not "E". No
        // pay-location filter is applied here.
        DynamicObject[] sinSurFiles = serviceHelper.load("id",
            new QFilter[] {new QFilter("employee.id", "=", employeeBoId),
                            new QFilter("iscurrentversion", "=", "1"),
                            new QFilter("status", "!=", "E")});
        if(ArrayUtils.isEmpty(sinSurFiles)) {
          return result;
        }

        OperationServiceImpl operationService = new OperationServiceImpl();
        Long[] addFileIds = Arrays.stream(sinSurFiles).map(ele -> ele.getLong("id")).toArray(Long[]::new);
        OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
        // Runs the "donothing_delete" operation with an option that lifts the permission limits. A
        // failed run is turned into a failure message by dealOperationResult.
        OperationResult operationResult = operationService.localInvokeOperation("donothing_delete",
            "hcsi_sinsurfile", addFileIds, operateOption);
        if (!operationResult.isSuccess()) {
          dealOperationResult(result, operationResult);
        }
      }else{
        result.put("success", Boolean.TRUE);
        result.put("message", ResManager.loadKDString("只支持首次入职撤回。", "SinSurFileCoordServiceHelper_1",
            "sit-hcsi-business", new Object[0]));
        return result;
      }
    }
    return result;
  }

  /**
   * Fills the caller's map and returns that same map. Keys already present are overwritten.
   * ctrlStrategy "7" selects the private filter rules, and any other value selects the non-private
   * ones.
   */
  public static Map<String, List<QFilter>> matchFilesForField(List<String> fullFiledKeys, Long orgId,
                                                              String ctrlStrategy, Map<String, List<QFilter>> result, CoordBizFieldFilterGenerator filterGenerator){
    if("7".equals(ctrlStrategy)){
      for(String fullFiledKey : fullFiledKeys){
        List<QFilter> extFilters = filterGenerator.generateFilters(fullFiledKey, orgId, "7");
        // A null from the generator means it adds nothing, so only the standard filters are
        // stored.
        if(extFilters == null){
          result.put(fullFiledKey, getPrivateFilter(fullFiledKey, orgId));
        }else{
          // When isReplaceStd is true, the generator's filters fully replace the standard ones for
          // that key.
          if(filterGenerator.isReplaceStd(fullFiledKey, orgId, "7")){
            result.put(fullFiledKey, extFilters);
          }else{
            List<QFilter> stdFilters = new ArrayList<>(getPrivateFilter(fullFiledKey, orgId));
            stdFilters.addAll(extFilters);
            result.put(fullFiledKey, stdFilters);
          }
        }
      }
    }else{
      for(String fullFiledKey : fullFiledKeys){
        List<QFilter> extFilters = filterGenerator.generateFilters(fullFiledKey, orgId, ctrlStrategy);
        if(extFilters == null){
          result.put(fullFiledKey, getNonPrivateFilter(fullFiledKey, orgId));
        }else{
          if(filterGenerator.isReplaceStd(fullFiledKey, orgId, ctrlStrategy)){
            result.put(fullFiledKey, extFilters);
          }else{
            List<QFilter> stdFilters = new ArrayList<>(getNonPrivateFilter(fullFiledKey, orgId));
            stdFilters.addAll(extFilters);
            result.put(fullFiledKey, stdFilters);
          }
        }
      }
    }
    return result;
  }

  /**
   * Runs after the field mapping, so every value set here wins over a mapped value.
   * welfarepayer_r31, coordruleparam.employee and salempposorgrel must be non-null, because they
   * are dereferenced directly.
   */
  private static void setSinSurFileDefaultValue(DynamicObject verifBill, DynamicObject sinSurFile) {
    DynamicObject welfarePayer = verifBill.getDynamicObject("welfarepayer_r31");
    long welfarePayerId = verifBill.getLong("welfarepayer_r31.id");
    long welfarePayerTheoryId = verifBill.getLong("welfarepayertheory_r31.id");

    Date bsled = verifBill.getDate("bsled_r31");
    // bsled is set to the system maximum date only when the bill has none. Otherwise the file
    // keeps whatever value it already has.
    if (bsled == null) {
      sinSurFile.set("bsled", HRDateTimeUtils.getSysMaxDate());
    }


    DynamicObject employee = verifBill.getDynamicObject("coordruleparam.employee");
    long employeeBoId = employee.getLong("id");

    // The employee is loaded again from hsbs_employee by id, so the file gets a full employee
    // object and not the bill's reference.
    sinSurFile.set("employee", queryEmployee(employeeBoId));
    sinSurFile.set("org", welfarePayer.get("org"));
    sinSurFile.set("manageregion", welfarePayer.get("country"));

    // A file is flagged as escrow staff when the actual pay location differs from the theoretical
    // one. Example: 100 and 200 give true. Equal ids, including both 0, give false.
    boolean isescrowstaff = welfarePayerId != welfarePayerTheoryId;
    sinSurFile.set("isescrowstaff", isescrowstaff);

    DynamicObject empposorgrel = verifBill.getDynamicObject("salempposorgrel");
    sinSurFile.set("empposorgrel", empposorgrel);
    // Assignment and admin org are taken from the bill's empposorgrel, so the three fields always
    // refer to the same relation.
    sinSurFile.set("assignment", empposorgrel.getDynamicObject("assignment"));
    sinSurFile.set("adminorg", empposorgrel.getDynamicObject("adminorg"));
  }

  private static void setDefaultValue(DynamicObject dynamicObject) {
    // The creator is set on new rows only; the modifier is set on every save.
    if (dynamicObject.get("creator") == null) {
      dynamicObject.set("creator", RequestContext.get().getCurrUserId());
    }
    dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
  }

  /**
   * Returns true on success. On failure it fills result through dealOperationResult and returns
   * false. The caller uses that value to decide whether to roll back.
   */
  private static boolean saveBizObject(Map<String, Object> result, boolean isNew, DynamicObject sinSurFile, DynamicObject verifBill) {
    OperationServiceImpl opImpl = new OperationServiceImpl();
    OperateOption operateOption = OperateOption.create();

    OperateOption fileSinSurStdOperateOption = OperateOption.create();
    String dealWay = verifBill.getString("dealway");
    // Manual handling keeps permission checks on (PERMISSION scene, with the save-permission check
    // required). Any other deal way sets the skip-permission flags instead. Both branches carry
    // isFromCoord and the bill id, so the operation can recognise a coordination call.
    if (VerifBillDealWayEnum.MANUAL_DEAL.getValue().equals(dealWay)) {
      operateOption.setVariableValue("scene", "PERMISSION");
      operateOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
      operateOption.setVariableValue("PERM_IGNORE_CHECKAPP", Boolean.TRUE.toString());
      operateOption.setVariableValue("isFromCoord", "true");
      operateOption.setVariableValue("verifBillId", verifBill.getString("id"));

      fileSinSurStdOperateOption.setVariableValue("scene", "PERMISSION");
      fileSinSurStdOperateOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
      fileSinSurStdOperateOption.setVariableValue("isFromCoord", "true");
      fileSinSurStdOperateOption.setVariableValue("verifBillId", verifBill.getString("id"));
    } else {
      operateOption.setVariableValue("ishasright", "true");
      operateOption.setVariableValue("skipCheckDataPermission", "true");
      operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
      operateOption.setVariableValue("isFromCoord", "true");
      operateOption.setVariableValue("verifBillId", verifBill.getString("id"));

      fileSinSurStdOperateOption.setVariableValue("ishasright", "true");
      fileSinSurStdOperateOption.setVariableValue("skipCheckDataPermission", "true");
      fileSinSurStdOperateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
      fileSinSurStdOperateOption.setVariableValue("isFromCoord", "true");
      fileSinSurStdOperateOption.setVariableValue("verifBillId", verifBill.getString("id"));
    }

    OperationResult saveResult;
    // A new file is saved through "save" with status "C". An existing version goes through
    // "saveafteraudit".
    if (isNew) {
      operateOption.setVariableValue("status", "C");
      saveResult = opImpl.localInvokeOperation("save", new DynamicObject[]{sinSurFile}, operateOption);
    } else {
      saveResult = opImpl.localInvokeOperation("saveafteraudit", new DynamicObject[]{sinSurFile}, operateOption);
    }

    if (!saveResult.isSuccess()) {
      LOGGER.info("saveBizObject sinSurFile fail");
      dealOperationResult(result, saveResult);
      return false;
    }

    return true;
  }

  /**
   * Sets success to FALSE. When validation or error infos exist, their messages are de-duplicated
   * and joined with the line separator. Example: "X", "X", "Y" become "X" and "Y" on two lines.
   * Otherwise the operation's overall message is used.
   */
  private static void dealOperationResult(Map<String, Object> result, OperationResult fileSinSurStdOperationResult) {
    result.put("success", Boolean.FALSE);
    List<IOperateInfo> allErrorOrValidateInfo = fileSinSurStdOperationResult.getAllErrorOrValidateInfo();
    if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
      result.put("message", fileSinSurStdOperationResult.getMessage());
    } else {
      result.put("message", allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage)
          .distinct()
          .collect(Collectors.joining(System.lineSeparator())));
    }
  }

  /**
   * Removes the entry as it copies, so paramsOfEntity no longer holds paramKey afterwards. A
   * missing entry leaves the object unchanged.
   */
  private static void mapToDynamicObject(Map<String, Map<String, Object>> paramsOfEntity, String paramKey, DynamicObject dynamicObject) {
    Map<String, Object> param = paramsOfEntity.remove(paramKey);
    if (param != null) {
      Iterator<Map.Entry<String, Object>> iterator = param.entrySet().iterator();
      while(iterator.hasNext()) {
        Map.Entry<String, Object> entry = iterator.next();
        dynamicObject.set(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * 非主任职时按规则检查是否不处理社保档案
   * @param verifBill 协调单据
   * @return true表示无需继续处理
   */
  private static boolean unpriassignRule(DynamicObject verifBill, Map<String, Object> result) {
    // When the assignment is not primary and the rule is empty or "2", the bill's dealresult is
    // set to "9" and true is returned, which makes the caller skip the file.
    long verifBillId = verifBill.getLong("id");
    LOGGER.info("[verifBillId={}] start unpriassignRule。 ",verifBillId);
    boolean isPrimary = verifBill.getBoolean(ASSIGNMENT_PRIMARY);
    LOGGER.info("[isPrimary={}] start unpriassignRule。 ",isPrimary);
    if (!isPrimary) {
      String unpriassignRule = verifBill.getString(UN_PRI_ASSIGN_RULE);
      LOGGER.info("[unpriassignRule={}] start unpriassignRule。 ",unpriassignRule);
      if (HRStringUtils.isEmpty(unpriassignRule) || "2".equals(unpriassignRule)) {
        verifBill.set("dealresult","9");
        return true;
      }
    }
    return false;
  }

  /**
   * 非主任职经历时按规则检查是否不处理社保档案
   * @param verifBill 协调单据
   * @return true表示无需继续处理
   */
  private static boolean unpriempposRule(DynamicObject verifBill, Map<String, Object> result) {
    // Works the same way as unpriassignRule, but reads the employee-position-org relation's
    // primary flag and its own rule field.
    long verifBillId = verifBill.getLong("id");
    LOGGER.info("[verifBillId={}] start unpriempposRule。 ",verifBillId);
    boolean isPrimary = verifBill.getBoolean(EMP_POS_ORG_REL_PRIMARY);
    LOGGER.info("[isPrimary={}] start unpriempposRule。 ",isPrimary);
    if (!isPrimary) {
      String unpriassignRule = verifBill.getString(UN_PRI_EMP_POS_RULE);
      LOGGER.info("[unpriassignRule={}] start unpriempposRule。 ",unpriassignRule);
      if (HRStringUtils.isEmpty(unpriassignRule) || "2".equals(unpriassignRule)) {
        verifBill.set("dealresult","9");
        return true;
      }
    }
    return false;
  }

  /**
   * 社保档案版本覆盖处理
   * @param verifBill 协调单据
   * @param result 处理结果
   * @param oldFiles 按生效日期降序排列的已有档案
   * @param versionCoverType 版本覆盖类型
   * @return true表示不允许覆盖
   */
  private static boolean versionCover(DynamicObject verifBill, Map<String, Object> result, DynamicObject[] oldFiles, String versionCoverType) {
    // bsed_r31 must be set, because it is dereferenced. oldFiles[0] must be the latest version.
    Date currentBsed = verifBill.getDate("bsed_r31");
    Date maxBsed = oldFiles[0].getDate("bsed");
    // Type "0" accepts only a strictly later date, while type "1" also accepts an equal one.
    // Example: with a latest date of day 10 and a new date of day 10, "0" rejects and "1" allows.
    // Any other type always allows.
    if ("0".equals(versionCoverType) && !currentBsed.after(maxBsed)) {
      result.put("success", Boolean.FALSE);
      result.put("message", ResManager.loadKDString("生效日期早于等于档案最新版本生效日期（{0}），不允许覆盖。",
          "SinSurFileCoordServiceHelper_2", "sit-hcsi-business", new Object[]{ HRDateTimeUtils.formatDate(maxBsed)}));
      return true;
    }else if ("1".equals(versionCoverType) && currentBsed.before(maxBsed)) {
      result.put("success", Boolean.FALSE);
      result.put("message", ResManager.loadKDString("生效日期早于档案最新版本生效日期（{0}），不允许覆盖。",
          "SinSurFileCoordServiceHelper_0", "sit-hcsi-business", new Object[]{ HRDateTimeUtils.formatDate(maxBsed)}));
      return true;
    }
    return false;
  }


  /**
   * 字段非私有化规则设置
   *
   * @param fullFiledKey 字段全路径（实体编码.字段编码.id）
   * @param orgId 单据的业务组织
   * @return 非私有的过滤条件
   */
  private static List<QFilter> getNonPrivateFilter(String fullFiledKey, Long orgId) {
    // Org permissions are read for the hcsi app on hcsi_sinsurfile. The constant filter 1=1 stands
    // for all orgs.
    HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("hcsi", "hcsi_sinsurfile");
    boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
    QFilter all = new QFilter("1", "=", 1);
    QFilter none = new QFilter("1", "!=", 1);
    // Keys are lower-cased with Locale.ROOT, so the matching ignores case. Unknown keys get an
    // empty filter list.
    switch (fullFiledKey.toLowerCase(Locale.ROOT)) {
      case "hcsi_sinsurfile.empgroup.id":
        return Arrays.asList(new QFilter("bussinessfield", "=", 107050L),
            HrDataCoordBizService.getEnableQFilter(), HrDataCoordBizService.getStatusQFilter());
      case "hcsi_sinsurfile.welfarepayer.id":
      case "hcsi_sinsurfile.welfarepayertheory.id":
      case "hcsi_sinsurfile.sinsurstd.id":
        // The three base-data fields share fixed country, enable and status filters. The org
        // filter is added only when the user lacks all-org permission.
        QFilter countyQFilter = new QFilter("country", "=", 1000001L);
        return Arrays.asList(countyQFilter, HrDataCoordBizService.getEnableQFilter(), HrDataCoordBizService.getStatusQFilter(),
            isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs()));
      case "hcsi_sinsurfile.org.id":
        return Collections.singletonList(isAllOrgPermission ? all : new QFilter("id", "in", permOrgs.getHasPermOrgs()));
      default:
        return Collections.emptyList();
    }
  }

  /**
   * 字段私有化规则设置
   *
   * @param fullFiledKey 字段全路径（实体编码.字段编码.id）
   * @param orgId 单据的业务组织
   * @return 私有化的过滤条件
   */
  private static List<QFilter> getPrivateFilter(String fullFiledKey, Long orgId) {
    // Permissions come from the hpdi app here. The org filter narrows the list to the bill's own
    // orgId: example, with permitted orgs {5, 7}, orgId 7 gives org = 7, and orgId 9 gives the
    // always-false 1 != 1.
    HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("hpdi", "hcsi_sinsurfile");
    boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
    QFilter all = new QFilter("1", "=", 1);
    QFilter none = new QFilter("1", "!=", 1);
    switch (fullFiledKey.toLowerCase(Locale.ROOT)) {
      case "hcsi_sinsurfile.empgroup.id":
        return Arrays.asList(new QFilter("bussinessfield", "=", 107050L),
            HrDataCoordBizService.getEnableQFilter(), HrDataCoordBizService.getStatusQFilter());
      case "hcsi_sinsurfile.welfarepayer.id":
      case "hcsi_sinsurfile.welfarepayertheory.id":
      case "hcsi_sinsurfile.sinsurstd.id":
        QFilter countyQFilter = new QFilter("country", "=", 1000001L);
        return Arrays.asList(countyQFilter, HrDataCoordBizService.getEnableQFilter(), HrDataCoordBizService.getStatusQFilter(),
            isAllOrgPermission ? all : (permOrgs.getHasPermOrgs().contains(orgId) ? new QFilter("org", "=", orgId) : none));
      default:
        return Collections.emptyList();
    }
  }

  /**
   * Loads the employee by id from hsbs_employee.
   */
  private static DynamicObject queryEmployee(Long employeeBoId) {
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hsbs_employee");
    return hrBaseServiceHelper.loadOne(employeeBoId);
  }
}
