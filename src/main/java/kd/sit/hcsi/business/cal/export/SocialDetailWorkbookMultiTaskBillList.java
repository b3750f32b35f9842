/*
 * Builds a workbook description with one sheet per social insurance task. Tasks come from
 * "socialTaskMap" and are taken in its order, and each task's ordered columns come from
 * "socialTaskItemMap". Each sheet is named after the task's "number" field and keyed by the task
 * id. Its header cells are built from the task's columns, with data type, format and scale taken
 * from each column. Any failure is logged and rethrown unchanged.
 */
package kd.sit.hcsi.business.cal.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public class SocialDetailWorkbookMultiTaskBillList implements WorkbookInfoGenerator, SITEntityConstants {

    private static final Log LOGGER = LogFactory.getLog(SocialDetailWorkbookMultiTaskBillList.class);

    public SocialDetailWorkbookMultiTaskBillList() {
    }

    @Override
    public WorkbookInfo generate(Map<String, Object> param) {
        WorkbookInfo workbookInfo = new WorkbookInfo();
        try {
            // The cast target is LinkedHashMap, so any other Map implementation under
            // "socialTaskMap" fails with a ClassCastException, which is then logged and rethrown.
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> socialTaskMap = (LinkedHashMap<String, DynamicObject>) param
                    .get("socialTaskMap");
            @SuppressWarnings("unchecked")
            Map<String, List<ColumnEntity>> sortedColumnEntitiesGroupByTask =
                    (Map<String, List<ColumnEntity>>) param.get("socialTaskItemMap");
            String fileName = (String) param.get("fileName");
            workbookInfo.setFileName(fileName);

            List<SheetInfo> sheetInfoList = new ArrayList<>(socialTaskMap.size());

            socialTaskMap.forEach((taskId, socialTask) -> {
                SheetInfo sheetInfo = new SheetInfo();
                // Sheets are added in the task map's order, so the sheet order follows the
                // insertion order of that LinkedHashMap.
                sheetInfoList.add(sheetInfo);
                sheetInfo.setName(socialTask.getString("number"));
                sheetInfo.setDataKey(taskId);

                // 列的信息 对应每个表的列头部分信息
                HeadCellBar headCellBar = new HeadCellBar();
                sheetInfo.setHeadCellBar(headCellBar);
                List<ColumnEntity> columnEntities = null;
                // If there is no column map, or no entry for this task, the sheet gets an empty
                // header bar and the log shows null field keys.
                if (sortedColumnEntitiesGroupByTask != null && sortedColumnEntitiesGroupByTask.get(taskId) != null) {
                    columnEntities = sortedColumnEntitiesGroupByTask.get(taskId);
                    int index = 0;
                    for (ColumnEntity columnEntity : columnEntities) {
                        String listFieldKey = columnEntity.getListFieldKey();
                        // Sequence numbers restart at 0 for each sheet and are written into the
                        // caller's ColumnEntity objects. A list shared by two tasks ends up with
                        // the numbers from the last sheet built.
                        columnEntity.setSeq(index++);
                        HeadCellInfo headCellInfo = new HeadCellInfo();
                        headCellInfo.setDefaultDesc(columnEntity.getListFieldName());
                        headCellInfo.setValueProp(listFieldKey);
                        DataTypeEnum dataType = columnEntity.getDataType();
                        headCellInfo.setDataType(dataType.name());
                        if (DataTypeEnum.DATE == dataType) {
                            headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                        } else if (DataTypeEnum.LONG == dataType) {
                            headCellInfo.setDataType(DataTypeEnum.STRING.name());
                            headCellInfo.setBaseFormat("@");
                        }else {
                            headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                        }
                        // The header's scale is set only when the column has one, otherwise it is
                        // left untouched.
                        if (columnEntity.getScale() != null) {
                            headCellInfo.setScale(columnEntity.getScale());
                        }
                        headCellBar.addHeadCellInfos(headCellInfo);
                    }
                }
                // A comma-joined list of the sheet's field keys, used only in the log line below.
                String fieldKeys = null;
                if (columnEntities != null) {
                    fieldKeys = columnEntities.stream()
                            .map(ColumnEntity::getListFieldKey)
                            .collect(Collectors.joining(","));
                }
                LOGGER.info("SocialDetailWorkbookMultiTaskBillList.generate:, taskId is {}, fieldKeys is {}"
                        , taskId, fieldKeys);
            });


            workbookInfo.setSheetInfoList(sheetInfoList);

            // ready() is called only after the complete sheet list has been attached.
            workbookInfo.ready();
            return workbookInfo;
        } catch (Exception e) {
            LOGGER.error("SocialDetailWorkbookMultiTaskBillList.generate error info: ", e);
            // The try body throws only unchecked exceptions, so the same exception is rethrown
            // without a throws clause.
            throw e;
        }
    }

}
