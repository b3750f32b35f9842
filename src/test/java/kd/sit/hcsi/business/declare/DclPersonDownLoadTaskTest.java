/*
 * Checks that the declaration-person export writes one Excel workbook per declaration record,
 * packs them into a zip when more than one record is exported, and leaves an export log, an
 * operation log and a released record lock behind. The helpers seed the in-memory entity store,
 * the display scheme orders the columns, and each person's insurance-type rows fill the added and
 * stopped insurance columns. A second run with a single record shows that the result is then a
 * bare xlsx file.
 */
package kd.sit.hcsi.business.declare;

import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.row;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.list.ListView;
import kd.sit.hcsi.TestData;
import kd.sit.hcsi.business.declare.export.DclPersonDownLoadTask;

class DclPersonDownLoadTaskTest {

    /**
     * Saves a declaration record whose multi-select insurance item entry holds only item 801. The
     * modify type picks the insurance-type columns: in this test "4" yields added and stopped
     * columns, and "1" yields one combined column.
     */
    private static void dclRecord(long id, String modifyType) {
        DynamicObject record = object("hcsi_dclrecord", "id", id, "number", "DR" + id, "name", "Rec" + id, "modifytype", modifyType);
        rows(record, "mulinsuranceitem", new Object[] {"fbasedataid", ref("sitbs_insuranceitem", 801L)});
        EntityStore.save(record);
    }

    /**
     * Stores a social insurance file with id 100 + id, so person 1 gets file 101 numbered F1. It
     * then saves a declared person (status A, employee 601) who points at that file, gets one row
     * per insurance type, and has value 300 for item 801.
     */
    private static void dclPerson(long id, long recordId, String fileNumber, Object[]... insurTypes) {
        record("hcsi_sinsurfile", "id", 100L + id, "number", fileNumber);
        DynamicObject person = object("hcsi_dclperson", "id", id, "dclrecord", ref("hcsi_dclrecord", recordId),
                "sinsurfilev", ref("hcsi_sinsurfile", 100L + id), "employee", ref("hsbs_employee", 601L), "dclstatus", "A");
        rows(person, "entryentitytype", insurTypes);
        rows(person, "entryentityitem", new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 801L), "numvalue", new BigDecimal("300")});
        EntityStore.save(person);
    }

    @Test
    void eachRecordGetsAWorkbookAndSeveralAreZipped() throws Exception {
        // The store is shared and static, so it must be emptied before seeding or rows from other
        // tests would show up in the export.
        TestData.reset();
        // The item's name becomes the last column heading, and its value 300 appears in the data
        // row.
        record("sitbs_insuranceitem", "id", 801L, "name", "养老个人", "datatype", ref("sitbs_datatype", 1030L), "scale", 2);
        record("sitbs_welfaretype", "id", 7L, "name", "养老保险");
        record("sitbs_welfaretype", "id", 8L, "name", "医疗保险");
        record("hsbs_employee", "id", 601L, "name", "Li");
        DynamicObject scheme = object("hcsi_dcldisplayscm", "id", 71L);
        // The scheme rows are listed out of order on purpose. The expected heading follows seq
        // (file number, employee, status) after the serial-number column, and the file-number
        // field gets a heading even though it has no showname.
        rows(scheme, "entryentity", new Object[] {"fieldkey", "employee.name", "showname", "员工", "seq", 2},
                new Object[] {"fieldkey", "sinsurfilev.number", "seq", 1}, new Object[] {"fieldkey", "dclstatus", "seq", 3});
        EntityStore.save(scheme);
        dclRecord(900L, "4");
        dclRecord(910L, "1");
        // Person 1 has property "3" on types 7 and 8 and property "4" on type 7. The expected row
        // puts "养老保险,医疗保险" under the added column and "养老保险" under the stopped column, joined by a
        // comma in row order.
        dclPerson(1L, 900L, "F1", new Object[] {"insurtypeprop", "3", "insurtype", ref("sitbs_welfaretype", 7L)},
                new Object[] {"insurtypeprop", "3", "insurtype", ref("sitbs_welfaretype", 8L)},
                new Object[] {"insurtypeprop", "4", "insurtype", ref("sitbs_welfaretype", 7L)});
        dclPerson(2L, 910L, "F2", new Object[] {"insurtypeprop", "1", "insurtype", ref("sitbs_welfaretype", 8L)});
        // Record 900 is locked under the export operation beforehand; the assertion after execute
        // expects no holder, so the task must release it.
        MutexHelper.require("hcsi_dclrecord", "donothing_export_person", "900");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId("hcsi");
        ListView view = new ListView("dcl-list", parameter, "hcsi_dclperson");
        // A LinkedHashMap keeps the record order stable for the export; both records use scheme
        // 71.
        Map<Long, Long> recordSchemes = new LinkedHashMap<>();
        recordSchemes.put(900L, 71L);
        recordSchemes.put(910L, 71L);

        DclPersonDownLoadTask export = new DclPersonDownLoadTask(recordSchemes, view);
        export.addData("900", Collections.singletonList(1L));
        export.addData("910", Collections.singletonList(2L));
        export.execute();

        // The task reports its result through the closed "downloadClose" dialog, whose map carries
        // the file URL.
        String url = (String) ((Map<?, ?>) view.getClosedDialogs().get("downloadClose")).get("url");
        assertTrue(url.endsWith(".zip") && url.contains("导出申报名单_"), url);
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(url)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                try (Workbook workbook = new XSSFWorkbook(zip.getInputStream(entry))) {
                    Sheet sheet = workbook.getSheetAt(0);
                    // Sheet name DR900 minus its two-letter prefix gives 900, so the entry must
                    // look like Rec900_ followed by ten digits, a "1" and .xlsx. The single-file
                    // name checked at the end has no such "1".
                    assertTrue(entry.getName().matches("Rec" + sheet.getSheetName().substring(2) + "_\\d{10}1\\.xlsx"), entry.getName());
                    // Only the heading row and the first data row are kept for each sheet, keyed
                    // by sheet name.
                    sheets.put(sheet.getSheetName(), Arrays.asList(row(sheet, 0), row(sheet, 1)));
                }
            }
        }
        // The serial-number column comes first, and status A is shown as 已申报.
        assertEquals(Arrays.asList(Arrays.asList("序号", "档案编号", "员工", "申报状态", "新增参保险种", "停止参保险种", "养老个人"),
                Arrays.asList("1", "F1", "Li", "已申报", "养老保险,医疗保险", "养老保险", "300")), sheets.get("DR900"));
        // Modify type "1" gives a single insurance-type column, so its value sits at index 4.
        assertEquals(Arrays.asList("序号", "档案编号", "员工", "申报状态", "参保险种", "养老个人"), sheets.get("DR910").get(0));
        assertEquals("医疗保险", sheets.get("DR910").get(1).get(4));
        // The export log counts both workbooks as complete and stores the same URL that was handed
        // to the dialog.
        DynamicObject log = EntityStore.list("bos_exportlog").get(0);
        assertEquals(2, log.getInt("complete"));
        assertEquals(url, log.getString("downloadurl"));
        assertEquals("导出名单", EntityStore.list("bos_log").get(0).getString("opname"));
        assertNull(MutexHelper.holder("hcsi_dclrecord", "900"));

        // A fresh view is needed because the closed-dialog map of the first view still holds the
        // zip URL.
        ListView single = new ListView("dcl-list-2", parameter, "hcsi_dclperson");
        DclPersonDownLoadTask one = new DclPersonDownLoadTask(Collections.singletonMap(910L, 71L), single);
        one.addData("910", Collections.singletonList(2L));
        one.execute();
        String file = (String) ((Map<?, ?>) single.getClosedDialogs().get("downloadClose")).get("url");
        assertTrue(file.matches(".*Rec910_\\d{10}\\.xlsx"), file);
    }
}
