/*
 * Stand-in for the shared library's WorkbookInfo: a workbook's file name and sheets, and, once
 * rows are written (ExcelHelper), the POI workbook.
 */
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookInfo {

    private String fileName;

    private List<SheetInfo> sheetInfoList = new ArrayList<>();

    private final Map<String, SheetInfo> sheetsByDataKey = new LinkedHashMap<>();

    private Workbook workbook;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<SheetInfo> getSheetInfoList() {
        return sheetInfoList;
    }

    public void setSheetInfoList(List<SheetInfo> sheetInfoList) {
        this.sheetInfoList = sheetInfoList;
    }

    /** Indexes the sheets by their data keys once they are all attached. */
    public void ready() {
        sheetsByDataKey.clear();
        sheetInfoList.forEach(sheet -> sheetsByDataKey.put(sheet.getDataKey(), sheet));
    }

    public SheetInfo getSheetInfo(String dataKey) {
        return sheetsByDataKey.get(dataKey);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }

    public String fullName() {
        return fileName + ".xlsx";
    }
}
