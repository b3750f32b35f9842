/*
 * Builds the export workbook layout for one declaration record: a single sheet named after the
 * record number, whose header row starts with a sequence column and then has one column per given
 * ColumnEntity, in list order. The caller passes the record and the columns in the param map.
 * generate reads them, numbers each column, turns each data type into a cell format and calls
 * ready() before returning. Any failure is logged and rethrown as KDBizException.
 */
package kd.sit.hcsi.business.declare.export;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * @Description 导出列表-单表头的多任务类型列表
 */
public class DclPersonWorkbookMultiTaskBillList implements WorkbookInfoGenerator, SITEntityConstants {
    private static final Log LOGGER = LogFactory.getLog(DclPersonWorkbookMultiTaskBillList.class);

    /**
     * Generate a new workbook with a single sheet
     * @param param recordDy, columnEntities
     * @return WorkbookInfo
     */
    @Override
    public WorkbookInfo generate(Map<String, Object> param) {
        WorkbookInfo workbookInfo = new WorkbookInfo();
        try {
            // Both map entries must be present with these types; a missing recordDy throws a
            // NullPointerException, which the catch below turns into KDBizException.
            DynamicObject recordDy = (DynamicObject) param.get("recordDy");
            List<ColumnEntity> columnEntities = (List<ColumnEntity>) param.get("columnEntities");
            String dclRecordNum = recordDy.getString("number");

            workbookInfo.setFileName(dclRecordNum);
            String recordId = recordDy.getString("id");
            SheetInfo sheetInfo = new SheetInfo();
            sheetInfo.setName(dclRecordNum);
            sheetInfo.setDataKey(recordId);
            // 头，表头
            HeadCellBar headCellBar = new HeadCellBar();
            sheetInfo.setHeadCellBar(headCellBar);
            // Added before the loop, so the sequence column is always the first header cell; the
            // given columns follow it, while their own seq still starts at 0.
            setFSeq(headCellBar);
            int index = 0;
            for (ColumnEntity columnEntity : columnEntities) {
                String listFieldKey = columnEntity.getListFieldKey();
                // Overwrites the caller's seq on each ColumnEntity, so the passed objects change:
                // three columns get 0, 1 and 2 in list order.
                columnEntity.setSeq(index++);
                HeadCellInfo headCellInfo = new HeadCellInfo();
                headCellInfo.setDefaultDesc(columnEntity.getListFieldName());
                headCellInfo.setValueProp(listFieldKey);
                DataTypeEnum dataType = columnEntity.getDataType();
                headCellInfo.setDataType(dataType.name());
                // 取单元格格式
                if (DataTypeEnum.DATE == dataType) {
                    headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                } else if (DataTypeEnum.LONG == dataType) {
                    // long类型的，按文本格式导出
                    headCellInfo.setDataType(DataTypeEnum.STRING.name());
                    // '@' is the Excel text format, so long values are written as text rather than
                    // as numbers.
                    headCellInfo.setBaseFormat("@");
                } else {
                    headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                }
                // 小数位
                if (columnEntity.getScale() != null) {
                    // Scale is set only when the column has one; otherwise the HeadCellInfo keeps
                    // its default.
                    headCellInfo.setScale(columnEntity.getScale());
                }
                headCellBar.addHeadCellInfos(headCellInfo);
            }
            workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));
            workbookInfo.ready();
            return workbookInfo;
        } catch (Exception ex) {
            LOGGER.error("DclDetailWorkbookMultiTaskBillList.generate, error info:", ex);
            throw new KDBizException(ex, new ErrorCode("",ex.toString()));
        }

    }

    private void setFSeq(HeadCellBar headCellBar) {
        HeadCellInfo headCellInfo = new HeadCellInfo();
        headCellInfo.setDefaultDesc(HCSIErrInfoEnum.COMMON_SEQ.getErrInfo());
        // fseq is the value key the rows must supply for this column; its caption comes from
        // HCSIErrInfoEnum.COMMON_SEQ.
        headCellInfo.setValueProp("fseq");
        headCellInfo.setDataType(DataTypeEnum.INTEGER.name());
        headCellBar.addHeadCellInfos(headCellInfo);
    }

}
