/*
 * Exports declaration person rows to Excel as a multi-threaded task, with one workbook per
 * declaration record and a progress dialog on the view. beforePrepareDataBatch loads the records
 * and their dynamic fields, builds each record's columns and WorkbookInfo, and groups records that
 * share an scm id so they share one select-property list. queryData loads person rows per group
 * and flattens each into a map keyed by the sheet's value props. handleData numbers the rows and
 * writes them into the record's workbook. afterHandleDataBatch stores one xlsx or a zip, writes
 * the export log, releases the record locks and closes the dialog; every later phase reads maps
 * that beforePrepareDataBatch fills, so that phase must run first.
 */
package kd.sit.hcsi.business.declare.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclPersonFieldDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclPersonService;
import kd.sit.hcsi.common.util.ConvertUtils;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.business.helper.listpage.ListPageHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description: 申报人员导出任务
 */
public class DclPersonDownLoadTask extends AssignMultiThreadTask<Map<String, Object>> implements SITEntityConstants {
    private Log logger = LogFactory.getLog(DclPersonDownLoadTask.class);

    /**
     * The class matches every character except digits and parentheses; it strips the separators
     * from the "MM/dd HH:mm:ss" stamp, leaving ten digits in MMddHHmmss order.
     */
    private static final Pattern PATTERN = Pattern.compile("[^(0-9)]");
    /**
     * Keyed by record id as a string; holds the layout that ExcelHelper.writeData fills for that
     * record.
     */
    private Map<String, WorkbookInfo> workBookInfoMap = new LinkedHashMap<>(16);
    /**
     * Keyed by record id as a string; each write replaces the entry with the workbook returned for
     * the latest batch of that record.
     */
    private Map<String, Workbook> workBookMap = new LinkedHashMap<>(16);
    /**
     * Keyed by sheet data key; holds the value props of the sheet's content head cells in column
     * order. packageData looks up this map and dclRecordItemMap with the same key.
     */
    private Map<String, List<String>> propMap = new NullableConcurrentHashMap<>(16, true);

    /**
     * Maps a prop to the property whose exported value is passed through the privacy center
     * instead of being written raw.
     */
    private Map<String, IDataEntityProperty> desensitizeMap;
    /**
     * Maps a combo or boolean prop to a table from stored value text to display text.
     */
    private Map<String, Map<String, String>> combMapMap;
    /**
     * Created fresh in beforePrepareDataBatch; gathers batch failure messages, which the export
     * log receives as text cut to 255.
     */
    private ExportResult exportResult;

    /**
     * Declaration record id to scm id; its keys drive the record query and the lock release, and a
     * null value keeps the record out of every group.
     */
    private Map<Long, Long> recordIdAndScmIdMap;
    /**
     * Created lazily on the first exportLog call and reused afterwards.
     */
    private Object exportLogId = null;
    private IFormView view;
    /**
     * Keyed by record id as a string, the same keys used by dclRecordItemMap, workBookInfoMap and
     * workBookMap.
     */
    private Map<String, DynamicObject> dclRecordMap;
    private Map<String, List<DclPersonFieldDTO>> dclRecordItemMap;
    /**
     * Keyed by the set of record ids sharing one scm id; the value is that scm's field keys joined
     * by commas. Each set is the same instance that recordIdAndGroupMap stores.
     */
    private Map<Set<Long>, String> recordIdsAndPropsMap = new LinkedHashMap<>(16);
    /**
     * Record id to its group set, so queryData can find a person's group from the person's record
     * id.
     */
    private Map<Long, Set<Long>> recordIdAndGroupMap = new LinkedHashMap<>(16);

    public DclPersonDownLoadTask(Map<Long, Long> recordIdAndScmIdMap, IFormView view) {
        this.recordIdAndScmIdMap = recordIdAndScmIdMap;
        this.view = view;
        // afterHandleDataBatch casts the view to IListView, so the view given here must be a list
        // view.
        this.setHandleCase(MultiThreadCase.BY_ACTION);
    }

    /**
     * Opens the progress dialog; cond carries the "downloadClose" callback and a title built from
     * the hcsi_dclperson display name.
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();

        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");

        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        String entityName = EntityMetadataCache.getDataEntityType("hcsi_dclperson").getDisplayName().getLocaleValue();
        labelVal.put("title", HCSIErrInfoEnum.COMMON_HCSI_EXPORT_MSG.getErrInfo(entityName));

        processHandler.open(view, HCSIErrInfoEnum.COMMON_EXPORT_PROGRESS_TITLE.getErrInfo(), cond);

        return processHandler;
    }

    /**
     * Builds all per-record state that queryData, packageData and handleData read later.
     */
    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        exportResult = new ExportResult(0);
        // Fills dclRecordMap and dclRecordItemMap, which the column loop below needs.
        getTaskAndInsuanceItemGroupByRecord();
        Map<Long, Map<String, String>> dclScmAndRefFieldKeysMap = DclPersonService.getFieldKeysOfScm(this.recordIdAndScmIdMap.values());
        List<ColumnEntity> columnEntities = ListPageHelper.getColumnEntitiesOf("hcsi_dclperson");
        // On duplicate list field keys, the first column is kept.
        Map<String, ColumnEntity> fieldKeyAndColumnEntityMap = columnEntities.stream().collect(Collectors.toMap(ColumnEntity::getListFieldKey, columnEntity -> columnEntity, (oldVal, newVal) -> oldVal));
        //key = dclRecordId, value = ColumnEntities
        Map<Long, List<ColumnEntity>> recordIdAndColumnEntitiesMap = new HashMap<>(this.recordIdAndScmIdMap.size());
        // For each record, each scm field key is cloned from the shared list column and renamed
        // when the scm supplies a name. The clone keeps the shared column untouched. The record's
        // dynamic field columns are then appended after the scm columns.
        for (Map.Entry<Long, Long> recordEntry : this.recordIdAndScmIdMap.entrySet()) {
            Long dclRecordId = recordEntry.getKey();
            Map<String, String> fieldKeys = dclScmAndRefFieldKeysMap.getOrDefault(recordEntry.getValue(), Collections.emptyMap());
            for (Map.Entry<String, String> fieldEntry : fieldKeys.entrySet()) {
                ColumnEntity oldColumnEntity = fieldKeyAndColumnEntityMap.get(fieldEntry.getKey());
                ColumnEntity newColumnEntity;
                if (oldColumnEntity == null || (newColumnEntity = oldColumnEntity.clone()) == null) {
                    continue;
                }
                if (fieldEntry.getValue() != null) {
                    newColumnEntity.setListFieldName(fieldEntry.getValue());
                }
                recordIdAndColumnEntitiesMap.computeIfAbsent(dclRecordId, key -> new ArrayList<>(fieldKeys.size())).add(newColumnEntity);
            }
            List<DclPersonFieldDTO> dclPersonFieldDTOS = this.dclRecordItemMap.get(String.valueOf(dclRecordId));
            List<ColumnEntity> itemColumnEntities = dclPersonFieldDTOS.stream().map(DclPersonService::convertDynamicItemToColumnEntity).collect(Collectors.toList());
            recordIdAndColumnEntitiesMap.computeIfAbsent(dclRecordId, key -> new ArrayList<>(fieldKeys.size())).addAll(itemColumnEntities);
        }

        // Both maps are cleared before rebuilding, so a rerun does not keep layouts or props from
        // an earlier run.
        this.workBookInfoMap.clear();
        this.propMap.clear();
        for (Map.Entry<String, DynamicObject> dclRecordEntry : this.dclRecordMap.entrySet()) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("recordDy", dclRecordEntry.getValue());
            params.put("columnEntities", recordIdAndColumnEntitiesMap.getOrDefault(dclRecordEntry.getValue().getLong("id"), Collections.emptyList()));
            // The "dclPersonExport" generator receives the record and its columns; a null result
            // is still stored, and handleData then skips that record.
            WorkbookInfo workbookInfo = WorkbookInfoGenerator.generateWith("dclPersonExport", params);
            if (workbookInfo != null && workbookInfo.getSheetInfoList() != null) {
                for (SheetInfo sheetInfo : workbookInfo.getSheetInfoList()) {
                    if (sheetInfo.getHeadCellBar() != null && sheetInfo.getHeadCellBar().getContentHeadCellInfoList() != null) {
                        List<String> props = sheetInfo.getHeadCellBar().getContentHeadCellInfoList().stream().map(HeadCellInfo::getValueProp).collect(Collectors.toList());
                        this.propMap.put(sheetInfo.getDataKey(), props);
                    }
                }
            }
            this.workBookInfoMap.put(dclRecordEntry.getKey(), workbookInfo);
        }
        // Example: records 1 and 2 with scm 10 and record 3 with scm 20 give {1,2} -> "a,b" and
        // {3} -> "c". recordIdAndGroupMap then holds 1 and 2 -> {1,2} and 3 -> {3}.
        Map<Long, Set<Long>> scmIdAndRecordsMap = new LinkedHashMap<>(16);
        for (Map.Entry<Long, Long> entry : this.recordIdAndScmIdMap.entrySet()) {
            if (entry.getValue() != null) {
                scmIdAndRecordsMap.computeIfAbsent(entry.getValue(), key -> new LinkedHashSet<>(16)).add(entry.getKey());
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : scmIdAndRecordsMap.entrySet()) {
            Set<String> fieldKeys = dclScmAndRefFieldKeysMap.getOrDefault(entry.getKey(), Collections.emptyMap()).keySet();
            String propSj = String.join(",", fieldKeys);
            this.recordIdsAndPropsMap.put(entry.getValue(), propSj);
            entry.getValue().forEach(recordId ->
                    recordIdAndGroupMap.put(recordId, entry.getValue()));
        }

        Set<String> allPropSet = new HashSet<>(16);
        desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(EntityMetadataCache.getDataEntityType("hcsi_dclperson"), allPropSet);

        // Only combo list columns get display-value tables; other props are written as stored,
        // apart from the zero conversion in packageData.
        List<String> props = columnEntities.stream().filter(ColumnEntity::getComboListColumn).map(ColumnEntity::getListFieldKey).collect(Collectors.toList());
        combMapMap = SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_dclperson", props, true);

        return BaseResult.success(null);
    }

    /**
     * Works in two passes. The first loads only id and record id for the batch ids, to bucket
     * persons by their record's group. Persons whose record has no group are dropped. The second
     * pass queries each group with that group's scm field keys plus the fixed fields, so rows
     * follow group order and then sinsurfilev.number within each group.
     */
    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> ids) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        QFilter filter = new QFilter("id", "in", ids);
        List<DynamicObject> personDys = DclRecordHelper.queryDclPersonsByQFilter("id,dclrecord.id", filter, "sinsurfilev.number asc");
        Map<Set<Long>, List<Long>> recordIdsAndPersonIdsMap = new LinkedHashMap<>(this.recordIdsAndPropsMap.size());
        for (DynamicObject detail : personDys) {
            Set<Long> recordIds = recordIdAndGroupMap.get(detail.getLong("dclrecord.id"));
            if (!CollectionUtils.isEmpty(recordIds)) {
                recordIdsAndPersonIdsMap.computeIfAbsent(recordIds, personIds -> new ArrayList<>(10)).add(detail.getLong("id"));
            }
        }


        for (Map.Entry<Set<Long>, List<Long>> entry : recordIdsAndPersonIdsMap.entrySet()) {
            filter = new QFilter("id", "in", entry.getValue());

            String dclScmProperties = this.recordIdsAndPropsMap.get(entry.getKey());
            // A group whose scm has no field keys is queried with the fixed fields only.
            String selectProps = HRStringUtils.isNotEmpty(dclScmProperties)
                    ? dclScmProperties + "," + "id,dclstatus,entryentitytype.insurtypeprop,entryentitytype.insurtype,entryentityitem.insuranceitem,entryentityitem.numvalue"
                    : "id,dclstatus,entryentitytype.insurtypeprop,entryentitytype.insurtype,entryentityitem.insuranceitem,entryentityitem.numvalue";

            List<DynamicObject> dclDys = DclRecordHelper.queryDclPersonsByQFilter(selectProps, filter, "sinsurfilev.number asc");

            for (DynamicObject detail : dclDys) {
                dataList.add(packageData(key, detail));
            }
        }


        return dataList;
    }

    /**
     * Row numbers run across batches: with startIndex 200, the third row of the batch gets fseq
     * 203.
     */
    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        try {
            int startIndex = dataBatch.getStartIndex();
            for (int i = 0; i < dataList.size(); i++) {
                dataList.get(i).put("fseq", startIndex + i + 1);
            }
            // The batch data key names the record; its workbook is looked up by the record's own
            // id string.
            DynamicObject recordDy = this.dclRecordMap.get(dataBatch.getDataKey());
            if (recordDy != null) {
                WorkbookInfo workbookInfo = this.workBookInfoMap.get(recordDy.getString("id"));
                if (workbookInfo != null) {
                    Workbook workbook = ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
                    workBookMap.put(recordDy.getString("id"), workbook);
                }
            }
        } catch (Exception ex) {
            exportResult.addMessage(ex.getMessage());
            return new BatchResult<>(false, dataList);
        }
        return new BatchResult<>(true, Collections.emptyList());
    }

    /**
     * Runs inside a required transaction. A file is produced only when status is 0 and at least
     * one workbook was written; otherwise the log gets zero and an empty url.
     */
    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);

        String billFormId = ((IListView) view).getBillFormId();

        try (TXHandle txHandle = TX.required()) {
            try {
                if (!this.workBookMap.isEmpty() && status == 0) {
                    String date = SITDateTimeUtils.format(new Date(), "MM/dd HH:mm:ss");
                    date = PATTERN.matcher(date).replaceAll("").trim();
                    date = "_" + date;
                    String url = null;

                    String appId = view.getFormShowParameter().getAppId();
                    Map<String, Integer> sameFileNameAndSizeMap = new HashMap<>(this.workBookMap.size());
                    // With several workbooks, each is named record name + date suffix + a per-name
                    // counter starting at 1. Two records named "A" give "A_<stamp>1.xlsx" and
                    // "A_<stamp>2.xlsx", and a unique name still gets "1". All of them go into one
                    // zip.
                    if (workBookMap.size() > 1) {
                        Map<String, Workbook> currWorkBookMap = new LinkedHashMap<>(this.workBookMap.size());
                        for (Map.Entry<String, Workbook> entry : workBookMap.entrySet()) {
                            DynamicObject recordDy = this.dclRecordMap.get(entry.getKey());
                            if (recordDy != null) {
                                String preFileName = recordDy.getString("name") + date;
                                Integer sameSize = sameFileNameAndSizeMap.getOrDefault(preFileName, 1);
                                String fileName = preFileName +(sameSize ++) + ".xlsx";
                                sameFileNameAndSizeMap.put(preFileName, sameSize);
                                currWorkBookMap.put(fileName, entry.getValue());
                            }
                        }
                        if(!currWorkBookMap.isEmpty()){
                            String fileName = HCSIErrInfoEnum.DCL_PERSON_EXPORT_DATA.getErrInfo(date) + ".zip";
                            url = ExcelHelper.writeZipFileAndGetSafeURL(appId, billFormId, currWorkBookMap, fileName);
                            cond.put("url", url);
                        }
                    } else {
                        Map.Entry<String, Workbook> entry = this.workBookMap.entrySet().iterator().next();
                        DynamicObject recordDy = this.dclRecordMap.get(entry.getKey());
                        if (recordDy != null) {
                            String fileName = recordDy.getString("name") + date + ".xlsx";
                            url = ExcelHelper.storeFileAndGetSafeURL(appId, billFormId, entry.getValue(), fileName);
                            cond.put("url", url);
                        }
                    }
                    exportLog(getTotalSize(), url, exportResult.generateMessage(255));
                } else {
                    exportLog(0, "", exportResult.generateMessage(255));
                }
            } catch (Exception ex) {
                //回滚事务
                txHandle.markRollback();
                // The transaction is marked for rollback, a failure operation log is written, and
                // the exception is rethrown. The success log and dialog close below are then
                // skipped.
                logger.error("SocialDetailDownLoadTask.afterHandleDataBatch: ", ex);
                String operateName = MutexServiceHelper.getOperateName(billFormId, "donothing_export_person");
                SITLogServiceHelper.addLog("hcsi",
                        billFormId,
                        operateName,
                        HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(operateName));
                throw ex;
            } finally {
                // Runs on success and on failure, so the export locks never outlive the task; the
                // result is ignored.
                this.releaseDclRecordMutexLock();
            }
        }

        //记录操作成功日志
        String operateName = MutexServiceHelper.getOperateName(billFormId, "donothing_export_person");
        SITLogServiceHelper.addLog("hcsi",
                billFormId,
                operateName,
                HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(operateName));
        // cond holds "url" only when a file was stored.
        processHandler.close(cond);
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    /**
     * Loads the records in number-descending order and keeps the first on duplicate ids. Each
     * record's field list starts with the insure type fields for its modifytype and ends with the
     * fields read from the database. A record with no database fields gets an empty list. Both
     * maps use string ids to match the batch data keys.
     */
    private void getTaskAndInsuanceItemGroupByRecord() {
        List<DynamicObject> records = this.getRecords();
        Map<Long, DynamicObject> currRecordMap = records.stream().collect(Collectors.toMap(record -> record.getLong("id"), record -> record, (oldVal, newVal) -> oldVal, LinkedHashMap::new));

        Map<Long, List<Long>> insuranceItemGroupByTask = DclRecordHelper.getInsuranceItemGroupByTask(records);

        Map<Long, List<DclPersonFieldDTO>> dclPersonFieldsByRecordIdFormDB = DclPersonService.getInstance().getDclPersonFieldsByRecordIdFormDB(insuranceItemGroupByTask);
        this.dclRecordMap = new LinkedHashMap<>(records.size());
        this.dclRecordItemMap = new LinkedHashMap<>(records.size());
        currRecordMap.forEach(
                (dclRecordId, dclRecordDy) -> {
                    List<DclPersonFieldDTO> dclPersonFieldDTOS = new ArrayList<>(10);
                    if (!HRObjectUtils.isEmpty(dclRecordDy)) {
                        DclPersonService.createInsureType(dclPersonFieldDTOS, dclRecordDy.getString("modifytype"));
                    }
                    dclPersonFieldDTOS.addAll(dclPersonFieldsByRecordIdFormDB.computeIfAbsent(dclRecordId, key -> new ArrayList<>(10)));
                    this.dclRecordMap.put(String.valueOf(dclRecordId), dclRecordDy);
                    this.dclRecordItemMap.put(String.valueOf(dclRecordId), dclPersonFieldDTOS);
                }
        );
    }

    //根据申报记录ID查询申报记录
    private List<DynamicObject> getRecords() {
        // Loads only the selected records; no match gives an empty list, and every later map is
        // then empty.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        DynamicObject[] taskDys = helper.query("id,mulsinsurstd,name,number,modifytype,mulinsuranceitem",
                new QFilter("id", "in", this.recordIdAndScmIdMap.keySet())
                        .toArray(), "number desc");

        if (taskDys == null || taskDys.length == 0) {
            return Collections.emptyList();
        }

        return Arrays.asList(taskDys);
    }

    /**
     * Returns an empty row when the sheet has no props. fseq is skipped because handleData sets
     * it. The record's dynamic field keys are skipped here and filled from insure type data and
     * item entries.
     */
    private Map<String, Object> packageData(String key, DynamicObject detail) {
        Map<String, Object> cond = new HashMap<>(16);
        List<String> propList = this.propMap.get(key);
        if (propList == null || propList.isEmpty()) {
            return cond;
        }
        List<DclPersonFieldDTO> dclPersonExtendFieldDtos = this.dclRecordItemMap.getOrDefault(key, new ArrayList<>(10));
        Set<String> dclPersonExtendFieldSet = dclPersonExtendFieldDtos.stream().map(dclPersonExtendFieldDto -> String.valueOf(dclPersonExtendFieldDto.getFieldKey())).collect(Collectors.toSet());
        for (String prop : propList) {
            if("fseq".equals(prop) || dclPersonExtendFieldSet.contains(prop)){
                continue;
            }
            // Desensitized props get their value from the privacy center for the current language
            // in the "EXPORT" scene.
            IDataEntityProperty property = desensitizeMap.get(prop);
            if (property != null) {
                Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT",
                        detail, detail.get(prop));
                cond.put(prop, desensitizeValue);
            } else {
                Object value = detail.get(prop);
                // Combo values are looked up by their text form. The result then passes through
                // ConvertUtils.convertBigDecimalZero before it is stored.
                Map<String, String> combMap = combMapMap.get(prop);
                if (combMap != null) {
                    value = combMap.get(String.valueOf(value));
                }
                value = ConvertUtils.convertBigDecimalZero(value);
                cond.put(prop, value);
            }
        }
        // Only insure type props that are among the record's field keys are copied, as joined
        // text.
        Map<String, StringJoiner> insurTypePropMap = DclPersonService.getInsureTypeData(detail);
        insurTypePropMap.forEach((insurTypeProp,val) -> {
            if(dclPersonExtendFieldSet.contains(insurTypeProp)){
                cond.put(insurTypeProp, val.toString());
            }
        });

        DynamicObjectCollection resultCol = detail.getDynamicObjectCollection("entryentityitem");
        //拼接申报自定义字段值
        for (DynamicObject itemResult : resultCol) {
            // Item values are keyed by insurance item id as text, matching the dynamic field keys,
            // and written as the numvalue string.
            String insuranceItemId = itemResult.getString("insuranceitem.id");
            if (!dclPersonExtendFieldSet.contains(insuranceItemId)) {
                continue;
            }
            String value = itemResult.getString("numvalue");
            cond.put(String.valueOf(insuranceItemId), value);
        }
        return cond;
    }

    /**
     * Reloads the log row and overwrites total, which is successes plus original failures,
     * complete as successes (none when the caller passes 0), the url, the messages, status "1"
     * and the finish time.
     */
    private void exportLog(int complete, String url, String data) {
        if (exportLogId == null) {
            exportLogId = ExportLogHelper.create("", "hcsi_dclperson", getTotalSize(), "1");
        }
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(exportLogId, objType);
        List<Map<String, Object>> successResult = finalResult.getSuccessResult();
        dyn.set("total", successResult.size() + finalResult.getFailResultOriginal().size());
        dyn.set("complete", Math.min(complete, successResult.size()));
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save(objType, new Object[]{dyn});
    }

    /**
     * 释放申报记录的导出人员互斥锁
     *
     * @return boolean
     */
    public boolean releaseDclRecordMutexLock() {
        boolean isRelease = true;
        for (Long taskId : this.recordIdAndScmIdMap.keySet()) {
            BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(taskId), "donothing_export_person");
            // The release call comes before the && so every record gets a release attempt even
            // after one fails. The result is true only when all succeed.
            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }
}
