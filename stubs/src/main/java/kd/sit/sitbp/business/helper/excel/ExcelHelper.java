/*
 * Stand-in for the shared library's Excel helper, writing real .xlsx files with POI. Rows of a
 * data key go to the sheet with that key, under its columns, after the rows already there; the
 * workbook (one sheet per SheetInfo, with its header row) is made on the first write. Stored files
 * go to a local folder (system property sit.export.dir, else <tmp>/sit-exports), alone or several
 * in one zip, and their path is the download URL.
 */
package kd.sit.sitbp.business.helper.excel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;

public final class ExcelHelper {

    private static final Map<Workbook, Map<String, CellStyle>> STYLES = Collections.synchronizedMap(new WeakHashMap<>());

    private ExcelHelper() {
    }

    public static Workbook writeData(WorkbookInfo workbookInfo, DataBatch<?> batch, ExportResult exportResult) {
        if (workbookInfo.getWorkbook() == null) {
            workbookInfo.setWorkbook(create(workbookInfo));
        }
        Workbook workbook = workbookInfo.getWorkbook();
        SheetInfo sheetInfo = workbookInfo.getSheetInfo(batch.getDataKey());
        if (sheetInfo == null) {
            exportResult.addMessage("no sheet for " + batch.getDataKey());
            return workbook;
        }
        Sheet sheet = workbook.getSheetAt(workbookInfo.getSheetInfoList().indexOf(sheetInfo));
        List<HeadCellInfo> columns = sheetInfo.getHeadCellBar().getContentHeadCellInfoList();
        int rowIndex = 1 + batch.getStartIndex();
        for (Object data : batch.getDataList()) {
            Row row = sheet.createRow(rowIndex++);
            for (int col = 0; col < columns.size(); col++) {
                Object value = ((Map<?, ?>) data).get(columns.get(col).getValueProp());
                if (value != null) {
                    write(workbook, row.createCell(col), columns.get(col), value);
                }
            }
        }
        return workbook;
    }

    private static Workbook create(WorkbookInfo workbookInfo) {
        Workbook workbook = new XSSFWorkbook();
        Set<String> names = new HashSet<>();
        for (SheetInfo sheetInfo : workbookInfo.getSheetInfoList()) {
            String base = WorkbookUtil.createSafeSheetName(sheetInfo.getName() == null ? sheetInfo.getDataKey() : sheetInfo.getName());
            String name = base;
            for (int n = 2; !names.add(name.toLowerCase()); n++) {
                String suffix = "(" + n + ")";
                name = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
            }
            Row header = workbook.createSheet(name).createRow(0);
            List<HeadCellInfo> columns = sheetInfo.getHeadCellBar().getContentHeadCellInfoList();
            for (int col = 0; col < columns.size(); col++) {
                header.createCell(col).setCellValue(columns.get(col).getDefaultDesc());
            }
        }
        return workbook;
    }

    private static void write(Workbook workbook, Cell cell, HeadCellInfo column, Object value) {
        String type = column.getDataType();
        if (value instanceof Date) {
            cell.setCellValue((Date) value);
            cell.setCellStyle(style(workbook, column.getBaseFormat() == null ? "yyyy-MM-dd" : column.getBaseFormat()));
        } else if (value instanceof Number && !"STRING".equals(type)) {
            cell.setCellValue(new BigDecimal(value.toString()).doubleValue());
            Integer scale = column.getScale();
            if (scale != null && scale > 0) {
                cell.setCellStyle(style(workbook, "0." + "0".repeat(scale)));
            }
        } else {
            cell.setCellValue(value.toString());
        }
    }

    private static CellStyle style(Workbook workbook, String format) {
        return STYLES.computeIfAbsent(workbook, k -> new HashMap<>()).computeIfAbsent(format, f -> {
            CellStyle style = workbook.createCellStyle();
            style.setDataFormat(workbook.createDataFormat().getFormat(f));
            return style;
        });
    }

    public static String storeFileAndGetSafeURL(String appId, String billFormId, Workbook workbook, String fileName) {
        File file = new File(exportDir(), System.currentTimeMillis() + "_" + fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
            workbook.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getAbsolutePath();
    }

    /** Stores the workbooks, each under its file name, in one zip file; its path is the URL. */
    public static String writeZipFileAndGetSafeURL(String appId, String billFormId, Map<String, Workbook> workbooks, String zipName) {
        File file = new File(exportDir(), System.currentTimeMillis() + "_" + zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, Workbook> entry : workbooks.entrySet()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                entry.getValue().write(bytes);
                entry.getValue().close();
                out.putNextEntry(new ZipEntry(entry.getKey()));
                bytes.writeTo(out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getAbsolutePath();
    }

    private static File exportDir() {
        File dir = new File(System.getProperty("sit.export.dir", new File(System.getProperty("java.io.tmpdir"), "sit-exports").getPath()));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create " + dir));
        }
        return dir;
    }
}
