/*
 * Tests the export of calculated social-insurance details to an Excel workbook, and the column
 * helpers behind that export. The setup stores two insurance items, a sum item that combines them,
 * two tasks and three calculated persons, plus a display scheme with one item entry and one
 * display-field entry. The first two tests run SocialDetailDownLoadTask against a ListView. They
 * then read back the workbook, the export log, the operation log and the mutex holder. The third
 * test calls the static column merge and sort helpers directly.
 */
package kd.sit.hcsi.business.cal.export;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.row;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.list.ListView;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.TestData;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

class SocialDetailDownLoadTaskTest {

    /**
     * Rebuilds the same fixture after TestData.reset before every test, so each test sees ids 801,
     * 802, 90, 301, 302, 601 and persons 1 to 3 in the same state.
     */
    @BeforeEach
    void fillStore() {
        TestData.reset();
        record("sitbs_insuranceitem", "id", 801L, "number", "01", "name", "养老个人", "datatype", ref("sitbs_datatype", 1030L), "scale", 2);
        record("sitbs_insuranceitem", "id", 802L, "number", "02", "name", "医疗个人", "datatype", ref("sitbs_datatype", 1030L), "scale", 2);
        // Sum item 90 lists items 801 and 802 in its entry rows. Each person's sum row below
        // carries the total of those two amounts.
        DynamicObject sumItem = object("sitbs_sumitem", "id", 90L, "number", "S90", "name", "合计项", "enable", "1", "status", "C",
                "iscurrentversion", "1");
        rows(sumItem, "entryentity", new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 801L)},
                new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 802L)});
        EntityStore.save(sumItem);
        // Task 301 covers both items and task 302 covers only item 801, so the two sheets end with
        // different item columns.
        task(301L, 801L, 802L);
        task(302L, 801L);
        record("hsbs_employee", "id", 601L, "name", "Li", "empnumber", "E1");
        // Persons 1 and 2 belong to task 301 and person 3 to task 302. Their amounts give the T301
        // totals asserted later: 100 + 0 = 100 and 50 + 20 = 70 for the sum item (170), and 100 +
        // 50 = 150 for item 801.
        calPerson(1L, 301L, "F1", "100", "0");
        calPerson(2L, 301L, "F2", "50", "20");
        calPerson(3L, 302L, "F3", "30", "0");
        record("hcsi_displayfield", "id", 60L, "number", "employee.name", "name", "姓名");
        // Scheme 70 shows item 801 under the name 养老 and then the display field employee.name
        // under the name 员工, in seq order.
        DynamicObject scheme = object("hcsi_displayscheme", "id", 70L, "status", "C", "enable", "1");
        rows(scheme, "entryentity",
                new Object[] {"seq", 1, "itemclasstype", "sitbs_insuranceitem", "itemclass", ref("sitbs_insuranceitem", 801L),
                    "showname", "养老", "order", "0"},
                new Object[] {"seq", 2, "itemclasstype", "hcsi_displayfield", "itemclass", ref("hcsi_displayfield", 60L),
                    "showname", "员工", "order", "0"});
        EntityStore.save(scheme);
    }

    /**
     * Saves a task whose number is "T" plus its id, for example T301, which is the sheet name the
     * workbook is read by. Each given item id adds one mulinsuranceitem row.
     */
    private static void task(long id, long... itemIds) {
        DynamicObject task = object("hcsi_sinsurtask", "id", id, "number", "T" + id);
        for (long itemId : itemIds) {
            rows(task, "mulinsuranceitem", new Object[] {"fbasedataid", ref("sitbs_insuranceitem", itemId)});
        }
        EntityStore.save(task);
    }

    /**
     * Saves a calculated person together with its file, whose id is the person id plus 100, so
     * person 2 uses file 102. The entry holds one row per item and a sum-item row whose amount is
     * pension + medical; for example, "50" and "20" give 70.
     */
    private static void calPerson(long id, long taskId, String fileNumber, String pension, String medical) {
        record("hcsi_sinsurfile", "id", 100L + id, "number", fileNumber);
        DynamicObject person = object("hcsi_calperson", "id", id, "sinsurtask", ref("hcsi_sinsurtask", taskId),
                "sinsurfilev", ref("hcsi_sinsurfile", 100L + id), "employee", ref("hsbs_employee", 601L), "calstatus", "2",
                "percrenum", "110101199001011234", "perioddate", date("2026-11-01"));
        BigDecimal total = new BigDecimal(pension).add(new BigDecimal(medical));
        rows(person, "entryentity",
                new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 801L), "amountvalue", new BigDecimal(pension), "isnull", false},
                new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 802L), "amountvalue", new BigDecimal(medical), "isnull", false},
                new Object[] {"sumitem", ref("sitbs_sumitem", 90L), "amountvalue", total});
        EntityStore.save(person);
    }

    @Test
    void theDetailsOfSeveralTasksGoToOneWorkbookWithASheetPerTask() throws Exception {
        // Task 301 is locked under the exportdetail operation before the run. The assertNull on
        // its holder at the end shows the export releases that lock once it is done.
        MutexHelper.require("hcsi_sinsurtask", "donothing_exportdetail", "301");
        FormShowParameter listParameter = new FormShowParameter();
        listParameter.setAppId("hcsi");
        ListView view = new ListView("list-1", listParameter, "hcsi_calperson");
        // Only task 302 is mapped to scheme 70. Task 301 has no mapping and is written with the
        // full default column set.
        Map<String, Long> schemes = new HashMap<>();
        schemes.put("302", 70L);
        SocialDetailDownLoadTask export = new SocialDetailDownLoadTask(Arrays.asList(301L, 302L), view, schemes);
        // addData files the person ids under the task id as a string. These are the rows that each
        // sheet will get.
        export.addData("301", Arrays.asList(1L, 2L));
        export.addData("302", Collections.singletonList(3L));
        export.execute();

        // The export closes the download dialog with the workbook path under "url", and the test
        // opens that path as a local file.
        String url = (String) ((Map<?, ?>) view.getClosedDialogs().get("downloadClose")).get("url");
        try (Workbook workbook = new XSSFWorkbook(new FileInputStream(new File(url)))) {
            Sheet plain = workbook.getSheet("T301");
            assertEquals(Arrays.asList("序号", "档案编号", "姓名", "工号", "证件号码", "计算状态", "期间日期", "合计项", "养老个人", "医疗个人"), row(plain, 0));
            // In this row the ID number is masked down to its first three and last four
            // characters, and calstatus "2" prints as 已审核. The sum item prints as "100" while item
            // 801 prints with scale 2 as "100.00".
            assertEquals(Arrays.asList("1", "F1", "Li", "E1", "110***********1234", "已审核", "2026-11-01", "100", "100.00"), row(plain, 1));
            assertEquals("20.00", row(plain, 2).get(9));
            // The total row sums each numeric column over both persons: 100 + 70 = 170, 100 + 50 =
            // 150.00, and 0 + 20 = 20.00. The text columns stay blank.
            assertEquals(Arrays.asList("合计", "", "", "", "", "", "", "170", "150.00", "20.00"), row(plain, 3));
            Sheet withScheme = workbook.getSheet("T302");
            // The scheme reduces sheet T302 to its two entries after 序号, with the show names used
            // as headers. Its total row ends after the only numeric column.
            assertEquals(Arrays.asList("序号", "养老", "员工"), row(withScheme, 0));
            assertEquals(Arrays.asList("1", "30.00", "Li"), row(withScheme, 1));
            assertEquals(Arrays.asList("合计", "30.00"), row(withScheme, 2));
        }
        // One export log covers the whole run: 3 persons in total, 3 completed, the same file
        // path, and export status "1".
        DynamicObject log = EntityStore.list("bos_exportlog").get(0);
        assertEquals(3, log.getInt("total"));
        assertEquals(3, log.getInt("complete"));
        assertEquals(url, log.getString("downloadurl"));
        assertEquals("1", log.getString("exportstatus"));
        assertEquals("导出明细", EntityStore.list("bos_log").get(0).getString("opname"));
        assertNull(MutexHelper.holder("hcsi_sinsurtask", "301"));
        assertTrue(view.getShownForms().get(0).getCaption().length() > 0);
    }

    /**
     * The data is filed under the key "not-a-task" instead of a requested task id. The log then
     * keeps an empty url and 0 completed, and the dialog closes without a url, yet the lock on
     * task 301 is still released.
     */
    @Test
    void aFailedExportIsLoggedWithoutAFileAndReleasesTheLocks() {
        MutexHelper.require("hcsi_sinsurtask", "donothing_exportdetail", "301");
        ListView view = new ListView("list-2", new FormShowParameter(), "hcsi_calperson");
        SocialDetailDownLoadTask export = new SocialDetailDownLoadTask(Collections.singletonList(301L), view);
        export.addData("not-a-task", Collections.singletonList(1L));
        export.execute();

        DynamicObject log = EntityStore.list("bos_exportlog").get(0);
        assertEquals("", log.getString("downloadurl"));
        assertEquals(0, log.getInt("complete"));
        assertNull(((Map<?, ?>) view.getClosedDialogs().get("downloadClose")).get("url"));
        assertNull(MutexHelper.holder("hcsi_sinsurtask", "301"));
    }

    @Test
    void columnsAreMergedAndSorted() {
        ColumnEntity seq = column("fseq");
        ColumnEntity name = column("employee.name");
        ColumnEntity hidden = column("percrenum");
        Map<String, ColumnEntity> columns = new LinkedHashMap<>();
        columns.put("employee.name", name);
        columns.put("percrenum", hidden);
        columns.put("fseq", seq);
        InsuredStandard item = new InsuredStandard(801L, "养老个人", 1030L, "1");
        item.setScale(2);
        ExportDetailHelper.mergeColumnEntity(columns, Arrays.asList(item, new InsuredStandard(90L, "合计项", null, "2")));
        ColumnEntity itemColumn = columns.get("i801");
        assertEquals(DataTypeEnum.BIGDECIMAL, itemColumn.getDataType());
        assertEquals(2, itemColumn.getScale());
        assertEquals(DataTypeEnum.STRING, columns.get("s90").getDataType());

        // These are the saved column settings: percrenum hidden, then i801 and employee.name
        // shown, in that order.
        Map<String, Boolean> visible = new LinkedHashMap<>();
        visible.put("percrenum", false);
        visible.put("i801", true);
        visible.put("employee.name", true);
        // With these settings ExportDetailHelper.sortColumns keeps fseq first, follows the visible
        // order and drops the hidden percrenum. It then appends s90, which has no setting.
        assertEquals(Arrays.asList("fseq", "i801", "employee.name", "s90"),
                keys(ExportDetailHelper.sortColumns(new LinkedHashMap<>(columns), visible)));
        // The ext-service variant drops nothing here. It gives fseq, then the other non-item
        // columns in insertion order, then i801 and s90.
        assertEquals(Arrays.asList("fseq", "employee.name", "percrenum", "i801", "s90"),
                keys(ExportDetailExtServiceHelper.sortColumns(columns, visible)));
        assertEquals("0", ExportDetailHelper.convertDynamicItemToColumnEntity(item).getDisplayFormatString());
    }

    /**
     * Builds a bare column that carries only its list field key, which is all the merge and sort
     * calls read here.
     */
    private static ColumnEntity column(String key) {
        ColumnEntity column = new ColumnEntity();
        column.setListFieldKey(key);
        return column;
    }

    /**
     * Lists the field keys in column order, so the sort results can be compared as plain strings.
     */
    private static List<String> keys(List<ColumnEntity> columns) {
        List<String> keys = new ArrayList<>();
        columns.forEach(column -> keys.add(column.getListFieldKey()));
        return keys;
    }
}
