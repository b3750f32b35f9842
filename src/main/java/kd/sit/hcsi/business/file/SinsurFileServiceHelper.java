/*
 * Static helpers for social insurance file records: they load, audit, abandon and delete file rows
 * through HRBaseServiceHelper, open a file in a new main tab, fill certificate and default fields
 * from person credential data, and match imported rows to existing files by employee and welfare
 * payer. The class holds no shared state, and each method builds its own service helper for the
 * entity it touches. Batch paths query once and then apply the results per object.
 * setSinSurFileDefaultValue looks up credentials through queryPersonPerCreByEmployeeIds before
 * calling updatePersonCertificateInfo for each file. queryFileTableByEmployeeIds builds the lookup
 * table that matchAndSetSinsurFile then reads once per imported row.
 */
package kd.sit.hcsi.business.file;

import com.google.common.collect.HashBasedTable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.hrperson.EmployeeHelper;
import kd.sit.sitbp.business.hrperson.HrPersonInfoHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * @Description: 社保档案业务服务类
 */
public class   SinsurFileServiceHelper implements SinsurFileConstants {
    private static final Log logger = LogFactory.getLog(SinsurFileServiceHelper.class);

    /**
     * Asks the remote hrcs service for prompt text, passing the form's entity name, the control
     * key and the current data entity. Only the first returned string becomes a hover tip, and an
     * empty result adds nothing. The control named by control must implement TipsSupport or the
     * cast fails.
     */
    public static void setTipsByHrcs(IFormView view, String control) {
        Tips tips = new Tips();
        List<String> tipsStr = (List) SITMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
            "queryPromptForString", new Object[] {view.getModel().getDataEntityType().getName(), control,
                view.getModel().getDataEntity()});
        if (CollectionUtils.isNotEmpty(tipsStr)) {
            tips.setContent(new LocaleString(tipsStr.get(0)));// 多语言
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);// 显示图标
            TipsSupport tipsControl = (TipsSupport)view.getControl(control);
            tipsControl.addTips(tips);
        }
    }

    /**
     * Loads complete hcsi_sinsurfile rows whose primary id is in fileId, in one query.
     */
    public static DynamicObject[] queryFile(Collection<Long> fileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "in", fileId);
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * @description 打开档案多标签
     * @param fileDy
     * @param formView
     * @param isOnlyView 是否只读打开
     */
    public static String openFileBase(DynamicObject fileDy, IFormView formView,  boolean isOnlyView) {
        // Builds the page id by joining the caller's page id with the file id, for example "p1"
        // and 123 give "p1123", so reopening the same file from the same view produces the same
        // page id. The custom params carry the employee, assignment, file id, formatted bsed, boid
        // and status to the hcsi_filebase form, and the method returns the page id it used.
        Long pkId = fileDy.getLong("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_filebase");
        formShowParameter.setPageId(formView.getPageId() + pkId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String name = fileDy.getString("employee.name");
        formShowParameter.setCaption(
            MessageFormat.format(ResManager.loadKDString("社保档案 - {0}", "SinsurFileServiceHelper_0", "sit-hcsi-business"), new Object[] {name}));// 标题
        formShowParameter.setCustomParam("employeeId", fileDy.get("employee.id"));// 人员
        formShowParameter.setCustomParam("assignment.id", fileDy.get("assignment.id"));// 任职经历
        formShowParameter.setCustomParam("sinsur_file_id", pkId);// 档案
        formShowParameter.setCustomParam("bsed", SITDateTimeUtils.format(fileDy.getDate("bsed")));
        formShowParameter.setCustomParam("mainDataId", fileDy.getLong("boid"));// 主数据id
        formShowParameter.setCustomParam("mainEntityNumber", "hcsi_sinsurfile");// 主数据实体
        formShowParameter.setCustomParam("mainStatus", fileDy.getString("status"));// 主数据状态
        final String status = fileDy.getString("status");
        formShowParameter.setCustomParam("status",status);
        // 已审核和已作废不允许编辑
        if (isOnlyView || "B".equals(status) || "E".equals(status)) {
            formShowParameter.setCustomParam("isOnlyView", "true");
        }
        // adjustTmp is set only when the caller forces read-only, not when the file's status alone
        // makes it read-only.
        if (isOnlyView) {
            formShowParameter.setCustomParam("adjustTmp", "true");
        }
        formShowParameter.setCustomParam("name", name);
        // Runs before showForm so any change it makes to the parameter is in place when the form
        // opens.
        CalStepHelper.setPageDrawer(formView, formShowParameter);
        formView.showForm(formShowParameter);
        return formShowParameter.getPageId();
    }

    /**
     * Returns a new empty mutable map when the transaction carries no entities, so callers never
     * receive null.
     */
    public static Map<String, List<Long>> getFileMultiEntityPkIds(EndOperationTransactionArgs args) {
        if (args.getDataEntities().length != 0) {
            return queryAllFileRelatedPkIds(args.getDataEntities());
        } else {
            return new HashMap<>();
        }
    }

    private static Map<String, List<Long>> queryAllFileRelatedPkIds(DynamicObject[] sinSurFiles) {
        Map<String, List<Long>> dataMap = new HashMap<>();
        List<Long> fileIds = Arrays.stream(sinSurFiles).map((ele) -> {
            return ele.getLong("id");
        }).collect(Collectors.toList());
        return dataMap;
    }

    /**
     * Loads the rows of any entity by id, marks each one status B, and persists them.
     * saveTimeVersion runs after update and works on the same objects that now carry status B.
     */
    public static void auditFileRelatedData(String entityId, List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dyObjs = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        for (DynamicObject dyObj : dyObjs) {
            dyObj.set("status", "B");
        }

        serviceHelper.update(dyObjs);
        BaseDataHisHelper.saveTimeVersion(dyObjs, true);
    }

    /**
     * Deletes the file rows first, then the hcsi_sibase rows. The same list is matched against
     * boid on the file entity, so every version sharing that main-data id is removed, and against
     * sinsurfile.id on the base entity.
     */
    public static void deleteFileAll(List<Long> fileIdList) {
        deleteFile(fileIdList);
        deleteFileSIBase(fileIdList);
    }

    private static void deleteFileSIBase(List<Long> fileIdList) {
        HRBaseServiceHelper fileSIBaseServiceHelper = new HRBaseServiceHelper("hcsi_sibase");
        QFilter qSinSurFileIdFilter = new QFilter("sinsurfile.id", "in", fileIdList);
        fileSIBaseServiceHelper.deleteByFilter(new QFilter[] {qSinSurFileIdFilter});
    }

    private static void deleteFile(List<Long> fileIdList) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qIdFilter = new QFilter("boid", "in", fileIdList);
        fileServiceHelper.deleteByFilter(new QFilter[] {qIdFilter});
    }

    /**
     * Queries only the status field of the files with the given ids, sets each one to E and writes
     * the rows back in a single update.
     */
    public static void abandonFile(List<Long> idList) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qIdFilter = new QFilter("id", "in", idList);
        DynamicObject[] salaryFileDyobjs =
            fileServiceHelper.query("status", new QFilter[] {qIdFilter});
        for (DynamicObject salaryFileDyobj : salaryFileDyobjs) {
            salaryFileDyobj.set("status", "E");
        }
        fileServiceHelper.update(salaryFileDyobjs);
    }

    /**
     * An employee id that is null or not positive finds no credential, so both certificate fields
     * are cleared.
     */
    public static void setPersonViewPerCreByPersonId(IFormView view, Long employeeId) {
        setPerCerInfo(view, queryPersonPerCreByEmployeeId(employeeId));
    }

    /**
     * Writes the credential type id and number into the model, or nulls when there is no
     * credential, and then refreshes both controls so the page shows the new values.
     */
    private static void setPerCerInfo(IFormView view, DynamicObject perCre) {
        if (perCre != null) {
            view.getModel().setValue("certificatetype", perCre.get("credentialstype.id"));
            view.getModel().setValue("certificatenumber", perCre.get("number"));
        } else {
            view.getModel().setValue("certificatetype", null);
            view.getModel().setValue("certificatenumber", null);
        }

        view.updateView("certificatetype");
        view.updateView("certificatenumber");
    }

    /**
     * 根据任职经历id查询信息
     * @param assignmentId
     * @return
     */
    public static DynamicObject queryAssignmentById(Long assignmentId) {
        // Loads one assignment row by its primary id.
        HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hsbs_assignment");
        QFilter employeeFilter = new QFilter("id", "=", assignmentId);
        return employeeServiceHelper.loadDynamicObject(new QFilter[]{employeeFilter});
    }

    /**
     * 根据人员id查询证件
     * @param employeeId
     * @return
     */
    public static DynamicObject queryPersonPerCreByEmployeeId(Long employeeId) {
        // Guards against null and non-positive ids without a query, for example 0L returns null.
        // Otherwise it reuses the batch lookup with a single-element set.
        if (employeeId != null && employeeId.compareTo(0L) > 0) {
            return queryPersonPerCreByEmployeeIds(Collections.singleton(employeeId)).get(employeeId);
        }
        return null;
    }

    /**
     * Keys each credential by its employee id. When an employee has several credentials, the merge
     * function keeps the first one the helper returned and drops the rest. A null or empty input
     * returns an immutable empty map.
     */
    public static Map<Long, DynamicObject> queryPersonPerCreByEmployeeIds(Collection<Long> employeeIds) {
        if (employeeIds != null && !employeeIds.isEmpty()) {
            List<DynamicObject> percreDys = HrPersonInfoHelper.getPercreInfoByEmployeeId(employeeIds, "credentialstype.id,credentialstype.number,credentialstype.name,number,employee.id,ismajor");
            return percreDys.stream().collect(Collectors.toMap((entityDy) -> {
                return entityDy.getLong("employee.id");
            }, (entityDy) -> {
                return entityDy;
            }, (oldVal, newVal) -> {
                return oldVal;
            }));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the boids, among those passed in, that are referenced by some hcsi_calperson row
     * through sinsurfilev.boid, so the inputs are expected to be boids. Duplicate references
     * collapse into one set entry.
     */
    public static Set<Long> getAlreadyCalFileIds(List<Long> ids) {
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObjectCollection persons = personHelper.queryOriginalCollection("sinsurfilev.boid", (new QFilter("sinsurfilev.boid", "in", ids)).toArray());
        return persons.stream().map((person) -> {
            return person.getLong("sinsurfilev.boid");
        }).collect(Collectors.toSet());
    }

    /**
     * Like getAlreadyCalFileIds, but it checks hcsi_dclperson and matches on sinsurfile.id, so the
     * inputs here are file ids rather than boids.
     */
    public static Set<Long> getAlreadyDclFileIds(List<Long> ids) {
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_dclperson");
        DynamicObjectCollection persons = personHelper.queryOriginalCollection("sinsurfile.id", (new QFilter("sinsurfile.id", "in", ids)).toArray());
        return persons.stream().map((person) -> {
            return person.getLong("sinsurfile.id");
        }).collect(Collectors.toSet());
    }

    /**
     * 设置默认值 （名称、证件类型、证件号码、理论缴纳单位）
     * @param sinSurFileDyObjs
     */
    public static void setSinSurFileDefaultValue(DynamicObject[] sinSurFileDyObjs) {
        // A null or empty array returns at once. Otherwise all distinct employee ids are collected
        // so the credentials are fetched in a single query for the whole batch.
        if (ArrayUtils.isEmpty(sinSurFileDyObjs)) {
            return;
        }
        // 查询证件信息
        Set<Long> employeeIds = Arrays.stream(sinSurFileDyObjs).map(sinSurFileDyObj -> sinSurFileDyObj.getLong("employee.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> personPerCreGroupByEmployeeIdMap = queryPersonPerCreByEmployeeIds(employeeIds);

        for (DynamicObject sinSurFileDyObj : sinSurFileDyObjs) {
            sinSurFileDyObj.set("name", sinSurFileDyObj.get("employee.name"));
            // For escrow staff, welfarepayertheory keeps whatever value it already had. Every
            // other file copies its welfarepayer into it.
            if (!sinSurFileDyObj.getBoolean("isescrowstaff")) {
                sinSurFileDyObj.set("welfarepayertheory", sinSurFileDyObj.get("welfarepayer"));
            }

            DynamicObject personPerCre = personPerCreGroupByEmployeeIdMap.get(sinSurFileDyObj.getLong("employee.id"));
            updatePersonCertificateInfo(sinSurFileDyObj, personPerCre);
        }
    }

    /**
     * 更新证件信息
     * @param sinSurFileDyObj
     * @param certificateDyObj
     */
    public static void updatePersonCertificateInfo(DynamicObject sinSurFileDyObj, DynamicObject certificateDyObj) {
        // Sets the whole credentialstype object on the file, unlike setPerCerInfo, which sets only
        // the id on the form model. A null credential clears both fields.
        if (certificateDyObj != null) {
            sinSurFileDyObj.set("certificatetype", certificateDyObj.getDynamicObject("credentialstype"));
            sinSurFileDyObj.set("certificatenumber", certificateDyObj.get("number"));
        } else {
            sinSurFileDyObj.set("certificatetype", null);
            sinSurFileDyObj.set("certificatenumber", null);
        }
    }

    /**
     * Blocks the operation when another save changed the record after this form loaded it.
     * Example: the client holds 10:00 and the database holds 10:05, so the user sees the error and
     * the operation is cancelled. If either time is null, the check passes.
     */
    public static void checkModifyTime(IFormView view, BeforeDoOperationEventArgs args) {
        // 客户端的修改时间
        Date fileModifyTime = view.getModel().getDataEntity().getDate("modifytime");
        Object fileId = view.getModel().getDataEntity().getPkValue();
        // Reads the stored row through the form id used as the entity name, so the form id must
        // match the entity number.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(view.getFormShowParameter().getFormId());
        DynamicObject file = helper.queryOne(fileId);
        // 数据库里边的数据的修改时间
        Date dbModifyTime = file.getDate("modifytime");

        if (fileModifyTime != null && dbModifyTime != null && dbModifyTime.after(fileModifyTime)) {
            view.showErrorNotification(ResManager.loadKDString(
                "数据已发生变化，请退出后重新编辑。", "SinsurFileServiceHelper_3", "sit-hcsi-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Filters by employee and stage and keeps only the row flagged as the latest record of that
     * stage. The result is one object, or null if no row matches.
     */
    public static DynamicObject queryEmpEntRel(Long employeeId, Long empstageId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_empentrel");
        QFilter filter = new QFilter("employee", "=", employeeId);
        filter.and("empstage", "=", empstageId);
        filter.and("empstagelatestrecord", "=", true);
        return helper.loadDynamicObject(filter.toArray());
    }

    /**
     * 查询用工关系记录
     *
     * @param employeeIds
     * @return 查询用工关系记录
     */
    public static Map<Long, List<DynamicObject>> queryEmpEntRel(List<Long> employeeIds) {
        // Groups by employee id. groupingBy keeps the encounter order, so each employee's list
        // stays sorted by startdate ascending. When nothing is found, a new empty mutable map is
        // returned.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_empentrel");
        DynamicObject[] empEntRels = helper.load(BaseDataHisHelper.getSelectProperties("hsbs_empentrel"), new QFilter[] {
            (new QFilter("employee", "in", employeeIds))}, "startdate asc");
        if (empEntRels != null && empEntRels.length > 0) {
            return Arrays.stream(empEntRels).collect(Collectors.groupingBy((empEntRel) -> {
                return empEntRel.getLong("employee.id");
            }));
        } else {
            return new HashMap<>(16);
        }
    }


    /**
     * Matches by assignment but groups by employee id. Rows must be primary, valid and allowed by
     * the data rule for the empposorgrel property of hcsi_sinsurfile. The sort puts current data
     * first and then the latest start date, so the first element of each list is the preferred
     * relation.
     */
    public static Map<Long, List<DynamicObject>> queryPrimayEmpposorgrel(Collection<Long> assignmentId) {
        QFilter empposorgrelDataRuleFilter = SITPermissionServiceHelper.getDataRuleForBdProp("2AXKDRPJUQ77", "hcsi_sinsurfile", "empposorgrel");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_empposorgrel");
        QFilter qFilter = new QFilter("assignment", "in", assignmentId);
        qFilter.and(getEmpposorgrelFilter());
        qFilter.and(empposorgrelDataRuleFilter);
        DynamicObject[] empposorgrelColls = helper.load(BaseDataHisHelper.getSelectProperties("hsbs_empposorgrel"), qFilter.toArray(),"iscurrentdata desc,startdate desc");
        return Arrays.stream(empposorgrelColls).collect(Collectors.groupingBy((empposorgrel) -> {
            return empposorgrel.getLong("employee.id");
        }));
    }

    /**
     * Combines the primary-only condition with the shared validity filter.
     * getEmpposorgrelQueryFilter below applies the validity filter without the primary condition.
     */
    public static QFilter getEmpposorgrelFilter() {
        QFilter qFilter = new QFilter("isprimary", "=", true);
        qFilter.and(EmployeeHelper.getEmpposValidateFilter());
        return qFilter;
    }

    public static QFilter getEmpposorgrelQueryFilter() {
        return EmployeeHelper.getEmpposValidateFilter();
    }

    /**
     * Keeps every file whose bsed equals that of the first array element, so the caller's ordering
     * decides which bsed wins. Ties are narrowed to files whose welfare payer matches the bill's
     * welfarepayer_r31, and all ties are kept when that id is 0 or nothing matches. Example: bsed
     * values [Jan, Jan, Mar] with a bill payer of 5 that matches only the second file return just
     * that file. A null or empty array returns an empty list.
     */
    public static List<DynamicObject> getLastBsedSinSurFile(DynamicObject[] lastBsedSinSurFiles, DynamicObject verifBill) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (lastBsedSinSurFiles != null && lastBsedSinSurFiles.length != 0) {
            if (lastBsedSinSurFiles.length == 1) {
                result.add(lastBsedSinSurFiles[0]);
                return result;
            } else {
                Date bsed0 = lastBsedSinSurFiles[0].getDate("bsed");
                for (DynamicObject lastBsedSinSurFile : lastBsedSinSurFiles) {
                    Date bsed1 = lastBsedSinSurFile.getDate("bsed");
                    if (bsed0.compareTo(bsed1) == 0) {
                        result.add(lastBsedSinSurFile);
                    }
                }

                if (result.size() > 1) {
                    long welfarePayerId = verifBill.getLong("welfarepayer_r31.id");
                    if (welfarePayerId == 0L) {
                        return result;
                    }

                    List<DynamicObject> filtered = new ArrayList<>(result.size());
                    for (DynamicObject dy : result) {
                        if (dy.getLong("welfarepayer.id") == welfarePayerId) {
                            filtered.add(dy);
                        }
                    }

                    if (!filtered.isEmpty()) {
                        return filtered;
                    }
                }

                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Only referenced files with a positive id whose welfare payer, employee or standard id is not
     * positive are collected. Rows that share a file id are grouped under it, so each file is
     * loaded once. The loaded values are then copied into the referenced objects in place.
     */
    public static void updateWelfarePayerAndEmployee(List<DynamicObject> siBaseDysOrsiFileStdDys) {
        if (siBaseDysOrsiFileStdDys != null && !siBaseDysOrsiFileStdDys.isEmpty()) {
            Map<Long, List<DynamicObject>> siFileInfoMap = new HashMap<>(siBaseDysOrsiFileStdDys.size());

            for (DynamicObject dynamicObject : siBaseDysOrsiFileStdDys) {
                DynamicObject sinSurFile = dynamicObject.getDynamicObject("sinsurfile");
                if (sinSurFile != null && sinSurFile.getLong("id") > 0L) {
                    long siFileId = sinSurFile.getLong("id");
                    long welfarepayerId = sinSurFile.getLong("welfarepayer.id");
                    long employeeId = sinSurFile.getLong("employee.id");
                    long sinsurStdId = sinSurFile.getLong("sinsurstd.id");
                    if (welfarepayerId <= 0L || employeeId <= 0L || sinsurStdId <= 0L) {
                        siFileInfoMap.computeIfAbsent(siFileId, (key) -> {
                            return new ArrayList<>();
                        }).add(sinSurFile);
                    }
                }
            }

            if (!siFileInfoMap.isEmpty()) {
                HRBaseServiceHelper siFileHelper = HRBaseServiceHelper.create("hcsi_sinsurfile");
                DynamicObject[] sinSurFiles = siFileHelper.load("id,welfarepayer,employee,sinsurstd", (new QFilter("id", "in", siFileInfoMap.keySet())).toArray());
                // A null load result becomes an empty array so the stream below still runs.
                if (sinSurFiles == null) {
                    sinSurFiles = new DynamicObject[0];
                }

                Map<Long, DynamicObject> siFileIdMap = Arrays.stream(sinSurFiles).collect(Collectors.toMap((siFileDy) -> {
                    return siFileDy.getLong("id");
                }, (siFileDy) -> {
                    return siFileDy;
                }, (oldVal, newVal) -> {
                    return oldVal;
                }));

                // Overwrites all three references on each collected object, including any that
                // were already set, with the values read from the database.
                for (Map.Entry<Long, List<DynamicObject>> entry : siFileInfoMap.entrySet()) {
                    DynamicObject siFileDyInDb = siFileIdMap.get(entry.getKey());
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        for (DynamicObject siFileDy : entry.getValue()) {
                            siFileDy.set("welfarepayer", siFileDyInDb.getDynamicObject("welfarepayer"));
                            siFileDy.set("employee", siFileDyInDb.getDynamicObject("employee"));
                            siFileDy.set("sinsurstd", siFileDyInDb.getDynamicObject("sinsurstd"));
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds a table whose row is the employee id, whose column is the welfare payer id and whose
     * cell is the file. Only current-version files that are not status E are included. If two
     * files share the same employee and payer, the later put replaces the earlier one. A null or
     * empty input gives an empty table without a query.
     */
    public static HashBasedTable<Long, Long, DynamicObject> queryFileTableByEmployeeIds(Set<Long> employeeIds) {
        HashBasedTable<Long, Long, DynamicObject> fileTable = HashBasedTable.create();
        if (employeeIds != null && !employeeIds.isEmpty()) {
            HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sinsurfile");
            QFilter filter = new QFilter("employee.id", "in", employeeIds);
            filter.and("iscurrentversion", "=", "1");
            filter.and("status", "!=", "E");
            DynamicObject[] files = helper.load(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), filter.toArray());
            if (files != null) {
                for (DynamicObject file : files) {
                    fileTable.put(file.getLong("employee.id"), file.getLong("welfarepayer.id"), file);
                }
            }

            return fileTable;
        } else {
            return fileTable;
        }
    }

    /**
     * Returns an empty string on success and error text otherwise. The error strings come from
     * HCSIErrInfoEnum, so callers check for an empty result. Example: employee 7 has files for
     * payers 1 and 2. A row with no payer gets the more-than-one error. A row with payer 2 gets
     * that file set as its sinsurfile.
     */
    public static String matchAndSetSinsurFile(HashBasedTable<Long, Long, DynamicObject> fileTableInDb, DynamicObject dynamicObject, String employeeField, String welfarepayerField) {
        long employeeId = dynamicObject.getLong(employeeField + ".id");
        long welfarePayerId = dynamicObject.getLong(welfarepayerField + ".id");
        Map<Long, DynamicObject> welfarePayerIdAndFileMap;
        DynamicObject fileDy;
        // With no payer on the row, the employee must have exactly one file. That file is set as
        // sinsurfile, and its welfare payer is copied onto the row.
        if (welfarePayerId == 0L) {
            welfarePayerIdAndFileMap = fileTableInDb.rowMap().getOrDefault(employeeId, Collections.emptyMap());
            if (welfarePayerIdAndFileMap.isEmpty()) {
                return HCSIErrInfoEnum.FILE_IMPORT_NOT_EXISTED_FILE_FOR_ONE_EMPLOYEE.getErrInfo();
            } else if (welfarePayerIdAndFileMap.size() > 1) {
                return HCSIErrInfoEnum.FILE_IMPORT_EXISTED_FILE_MORE_THAN_ONE_FOR_ONE_EMPLOYEE.getErrInfo();
            } else {
                fileDy = welfarePayerIdAndFileMap.values().iterator().next();
                dynamicObject.set("sinsurfile", fileDy);
                dynamicObject.set(welfarepayerField, fileDy.get("welfarepayer"));
                return "";
            }
        } else {
            // With a payer given, only the exact employee and payer cell counts. The row's own
            // payer stays unchanged because it already identifies the file.
            welfarePayerIdAndFileMap = fileTableInDb.row(employeeId);
            fileDy = welfarePayerIdAndFileMap.get(welfarePayerId);
            if (fileDy != null) {
                dynamicObject.set("sinsurfile", fileDy);
                return "";
            } else {
                return HCSIErrInfoEnum.FILE_IMPORT_NOT_EXISTED_FILE_FOR_ONE_EMPLOYEE_AND_ONE_COMPANY.getErrInfo();
            }
        }
    }
}
