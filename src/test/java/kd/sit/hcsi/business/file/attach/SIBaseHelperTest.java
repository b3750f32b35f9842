/*
 * Tests SIBaseHelper's insured-type overlap check, its pay-base limit check and its
 * base-calculation publishing against the in-memory store. Before each test, the store is reset
 * and seeded with audited welfare type 7 and payers 31 and 32. The file helper creates current,
 * audited, normal files for employee 1 that stay valid to 2999-12-31. Because of that, files
 * differ only in id, payer and start date. Publishing results are read from the sit
 * sitcs_batchcal_queue through HRProducerServiceHelper.messages and from the saved
 * hcsi_basecalrecord row.
 */
package kd.sit.hcsi.business.file.attach;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.EntityStore;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.hcsi.TestData;

class SIBaseHelperTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
        record("sitbs_welfaretype", "id", 7L, "number", "01", "name", "养老保险", "status", "C");
        record("sitbs_welfarepayer", "id", 31L, "name", "Payer A");
        record("sitbs_welfarepayer", "id", 32L, "name", "Payer B");
    }

    /**
     * Every file belongs to employee 1, so any two of them can collide on a welfare type. boid
     * equals id, so each file is its own current version.
     */
    private static DynamicObject file(long id, long payerId, String bsed) {
        return record("hcsi_sinsurfile", "id", id, "boid", id, "iscurrentversion", "1", "status", "C",
                "datastatus", "1", "sinsurstatus", "normal", "employee", ref("hsbs_employee", 1L),
                "welfarepayer", ref("sitbs_welfarepayer", payerId), "bsed", date(bsed), "bsled", date("2999-12-31"));
    }

    @Test
    void aWelfareTypeInsuredOnTwoFilesOverOverlappingDatesIsFound() {
        DynamicObject fileA = file(100L, 31L, "2026-01-01");
        file(200L, 32L, "2026-03-01");
        // File 100 insures type 7 from 2026-01-01 to 2026-12-31, and file 200 from 2026-06-01
        // onward. The two periods share June to December.
        record("hcsi_sibase", "sinsurfile", ref("hcsi_sinsurfile", 100L), "welfaretype", ref("sitbs_welfaretype", 7L),
                "insured", true, "startdate", date("2026-01-01"), "enddate", date("2026-12-31"));
        DynamicObject otherBase = record("hcsi_sibase", "sinsurfile", ref("hcsi_sinsurfile", 200L),
                "welfaretype", ref("sitbs_welfaretype", 7L), "insured", true,
                "startdate", date("2026-06-01"), "enddate", date("2999-12-31"));

        // The result is keyed by the checked file's id. Each value maps the entity names
        // hcsi_sinsurfile and hcsi_sibase to the conflicting file and base row, here file 200 and
        // otherBase.
        Map<Long, Map<String, DynamicObject>> overlaps = SIBaseHelper.validateWelfareTypeInsuredFile(Collections.singletonList(fileA));
        assertEquals(200L, overlaps.get(100L).get("hcsi_sinsurfile").getLong("id"));
        assertEquals(otherBase.getLong("id"), overlaps.get(100L).get("hcsi_sibase").getLong("id"));

        // Once an enabled, audited, current standard config marks type 7 as multiplearea, the same
        // overlap is no longer reported.
        record("sitbs_sinsurstdcfg", "insurtype", ref("sitbs_welfaretype", 7L), "multiplearea", true,
                "enable", "1", "status", "C", "iscurrentversion", "1");
        assertTrue(SIBaseHelper.validateWelfareTypeInsuredFile(Collections.singletonList(fileA)).isEmpty());

        // This overload takes file versions and base rows as maps keyed by file id. Starting
        // 2026-01-01 with a null end date and file 100's bsled cleared, type 7 still meets file
        // 200's base from 2026-06-01, so file 200 is returned.
        fileA.set("bsled", null);
        Map<Long, List<DynamicObject>> axes = new HashMap<>();
        axes.put(100L, Collections.singletonList(fileA));
        axes.put(200L, Collections.singletonList(TestData.load("hcsi_sinsurfile", 200L)));
        assertEquals(200L, SIBaseHelper.welfareTypeInsuredFile(100L, 7L, date("2026-01-01"), null, axes,
                Collections.singletonMap(200L, Collections.singletonList(otherBase))).getLong("id"));
    }

    @Test
    void payBasesOutsideTheStandardsLimitsAreReported() {
        // Each triple holds an insurance item id, its type attribute id and a value. The loop
        // saves the items and adds one row per item to dimension result 900. The standard then
        // links type 7 to that result through mulstddimrs, and the file refers to the standard.
        long[][] items = {{801L, 1090L, 30000L}, {802L, 1100L, 5000L}, {803L, 1110L, 30000L}, {804L, 1120L, 5000L}};
        DynamicObject dimResult = object("sitbs_sinsurstddimrs", "id", 900L);
        for (long[] item : items) {
            record("sitbs_insuranceitem", "id", item[0], "name", "item" + item[0], "insurancetypeattr", ref("sitbs_insurtypeattr", item[1]));
            rows(dimResult, "itementryentity", new Object[] {"insuritem", ref("sitbs_insuranceitem", item[0]),
                "itemvalue", new BigDecimal(item[2])});
        }
        EntityStore.save(dimResult);
        DynamicObject standard = object("sitbs_sinsurstd", "id", 600L);
        DynamicObject typeRow = rows(standard, "stdentryentity", new Object[] {"insurtype", ref("sitbs_welfaretype", 7L)}).get(0);
        rows(typeRow, "mulstddimrs", new Object[] {"fbasedataid", ref("sitbs_sinsurstddimrs", 900L)});
        EntityStore.save(standard);
        DynamicObject file = file(100L, 31L, "2026-01-01");
        file.set("sinsurstd", ref("sitbs_sinsurstd", 600L));

        DynamicObject welfareType = TestData.load("sitbs_welfaretype", 7L);
        // The first base has employee 40000, above both 30000 values, and company 3000, below both
        // 5000 values. The second base, 10000 and 10000, lies between the values and adds no
        // message.
        List<DynamicObject> bases = Arrays.asList(
                object("hcsi_sibase", "welfaretype", welfareType, "empbase", new BigDecimal("40000"), "combase", new BigDecimal("3000")),
                object("hcsi_sibase", "welfaretype", welfareType, "empbase", new BigDecimal("10000"), "combase", new BigDecimal("10000")));
        List<String> errors = new ArrayList<>();
        SIBaseHelper.validateTopBottomBase(errors, bases, file);
        // Exactly two messages come back, in the order the two breaches were found on the first
        // base. Each quotes the field caption and the welfare type's name.
        assertEquals(Arrays.asList("“个人缴费基数”养老保险高于上限。", "“单位缴费基数”养老保险低于下限。"), errors);
    }

    /**
     * rangeType picks the files. bycompany takes the files of the listed payers that a rule
     * covers. byfile takes the files passed in sinSurFiles. The start date 2026-07-01, welfare
     * type 7 and payers 31 and 32 stay fixed.
     */
    private static Map<String, Object> baseCalRequest(String rangeType, DynamicObjectCollection files) {
        Map<String, Object> request = new HashMap<>();
        request.put("checkRightAppId", "hcsi");
        request.put("startDate", date("2026-07-01"));
        request.put("rangeType", rangeType);
        request.put("matchType", "0");
        request.put("sinsurtypeIds", Collections.singletonList(7L));
        request.put("welfarePayerIds", new HashSet<>(Arrays.asList(31L, 32L)));
        request.put("sinSurFiles", files);
        return request;
    }

    @Test
    void baseCalculationPublishesTheFilesOfEachPayerInBatches() {
        // With no base-calculation rule saved, the call returns only an errMsg.
        assertEquals("所选参保单位找不到可用的基数计算规则。",
                SIBaseHelper.baseCalPublish(baseCalRequest("bycompany", null)).get("errMsg"));

        // The rule lists payer 31 only. In bycompany mode, files 100 and 101 are published
        // together in one message, and file 200 under payer 32 is left out.
        DynamicObject rule = object("sitbs_basecalrule", "iscurrentversion", "0", "status", "C", "enable", "1",
                "bsed", date("2026-01-01"), "bsled", date("2999-12-31"));
        rows(rule, "welfarepayer", new Object[] {"fbasedataid", ref("sitbs_welfarepayer", 31L)});
        EntityStore.save(rule);
        file(100L, 31L, "2026-01-01");
        file(101L, 31L, "2026-01-01");
        file(200L, 32L, "2026-01-01");
        // The queue keeps messages across calls, so positions are counted from its size before
        // this publish.
        int before = HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue").size();

        Map<String, Object> result = SIBaseHelper.baseCalPublish(baseCalRequest("bycompany", null));
        assertTrue(result.containsKey("tipMsg"));
        List<Object> messages = HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue");
        Map<?, ?> message = (Map<?, ?>) messages.get(before);
        assertEquals(Arrays.asList(100L, 101L), message.get("fileIds"));
        assertEquals(31L, message.get("welfarepayerId"));
        assertEquals(Boolean.TRUE, message.get("baseCal"));
        // The message carries the id of the base-calculation record this call created, and that
        // record counts the 2 files sent.
        assertEquals(result.get("recordId"), message.get("baseCalRecordId"));
        assertEquals(2, TestData.load("hcsi_basecalrecord", (Long) result.get("recordId")).getInt("filecount"));

        DynamicObject picked = object("hcsi_basecalrecord");
        // There are 2001 picked files under payer 31, ids 5000 to 7000. They go out as one message
        // of 2000 ids and one holding only 7000, bringing the queue to before + 3.
        Object[][] fileRows = new Object[2001][];
        for (int i = 0; i < fileRows.length; i++) {
            fileRows[i] = new Object[] {"fbasedataid", object("hcsi_sinsurfile", "id", 5000L + i,
                "welfarepayer", ref("sitbs_welfarepayer", 31L))};
        }
        SIBaseHelper.baseCalPublish(baseCalRequest("byfile", rows(picked, "files", fileRows)));
        messages = HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue");
        assertEquals(before + 3, messages.size());
        assertEquals(2000, ((List<?>) ((Map<?, ?>) messages.get(before + 1)).get("fileIds")).size());
        assertEquals(Collections.singletonList(7000L), ((Map<?, ?>) messages.get(before + 2)).get("fileIds"));
    }
}
