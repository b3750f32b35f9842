/*
 * Exports social-insurance calculation detail records for one or more tasks into a multi-sheet
 * Excel workbook, with a progress dialog and an export log. The multithreaded base class calls the
 * hooks in order. beforePrepareDataBatch works out each task's columns, headers and amount fields
 * to total, using a display scheme when one is linked and list settings otherwise. queryData
 * flattens each batch keyed by task id and adds to per-task totals, handleData numbers and writes
 * rows, and afterHandleDataBatch appends total rows, stores the file and always releases the task
 * locks.
 */
package kd.sit.hcsi.business.cal.export;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sdk.sit.hcsi.common.InsuredSumItem;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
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
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.async.model.assign.AssignDataBatch;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 社保明细导出(支持多任务)
 *
 */
public class SocialDetailDownLoadTask extends AssignMultiThreadTask<Map<String, Object>> implements SITEntityConstants {
    private Log logger = LogFactory.getLog(SocialDetailDownLoadTask.class);


    /**
     * 非数字匹配正则
     */
    protected static final Pattern PATTERN = Pattern.compile("[^(0-9)]");
    /**
     * 工作簿 (可能包含多个工作表)
     */
    protected WorkbookInfo workbookInfo;
    /**
     * 工作表 - 标题PropMap
     */
    protected Map<String, List<String>> propMap;
    /**
     * 需要忽略的字段
     */
    protected Set<String> ignoreProp;
    /**
     * 需要脱敏的字段
     */
    protected Map<String, IDataEntityProperty> desensitizeMap;
    /**
     * Keyed by combo or boolean list field; each inner map turns the stored value, as a string,
     * into the text written to the cell.
     */
    protected Map<String, Map<String, String>> combMapMap;
    /**
     * Collects writer and error messages across all batches; afterHandleDataBatch condenses them
     * into the export log's logs field.
     */
    protected ExportResult exportResult;
    private List<Long> socialTaskIds;
    /**
     * Export log record id, created lazily on the first exportLog call and reused by later calls.
     */
    protected Object exportLogId = null;
    /**
     * 保存所有任务的求和数据
     * 数据结构：Map<taskId, Map<headFieldKey, value>>
     */
    private Map<String, Map<String, Object>> sumValueMap = new NullableConcurrentHashMap<>(16, true);
    /**
     * Must be an IListView at run time, because afterHandleDataBatch casts it to read the bill
     * form id.
     */
    protected IFormView view;

    /**
     * Task id string to task record, in the order getTask loads them (task number descending); it
     * is passed to the workbook generator.
     */
    private Map<String, DynamicObject> socialTaskMap;

    /**
     * 分组后的数据，task -> insuredItem
     */
    private Map<String, List<InsuredStandard>> insuredItemGroupByTask;

    /**
     * 需要求和的字段集合
     * 数据结构：Map<taskId, sumFieldSet>
     */
    private Map<String, Set<String>> sumFieldsMap = new NullableConcurrentHashMap<>(16, true);
    /**
     * 查询的字段列表
     */
    protected String selectProperties = "";

    /**
     * 任务与展示方案的对应关系
     */
    private Map<String, Long> socialTaskDisSchRelMap;
    // 每个任务对应的导出方案信息
    protected Map<Long, Map<String, Object>> taskDisplaySchInfoMap = new NullableConcurrentHashMap<>(16, true);

    /**
     * All exportable list columns of the calculation-person entity, kept so combo columns can be
     * picked out after the per-task column lists are built.
     */
    protected List<ColumnEntity> columnEntities;
    /**
     * This constructor leaves socialTaskDisSchRelMap null; getTaskAndInsuanceItemGroupByTask
     * replaces null with an empty map, so every task then takes the non-scheme path.
     */
    public SocialDetailDownLoadTask(List<Long> socialTaskIds, IFormView view) {
        this.socialTaskIds = socialTaskIds;
        this.view = view;
        setHandleCase(MultiThreadCase.BY_ACTION);
    }

    public SocialDetailDownLoadTask(List<Long> socialTaskIds, IFormView view, Map<String, Long> socialTaskDisSchRelMap) {
        this.socialTaskIds = socialTaskIds;
        this.view = view;
        // A null relation map means no task uses a display scheme.
        if (socialTaskDisSchRelMap == null) {
            socialTaskDisSchRelMap = new HashMap<>(0);
        }
        this.socialTaskDisSchRelMap = socialTaskDisSchRelMap;
        setHandleCase(MultiThreadCase.BY_ACTION);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // The handler is stored in the inherited processHandler field because afterHandleDataBatch
        // closes it with the download URL.
        processHandler = new BaseProcessHandler();
        // fieldVal stays empty; callback names the action run when the dialog closes, and labelVal
        // carries the dialog title built from the entity's localized display name.
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        String entityName = EntityMetadataCache.getDataEntityType("hcsi_calperson").getDisplayName().getLocaleValue();
        labelVal.put("title", HCSIErrInfoEnum.COMMON_HCSI_EXPORT_MSG.getErrInfo(entityName));
        processHandler.open(this.view, HCSIErrInfoEnum.COMMON_EXPORT_PROGRESS_TITLE.getErrInfo(), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // Reset for every run, before any batch writes to it.
        exportResult = new ExportResult(0);
        // Filled by getTaskAndInsuanceItemGroupByTask only for tasks linked to a display scheme; a
        // missing entry later means the task uses list settings.
        Map<Long, Map<String, Object>> taskSchInfoMap = new HashMap<>(socialTaskIds.size());
        //任务-扣缴项目/归集项目 对应关系
        Map<Long, List<InsuredStandard>> tmpInsuredItemGroupByTask = this.getTaskAndInsuanceItemGroupByTask(taskSchInfoMap);
        //列表页面上设置的隐藏列
        Map<String, Boolean> userListColumnsVisibleMap = ListPageHelper.getUserListColumnsVisibleMap("hcsi_calperson", false);
        //查询所有列表导出字段
        columnEntities = ListPageHelper.getColumnEntitiesOf("hcsi_calperson");
        //转成map：key-field，value-ColumnEntity
        Map<String, ColumnEntity> columnEntityGroupByListFieldKey = columnEntities.stream().collect(
                Collectors.toMap(ColumnEntity::getListFieldKey, columnEntity -> columnEntity, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // fseq is left out of the query because handleData computes it per row rather than reading
        // it from the database.
        List<String> selectPropertyList = columnEntities.stream().map(ColumnEntity::getListFieldKey)
                .filter(listFieldKey -> !"fseq".equals(listFieldKey)).collect(Collectors.toList());
        // The trailing comma lets queryData append its fixed fields directly; for keys a and b the
        // result is "a,b,". With no columns the string stays empty and only the fixed fields are
        // loaded.
        if (selectPropertyList.size() > 0) {
            selectProperties = String.join(",", selectPropertyList) + ",";
        }

        logger.info("taskSchInfoMap size is {}", taskSchInfoMap.size());
        // Re-keyed by the task id as a string, the same key form the base class passes to
        // queryData and that propMap and sumFieldsMap use.
        insuredItemGroupByTask = new LinkedHashMap<>(tmpInsuredItemGroupByTask.size());
        Map<String, Object> displaySchInfoMap = null;
        List<ColumnEntity> columnEntityList = null;
        Map<String, List<ColumnEntity>> sortedColumnEntitiesGroupByTask = new HashMap<>(tmpInsuredItemGroupByTask.size());
        //循环根据任务处理导出项目列
        for (Map.Entry<Long, List<InsuredStandard>> entry : tmpInsuredItemGroupByTask.entrySet()) {
            logger.info("before visible filter, item size is {}", entry.getValue().size());
            displaySchInfoMap = taskSchInfoMap.get(entry.getKey());
            //导出模板中获取
            if (displaySchInfoMap != null) {
                // Scheme path: the scheme decides the columns, so the list page's hidden-column
                // settings are not applied to this task.
                logger.info("task use displayschema,taskId = {}", entry.getKey());
                insuredItemGroupByTask.put(String.valueOf(entry.getKey()), entry.getValue());
                //获取导出的列
                columnEntityList = getDisplaySchColumnList(displaySchInfoMap, columnEntityGroupByListFieldKey, entry);
                // getDisplaySchColumnList has already stored this task's query fields, order and
                // item id sets in taskDisplaySchInfoMap for queryData.
                sortedColumnEntitiesGroupByTask.put(String.valueOf(entry.getKey()), columnEntityList);
            } else {
                //过滤掉设置了不可见的扣缴项目
                entry.getValue().removeIf(insuredStandard -> Boolean.FALSE.equals(userListColumnsVisibleMap.get(String.valueOf(insuredStandard.getInsuredItemId()))));
                // Only items explicitly marked invisible are removed; an item absent from the
                // visibility map is kept. The removal edits the same list object stored on the
                // next line.
                logger.info("after visible filter, item size is {}", entry.getValue().size());
                insuredItemGroupByTask.put(String.valueOf(entry.getKey()), entry.getValue());
                //合并导出项目
                Map<String, ColumnEntity> currColumnEntityGroupByListFieldKey = ExportDetailHelper.mergeColumnEntity(new LinkedHashMap<>(columnEntityGroupByListFieldKey), entry.getValue());
                //排序导出项目
                List<ColumnEntity> sortedColumnEntities = ExportDetailExtServiceHelper.sortColumns(currColumnEntityGroupByListFieldKey, new LinkedHashMap<>(userListColumnsVisibleMap));
                // Copies of the shared column map and visibility map are passed so each task's
                // merge and sort start from the same unmodified base.
                sortedColumnEntitiesGroupByTask.put(String.valueOf(entry.getKey()), sortedColumnEntities);
            }

            // Only amount-type items get totals; items whose data type id is null are skipped. The
            // column keys collected here are what calSumValue looks for in each flattened row.
            Set<String> fields = entry.getValue().stream()
                    //只对金额字段处理
                    .filter(insuredStandard -> insuredStandard.getDataTypeId() != null && SitDataTypeEnum.AMOUNT.getId() == insuredStandard.getDataTypeId())
                    .map(SocialInsuranceCalHelper::getColumnKey).collect(Collectors.toSet());
            logger.info("after type filter, item size is {}", entry.getValue().size());
            sumFieldsMap.put(String.valueOf(entry.getKey()), fields);
        }

        //获取文件名
        String date = SITDateTimeUtils.format(new Date(), "MM/dd HH:mm:ss");
        // The regex deletes every character except digits and parentheses, so a value formatted as
        // MM/dd HH:mm:ss becomes its ten digits, which go into the file name.
        date = PATTERN.matcher(date).replaceAll("").trim();
        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", HCSIErrInfoEnum.CAL_PERSON_EXPORT_FILE_NAME.getErrInfo(date));
        params.put("socialTaskMap", socialTaskMap);
        params.put("socialTaskItemMap", sortedColumnEntitiesGroupByTask);
        // The generator receives the ordered task map and each task's sorted columns, and may
        // return null; propMap is then null and packageData returns empty rows.
        workbookInfo = WorkbookInfoGenerator.generateWith("socialDetailExport", params);
        //保存导出Excel中的表头信息 - 多表头
        propMap = workbookInfo != null ? workbookInfo.getSheetInfoList().stream()
                .collect(Collectors.toMap(SheetInfo::getDataKey,
                        sheetInfo -> sheetInfo.getHeadCellBar().getContentHeadCellInfoList().stream()
                                .map(HeadCellInfo::getValueProp)
                                .collect(Collectors.toList()))) : null;
        //需要脱敏的字段
        desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(EntityMetadataCache.getDataEntityType("hcsi_calperson"), selectPropertyList);
        //需要忽略的字段
        ignoreProp = Sets.newHashSet("fseq");
        // Only combo list columns get a display-text lookup; other fields are written as loaded.
        List<String> props = columnEntities.stream().filter(ColumnEntity::getComboListColumn).map(ColumnEntity::getListFieldKey).collect(Collectors.toList());
        combMapMap = SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_calperson", props, true);

        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> ids) {
        long beginTime = System.currentTimeMillis();
        HRBaseServiceHelper socialDetailHelper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("id", "in", ids);
        List<Map<String, Object>> dataList = new ArrayList<>(ids.size());
        //任务对应的导出方案信息
        Map<String, Object> displaySchInfoMap = taskDisplaySchInfoMap.get(Long.valueOf(key));
        String fields = null;
        // 排序字段，默认按档案编号正序
        String orderBy = "sinsurfilev.number asc";
        List<InsuredSumItem> sumItemList = null;
        if (displaySchInfoMap == null) {
            fields = selectProperties;
            sumItemList = SocialInsuranceCalHelper.assembleSumItemList();
        } else {
            // A blank order from the scheme keeps the default order by file number.
            String schOrder = (String) displaySchInfoMap.get("orderBy");
            if (SITStringUtils.isNotEmpty(schOrder)) {
                orderBy = schOrder;
            }
            //模板查询字段，用户设置的模板
            fields = (String) displaySchInfoMap.get("selectProperties");
            // 模板查询合计项目
            Set<Long> sumItemIdSet = (Set<Long>) displaySchInfoMap.get("sumItemIdSet");
            // The set can be empty when the scheme selects no type 2 items, giving a filter on an
            // empty id list.
            QFilter sumItemFilter = new QFilter("id", "in", sumItemIdSet);
            // 查询合计项目
            sumItemList = SocialInsuranceCalHelper.getSumItemList(sumItemFilter);
        }
        // 社保福利数据
        DynamicObject[] detailArrays = socialDetailHelper.load(fields + "id,insuranceitem.id,numvalue,amountvalue,isnull,currency.id,storagetype,sumitem.id",
                new QFilter[]{filter}, orderBy);
        // The fixed fields after the column list load the entry rows that packageData reads: item
        // id, numeric and amount values, null flag, storage type and total item id.
        for (DynamicObject detail : detailArrays) {
            dataList.add(packageData(sumItemList, key, detail));
        }
        // Totals are taken after the rows are flattened, so they add the same converted values
        // that are written to the sheet.
        calSumValue(key, dataList);
        logger.info(" queryData key is {}, cost time : {}", key, (System.currentTimeMillis() - beginTime));
        return dataList;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        try {
            // 序号列
            int startIndex = dataBatch.getStartIndex();
            // The sequence number continues across batches: a batch with start index 200 and three
            // rows gets 201, 202 and 203.
            for (int i = 0; i < dataList.size(); i++) {
                dataList.get(i).put("fseq", startIndex + i + 1);
            }
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
        } catch (Exception e) {
            // The exception is not rethrown; its message goes into exportResult and ends up in the
            // export log.
            exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataList);
        }
        return new BatchResult<>(true, Collections.emptyList());
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);
        String billFormId = ((IListView) this.view).getBillFormId();
        try (TXHandle txHandle = TX.required()) {
            try {
                // Totals are written before the file is stored, so the stored workbook already has
                // the total rows.
                if (status == 0 && workbookInfo != null && workbookInfo.getWorkbook() != null) {
                    //写求和行
                    writeSumData();
                    String url = ExcelHelper.storeFileAndGetSafeURL(this.view.getFormShowParameter().getAppId(), billFormId, workbookInfo.getWorkbook(), workbookInfo.fullName());
                    cond.put("url", url);
                    // The export log takes the complete count from getTotalSize here and 0 on the
                    // other branch; the messages are condensed through generateMessage(255).
                    exportLog(this.getTotalSize(), url, exportResult.generateMessage(255));
                } else {
                    exportLog(0, "", exportResult.generateMessage(255));
                    closeTask();
                }
            } catch (Exception e) {
                // On failure the transaction is rolled back and a failure operation log is written
                // before the exception is rethrown; the success log and dialog close below are
                // then skipped.
                txHandle.markRollback();
                logger.error("SocialDetailDownLoadTask.afterHandleDataBatch: ", e);
                String operateName = MutexServiceHelper.getOperateName(billFormId, "donothing_exportdetail");
                SITLogServiceHelper.addLog("hcsi", billFormId, operateName,
                        HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(operateName));
                throw e;
            } finally {
                // Runs whether the export succeeded, failed or threw, so the tasks do not stay
                // locked after the export.
                releaseSocialTaskMutexLock();
            }
        }
        String operateName = MutexServiceHelper.getOperateName(billFormId, "donothing_exportdetail");
        SITLogServiceHelper.addLog("hcsi", billFormId, operateName,
                HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(operateName));
        // cond holds the url only on the status 0 branch; the dialog's downloadClose callback
        // receives it.
        processHandler.close(cond);
        // Clears the thread-bound global parameters once the export has finished.
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    @Override
    protected void appendLog(String msg) {
        logger.info(msg);
    }

    /**
     * 累加一批数据的求和数据
     * 累加到总求和数据中
     */
    private void calSumValue(String key, List<Map<String, Object>> dataList) {
        // Called from queryData, possibly on several threads at once. It needs sumFieldsMap to
        // hold the key, which beforePrepareDataBatch sets up for every task.
        Map<String, Object> batchSumValueMap = new HashMap<>(16);
        Set<String> fields = sumFieldsMap.get(key);
        // 计算一个批次中的小计数据
        for (Map<String, Object> data : dataList) {
            // Only keys in the task's amount-field set are added, and null values are skipped, so
            // fields converted from zero to null add nothing.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String itemIdStr = entry.getKey();
                if (fields.contains(itemIdStr)) {
                    Object value = entry.getValue();
                    if (value != null) {
                        addValueToMap(batchSumValueMap, itemIdStr, value);
                    }
                }
            }
        }
        // 累加
        synchronized (this) {
            // The batch subtotal is built without the lock and merged under it, so the lock is
            // held only for one add per field. For example, batch totals of 10.50 and 2.25 for the
            // same column end up as 12.75.
            Map<String, Object> sumData = sumValueMap.computeIfAbsent(key, (taskId) -> new HashMap<>(16));
            for (Map.Entry<String, Object> entry : batchSumValueMap.entrySet()) {
                String itemIdStr = entry.getKey();
                Object value = entry.getValue();
                addValueToMap(sumData, itemIdStr, value);
            }
        }
    }

    /**
     * Adds value to the total stored under key, creating it on first use. Both numbers are parsed
     * from their string form into BigDecimal, so a value whose text is not numeric throws
     * NumberFormatException.
     */
    private void addValueToMap(Map<String, Object> batchSumValueMap, String key, Object value) {
        Object oldValue = batchSumValueMap.get(key);
        // Parsing from the string form keeps the decimal digits exactly as written, avoiding
        // binary floating-point rounding in the totals.
        BigDecimal itemValue = new BigDecimal(String.valueOf(value));
        if (oldValue != null) {
            batchSumValueMap.put(key, new BigDecimal(String.valueOf(oldValue)).add(itemValue));
        } else {
            batchSumValueMap.put(key, itemValue);
        }
    }

    /**
     * 将求和数据写入excel
     */
    private void writeSumData() {
        // 将求和数据写入excel
        for (Map.Entry<String, Map<String, Object>> entry : sumValueMap.entrySet()) {
            // Each task's total map becomes the single row of a batch for that task's key, written
            // after all data batches because afterHandleDataBatch calls this only after they
            // finish.
            String key = entry.getKey();
            Map<String, Object> value = entry.getValue();
            DataItem<Map<String, Object>> dataItem = dataItemMap.get(key);
            // dataItemMap comes from the base class. The task's handled-record count is passed to
            // the batch through an int conversion.
            long num = dataItem.handleNum();
            AssignDataBatch<Map<String, Object>> dataBatch = new AssignDataBatch<>(key, 0, Integer.parseInt(String.valueOf(num)));
            // The total map itself is changed here: its sequence cell gets the localized total
            // label instead of a number.
            value.put("fseq", ResManager.loadKDString("合计","SocialDetailDownLoadTask_3", "sit-hcsi-business",  new Object[0]));
            List<Map<String, Object>> sumData = new ArrayList<>();
            sumData.add(value);
            dataBatch.setDataList(sumData);
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
        }
    }

    private Map<String, Object> packageData(List<InsuredSumItem> sumItemList, String key, DynamicObject detail) {
        // Builds one flat sheet row from a detail record: plain columns from the header list, then
        // item columns from the entry rows, then total items. The result is empty when the task
        // has no headers.
        Map<String, Object> cond = new HashMap<>(16);
        if (propMap == null) {
            return cond;
        }
        // Assumes the workbook's sheet data keys are the task id strings used as key; a task with
        // no matching sheet gets an empty row.
        List<String> propList = getCurTaskPropList(key);
        if (propList == null) {
            return cond;
        }
        List<InsuredStandard> insuredStandards = this.getCurTaskInsuredStandards(key);
        // These are the column keys of the task's items; header props with these keys are filled
        // from entry rows below rather than read from the record.
        Set<String> insuranceItemIds = insuredStandards.stream().map(SocialInsuranceCalHelper::getColumnKey).collect(Collectors.toSet());
        for (String prop : propList) {
            if (!ignoreProp.contains(prop) && !insuranceItemIds.contains(prop)) {
                // Masked fields take priority: the value is masked for export in the current
                // language and neither combo mapping nor zero conversion is applied.
                IDataEntityProperty property = desensitizeMap.get(prop);
                if (property != null) {
                    Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(),
                            "EXPORT", detail, detail.get(prop));
                    cond.put(prop, desensitizeValue);
                    continue;
                }
                Object value = detail.get(prop);
                Map<String, String> combMap = combMapMap.get(prop);
                // A stored value with no entry in the combo map turns into null.
                if (combMap != null) {
                    value = combMap.get(String.valueOf(value));
                }
                value = ConvertUtils.convertBigDecimalZero(value);
                cond.put(prop, value);
            }
        }
        //业务处理
        DynamicObjectCollection resultCol = detail.getDynamicObjectCollection("entryentity");
        for (DynamicObject itemResult : resultCol) {
            // The entry row is matched to a column only when "i" plus its item id equals one of
            // the task's item column keys.
            String columnKey = "i" + itemResult.getString("insuranceitem.id");
            // Rows flagged as null and items outside this task's columns leave the cell unset.
            if (insuranceItemIds.contains(columnKey) && !itemResult.getBoolean("isnull")) {
                String storageType = itemResult.getString("storagetype");
                // Storage type "number" reads the numeric value; any other storage type reads the
                // amount value.
                Object value = "number".equals(storageType) ? itemResult.get("numvalue") : itemResult.get("amountvalue");
                //0转空值
                value = ConvertUtils.convertBigDecimalZero(value);
                cond.put(columnKey, value);
            }
        }

        // 组装合计项目数据
        SocialInsuranceCalHelper.assembleSumItemData(sumItemList, cond, resultCol);

        // Total item values are computed from the same entry rows, using the default or scheme
        // total items chosen in queryData.
        return cond;
    }

    protected List<String> getCurTaskPropList(String key) {
        // Returns null when no sheet has this key; packageData then produces an empty row.
        return propMap.get(key);
    }

    protected List<InsuredStandard> getCurTaskInsuredStandards(String key) {
        // A task with no resolved items gets an empty list, so it has no item columns in
        // packageData.
        return insuredItemGroupByTask.getOrDefault(key, new ArrayList<>(10));
    }

    /**
     * 写导出日志
     */
    private void exportLog(int complete, String url, String data) {
        // Created on first use with the running total size, so both branches of
        // afterHandleDataBatch record to the same log.
        if (exportLogId == null) {
            exportLogId = ExportLogHelper.create("", "hcsi_calperson", this.getTotalSize(), "1");
        }
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(exportLogId, objType);
        // finalResult comes from the base class; total counts succeeded and failed records,
        // complete counts only the succeeded ones, and none when the caller passes 0.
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
     * 根据批量任务获取所有的社保项目，并按任务分组
     *
     * @param taskSchInfoMap 任务和导出模板关联关系
     * @return 任务项目关联
     */

    private Map<Long, List<InsuredStandard>> getTaskAndInsuanceItemGroupByTask(Map<Long, Map<String, Object>> taskSchInfoMap) {
        // Also fills socialTaskMap and, for scheme tasks, taskSchInfoMap as side effects.
        // beforePrepareDataBatch relies on both.
        Map<Long, List<InsuredStandard>> taskMap = new HashMap<>(socialTaskIds.size());
        if (socialTaskMap == null) {
            socialTaskMap = new LinkedHashMap<>(16);
        }
        // Guards the constructor that does not take a relation map.
        if (socialTaskDisSchRelMap == null) {
            socialTaskDisSchRelMap = new HashMap<>(0);
        }
        //1.根据已定制id，走不同逻辑
        List<Long> noSchTaskIdList = new ArrayList<>(socialTaskIds.size());
        //非定制导出


        for (Long taskId : socialTaskIds) {
            // The relation map is keyed by the task id as a string; a task with no entry uses list
            // settings.
            Long displaySchId = socialTaskDisSchRelMap.get(taskId.toString());
            //非已定制导出（导出第一个按钮）
            if (displaySchId == null) {
                noSchTaskIdList.add(taskId);
            }
            //已定制导出
            else {
                //根据displaySchId获取结果
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaDataById(displaySchId, null);
                // Each scheme task is resolved separately; the tasks without a scheme are queried
                // together after the loop.
                dealDisplaySchemaData(taskMap, resultMap, taskId, taskSchInfoMap);
            }
        }
        // Non-scheme tasks are queried in one call that returns items and combined items per task,
        // merged into the same result map.
        if (!noSchTaskIdList.isEmpty()) {
            //非模板数据
            taskMap.putAll(SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTasks(noSchTaskIdList, true));
        }

        //获取任务数据
        List<DynamicObject> tasks = this.getTask(socialTaskIds);
        //任务与对应关系维护

        Map<String, DynamicObject> tempTaskMap = tasks.stream().collect(
                Collectors.toMap(task -> task.getString("id"), task -> task, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // Tasks are added in task-number descending order; if an id appeared twice, the first
        // record is kept.
        socialTaskMap.putAll(tempTaskMap);
        return taskMap;
    }

    /**
     * Splits a scheme's result into the task's item list (insurance items followed by total items)
     * and the remaining scheme settings, which are stored per task. It expects both list keys to
     * be present in resultMap.
     */
    private void dealDisplaySchemaData(Map<Long, List<InsuredStandard>> taskMap, Map<String, Object> resultMap,
                                       Long taskId,
                                       Map<Long, Map<String, Object>> taskSchInfoMap) {
        List<InsuredStandard> itemList = new ArrayList<>(10);
        // remove takes the lists out so the settings map stored below holds only scheme settings
        // such as the column rows and order.
        List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.remove("insuranceItemList");
        List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.remove("sumItemList");
        itemList.addAll(insuranceItemList);
        itemList.addAll(sumItemList);
        taskMap.put(taskId, itemList);
        //freezeColSet用于冻结列，导出无需处理
        resultMap.remove("freezeColSet");
        taskSchInfoMap.put(taskId, resultMap);
    }

    /**
     * 根据批量任务id获取社保计算任务数据
     *
     * @param socialTaskIds 任务ID
     * @return 社保计算任务数据
     */
    private List<DynamicObject> getTask(List<Long> socialTaskIds) {
        // Loads only the fields needed to identify and label tasks, sorted by task number
        // descending.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        //按任务编号降序
        DynamicObject[] taskDys = helper.load("id,mulsinsurstd,mulsinsurstdcfg,number", new QFilter("id", "in", socialTaskIds).toArray(), "number desc");
        // Returns an empty list when nothing matches, so socialTaskMap gets no entries and callers
        // need no null check.
        if (taskDys != null && taskDys.length != 0) {
            return Arrays.asList(taskDys);
        }
        return Collections.emptyList();
    }

    /**
     * 根据批量任务获取所有的标准id，并按任务分组
     *
     * @param taskDys 批量任务
     * @return 标准任务关联
     */
    private Map<Long, List<Long>> getStandardGroupByTask(List<DynamicObject> taskDys) {
        // Maps each task id to the base data ids picked in its multi-select standard field,
        // keeping the input task order.
        Map<Long, List<Long>> standardGroupByTask = new LinkedHashMap<>(taskDys.size());
        for (DynamicObject taskDy : taskDys) {
            //社会保险标准分录
            DynamicObjectCollection standardDysInTask = taskDy.getDynamicObjectCollection("mulsinsurstd");
            List<Long> insuranceStandardIds = standardDysInTask.stream().map(baseData -> baseData.getLong("fbasedataid.id")).collect(Collectors.toList());
            standardGroupByTask.put(taskDy.getLong("id"), insuranceStandardIds);
        }
        return standardGroupByTask;
    }

    /**
     * 释放批量任务的互斥锁
     */
    public boolean releaseSocialTaskMutexLock() {
        //释放互斥锁
        boolean isRelease = true;
        // Tries to release every task's export lock even after one release fails; returns true
        // only if all releases succeed.
        for (Long taskId : socialTaskIds) {
            BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_exportdetail");
            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }

    /**
     * 关闭打开的工作簿文件
     */
    public void closeTask() {
        // An IOException from closing is logged and swallowed, so callers always continue.
        if (workbookInfo != null && workbookInfo.getWorkbook() != null) {
            try {
                workbookInfo.getWorkbook().close();
            } catch (IOException exception) {
                logger.error("SocialDetailDownLoadTask#closeTask error:", exception);
            }
        }
    }

    /**
     * Turns a display scheme's column rows into this task's ordered column list, with the sequence
     * column first. It also stores the task's query fields, order and split total and insurance
     * item id sets in taskDisplaySchInfoMap for queryData.
     */
    private List<ColumnEntity> getDisplaySchColumnList(Map<String, Object> displaySchInfoMap,
                                                       Map<String, ColumnEntity> columnEntityGroupByListFieldKey, Map.Entry<Long, List<InsuredStandard>> entry) {

        List<InsuredStandard> itemList = entry.getValue();
        Map<String, Object> taskSchInfoMap = new HashMap<>(16);
        Long taskId = entry.getKey();
        List<ColumnEntity> columnEntityList = new ArrayList<>(10);
        List<String> selectPropList = new ArrayList<>(10);
        // The sequence column always comes first, whatever order the scheme rows have.
        columnEntityList.add(columnEntityGroupByListFieldKey.get("fseq"));
        // Each row holds field, showname, fieldname and itemclasstype; rows are processed in list
        // order, which becomes the column order.
        List<Map<String, String>> schInfoDataList = (List<Map<String, String>>) displaySchInfoMap.get("schInfoDataList");
        //map(项目key-项目实体)
        Map<String, InsuredStandard> itemMap = itemList.stream().collect(Collectors.toMap(
                SocialInsuranceCalHelper::getColumnKey, obj -> obj, (k1, k2) -> k1)
        );
        // Duplicate column keys keep the first item.
        ColumnEntity tempEntity = null;
        Set<Long> sumItemIdSet = new HashSet<>(16);
        Set<Long> insuranceItemIdSet = new HashSet<>(16);
        String showName = null;
        InsuredStandard temItem = null;
        for (Map<String, String> tempMap : schInfoDataList) {
            showName = tempMap.get("showname");
            String itemClassType = tempMap.get("itemclasstype");
            // Rows that are neither insurance items nor total items are plain record fields; they
            // are added to the query field list, while item rows are not.
            if (!"sitbs_insuranceitem".equals(itemClassType)
                    && !"sitbs_sumitem".equals(itemClassType)) {
                tempEntity = columnEntityGroupByListFieldKey.get(tempMap.get("field"));
                selectPropList.add(tempMap.get("field"));
                if (tempEntity != null) {
                    // The shared column entity is cloned before renaming, so a scheme display name
                    // does not change the columns other tasks see.
                    ColumnEntity copyEntity = tempEntity.clone();
                    if (SITStringUtils.isNotEmpty(showName)) {
                        copyEntity.setListFieldName(showName);
                    }
                    columnEntityList.add(copyEntity);
                } else {
                    columnEntityList.add(buildEntity(tempMap));
                }
                continue;
            }
            // An item in the scheme that the task does not have is dropped without a column.
            temItem = itemMap.get(tempMap.get("field"));
            if (temItem == null) {
                continue;
            }
            tempEntity = ExportDetailHelper.convertDynamicItemToColumnEntity(temItem);
            if (SITStringUtils.isNotEmpty(showName)) {
                tempEntity.setListFieldName(showName);
            }
            columnEntityList.add(tempEntity);
            // Items whose type is "2" go into the total item set that queryData loads; all others
            // go into the insurance item set.
            if ("2".equals(temItem.getType())) {
                sumItemIdSet.add(temItem.getInsuredItemId());
            } else {
                insuranceItemIdSet.add(temItem.getInsuredItemId());
            }
        }
        // Same trailing-comma form as selectProperties, so queryData can append its fixed fields.
        String fields = String.join(",", selectPropList) + ",";
        taskSchInfoMap.put("selectProperties", fields);
        taskSchInfoMap.put("orderBy", displaySchInfoMap.get("orderBy"));
        taskSchInfoMap.put("sumItemIdSet", sumItemIdSet);
        taskSchInfoMap.put("insuranceItemIdSet", insuranceItemIdSet);
        //把每个任务对应的导出模板信息存起来
        taskDisplaySchInfoMap.put(taskId, taskSchInfoMap);
        return columnEntityList;
    }

    /**
     * 构造实体
     */
    private ColumnEntity buildEntity(Map<String, String> tempMap) {
        // Builds a column for a scheme field that the list page does not offer. The scheme display
        // name is used when present, otherwise the field name.
        ColumnEntity columnEntity = new ColumnEntity();
        String field = tempMap.get("field");
        columnEntity.setListFieldKey(field);
        if (SITStringUtils.isNotEmpty(tempMap.get("showname"))) {
            columnEntity.setListFieldName(tempMap.get("showname"));
        } else {
            columnEntity.setListFieldName(tempMap.get("fieldname"));
        }

        //日期类新建字段(非项目)
        if ("sinsurfilev.bsed".equals(field) || "sinsurfilev.bsled".equals(field)) {
            columnEntity.setDataType(SitDataTypeEnum.DATE.getDataType());
            columnEntity.setDisplayFormatString("yyyy-MM-dd");
        } else {
            columnEntity.setDataType(SitDataTypeEnum.TEXT.getDataType());
        }
        return columnEntity;
    }
}
