/*
 * Tests the repay-calculation API from parameter checks through to the report it stores.
 * Validation stops at the first missing or wrong key with its own message. The person scope is
 * turned into current file ids, and a run multiplies files, periods and insurance items into
 * detail counts. Failures are saved as detail rows, and progress is kept in the app cache under
 * the record id. Each test starts from the same seeded files, periods and items, plus a stubbed
 * salary-parameter service.
 */
package kd.sit.hcsi.business.declare.repay;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.mservice.RemoteServices;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sit.hcsi.TestData;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

class RePayCalApiServiceTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
        // The remote salary parameter is stubbed before each test, so the calculation can read
        // welfarepayerdependon without a real service.
        RemoteServices.register("hsbs", "IHSBSSalaryParameterService", "getSalaryParam",
                args -> Collections.singletonMap("welfarepayerdependon", "0"));
        record("sitbs_sinsurperiod", "id", 201L, "name", "2026-10", "enddate", date("2026-10-31"));
        record("sitbs_sinsurperiod", "id", 202L, "name", "2026-11", "enddate", date("2026-11-30"));
        record("hsbs_employee", "id", 601L, "name", "Li");
        // Files 100 and 101 are current versions for payer 31, and 102 is current for payer 32.
        // File 110 is a non-current version of 100, so scope searches must leave it out.
        file(100L, 100L, "1", 31L);
        file(101L, 101L, "1", 31L);
        file(102L, 102L, "1", 32L);
        file(110L, 100L, "0", 31L);
        // Type 7 has items with attributes 1130, 1140 and 1070, and type 8 has one item with 1130.
        // The first test uses two items of type 7, and the second picks 1070 through
        // insurancePropIds.
        item(501L, 7L, 1130L);
        item(502L, 7L, 1140L);
        item(503L, 7L, 1070L);
        item(504L, 8L, 1130L);
    }

    /**
     * The admin org id is 70 plus the payer id, so payer 31 gives org 101 and payer 32 gives org
     * 102.
     */
    private static void file(long id, long boid, String current, long payerId) {
        record("hcsi_sinsurfile", "id", id, "boid", boid, "iscurrentversion", current, "status", "C",
                "welfarepayer", ref("sitbs_welfarepayer", payerId), "adminorg", ref("bos_adminorg", 70L + payerId),
                "employee", ref("hsbs_employee", 601L));
    }

    private static void item(long id, long welfareTypeId, long attrId) {
        record("sitbs_insuranceitem", "id", id, "group", ref("sitbs_welfaretype", welfareTypeId),
                "insurancetypeattr", ref("sitbs_insurtypeattr", attrId), "status", "C", "enable", "1");
    }

    /**
     * Reads the arguments as key/value pairs. An odd count runs past the array end and throws.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Fails the test when the response is unsuccessful, then loads the report whose id is in the
     * first data row.
     */
    private static DynamicObject calculate(Map<String, Object> params) {
        HrApiResponse<List<Map<String, Object>>> response = new RePayCalApiService().calculate(params);
        assertTrue(response.isSuccess(), response.getMessage());
        return TestData.load("hcsi_sinsurrepayrecord", (Long) response.getData().get(0).get("recordId"));
    }

    @Test
    void theReportCountsOneDetailPerFilePeriodAndItemAndRecordsWhatCannotBeUsed() {
        // The payer ids are passed as Integers, not Longs, and still match payer 31. Period 999
        // does not exist.
        DynamicObject report = calculate(params("personScope", "welfarepayer", "welfarepayerIds", Collections.singletonList(31),
                "welfareTypeIds", Collections.singletonList(7L), "repayPeriodIds", Arrays.asList(201L, 999L),
                "payPeriodId", 202L, "repayReason", "late"));

        long recordId = report.getLong("id");
        // Two current files times periods 201 and 999 times two items gives the 8 in the progress
        // check. The 2 failures are one row per file for the missing period 999.
        assertEquals(Arrays.asList("1", 0, 2, 0, "api", "welfarepayer", 202L),
                Arrays.asList(report.getString("genstatus"), report.getInt("successcount"), report.getInt("failcount"),
                        report.getInt("noneedrepaycount"), report.getString("calsource"), report.getString("personscope"),
                        report.getLong("payperiod.id")));
        assertNull(report.get("errormsg"));
        // The duration is written as text ending in "s".
        assertTrue(report.getString("genduration").endsWith("s"));
        assertEquals(31L, report.getLong("welfarepayermul.fbasedataid_id"));
        List<DynamicObject> failures = EntityStore.list("hcsi_sinsurgendetail");
        assertEquals(new HashSet<>(Arrays.asList(100L, 101L)),
                failures.stream().map(failure -> failure.getLong("sinsurfilev")).collect(Collectors.toSet()));
        // Each failure row carries the missing period id and points back to the report.
        assertEquals("补缴期间不存在。", failures.get(0).getString("failreason"));
        assertEquals(999L, failures.get(0).getLong("sinsurperiod"));
        assertEquals(recordId, failures.get(0).getLong("sinsurrepayrecord"));
        // Two current files of the payer, two periods and the two default-attribute items of the type.
        CalTaskProgressInfoDTO progress = SITAppCache.get(String.valueOf(recordId))
                .get("CalTaskProgress_" + recordId, CalTaskProgressInfoDTO.class);
        // The cached progress after the run holds total 8, status 2 and 2 failures.
        assertEquals(Arrays.asList(8, 2, 2), Arrays.asList(progress.getTotal(), progress.getStatus(), progress.getFail()));
        // No repayFailCount entry is left in the HR app cache for this record.
        assertNull(HRAppCache.get(String.valueOf(recordId)).get("repayFailCount", Integer.class));
    }

    @Test
    void missingFilesItemsOrScopeFilesEndTheReportWithTheirMessage() {
        // Only item 503, with attribute 1070, is chosen, so the total is 2 file ids × 1 period × 1
        // item = 2. Id 12345 matches no file and gives the single failure.
        DynamicObject named = calculate(params("personScope", "sinsurfile", "sinsurfileIds", Arrays.asList(100L, 12345L),
                "welfareTypeIds", Collections.singletonList(7L), "repayPeriodIds", Collections.singletonList(201L),
                "payPeriodId", 202L, "insurancePropIds", Collections.singletonList(1070L)));
        assertEquals(1, named.getInt("failcount"));
        assertEquals("社保档案不存在。", EntityStore.list("hcsi_sinsurgendetail").get(0).getString("failreason"));
        long namedId = named.getLong("id");
        assertEquals(2, SITAppCache.get(String.valueOf(namedId)).get("CalTaskProgress_" + namedId, CalTaskProgressInfoDTO.class).getTotal());

        // Type 9 has no items. The call still succeeds and stores a report, with genstatus "1" and
        // the message.
        DynamicObject noItems = calculate(params("personScope", "sinsurfile", "sinsurfileIds", Collections.singletonList(100L),
                "welfareTypeIds", Collections.singletonList(9L), "repayPeriodIds", Collections.singletonList(201L), "payPeriodId", 202L));
        assertEquals(Arrays.asList("1", "未找到补缴险种项目。"), Arrays.asList(noItems.getString("genstatus"), noItems.getString("errormsg")));

        // Org 99 matches no file, so the report ends with a no-file message.
        DynamicObject noFiles = calculate(params("personScope", "adminorg", "adminorgIds", Collections.singletonList(99L),
                "welfareTypeIds", Collections.singletonList(7L), "repayPeriodIds", Collections.singletonList(201L), "payPeriodId", 202L));
        assertEquals("不存在可计算的社保档案。", noFiles.getString("errormsg"));
    }

    @Test
    void eachMissingOrWrongKeyGivesItsOwnMessage() {
        List<Object> ids = Collections.singletonList(1L);
        // Each case adds the next required key, so the order of the cases traces the order of the
        // checks. An empty list counts as missing, and "AdminOrg" fails because the scope match is
        // case-sensitive.
        Map<Map<String, Object>, String> cases = new LinkedHashMap<>();
        cases.put(params(), "参数不能为空。");
        cases.put(params("repayReason", "x"), "personScope（人员范围）不能为空，可选值：welfarepayer/adminorg/sinsurfile。");
        cases.put(params("personScope", "welfarepayer"), "personScope=welfarepayer时，welfarepayerIds（参保单位ID集合）不能为空。");
        cases.put(params("personScope", "adminorg", "adminorgIds", Collections.emptyList()), "personScope=adminorg时，adminorgIds（行政组织ID集合）不能为空。");
        cases.put(params("personScope", "sinsurfile"), "personScope=sinsurfile时，sinsurfileIds（社保档案ID集合）不能为空。");
        cases.put(params("personScope", "AdminOrg"), "personScope值无效，可选值：welfarepayer/adminorg/sinsurfile。");
        cases.put(params("personScope", "sinsurfile", "sinsurfileIds", ids), "repayPeriodIds（补缴期间ID集合）不能为空。");
        cases.put(params("personScope", "sinsurfile", "sinsurfileIds", ids, "repayPeriodIds", ids), "payPeriodId（实际缴纳期间ID）不能为空。");
        cases.put(params("personScope", "sinsurfile", "sinsurfileIds", ids, "repayPeriodIds", ids, "payPeriodId", 1L),
                "welfareTypeIds（险种ID集合）不能为空。");
        // Once all keys are present, the Integer repayReason fails a cast, and the error is
        // wrapped under the 补缴计算异常 prefix.
        cases.put(params("personScope", "sinsurfile", "sinsurfileIds", ids, "repayPeriodIds", ids, "payPeriodId", 1L,
                "welfareTypeIds", ids, "repayReason", 5), "补缴计算异常：class java.lang.Integer cannot be cast to class java.lang.String");
        cases.forEach((params, message) -> {
            HrApiResponse<List<Map<String, Object>>> response = new RePayCalApiService().calculate(params);
            assertFalse(response.isSuccess());
            // The check uses a prefix because the message may carry more text after the expected
            // one.
            assertTrue(response.getMessage().startsWith(message), response.getMessage());
        });
        // No rejected call leaves a report record behind.
        assertTrue(EntityStore.list("hcsi_sinsurrepayrecord").isEmpty());
    }

    @Test
    void theScopeGivesTheCurrentFilesTheUserMaySee() {
        // For the payer scope the file-id argument is ignored, and only current versions come
        // back, so 110 is left out.
        assertEquals(new HashSet<>(Arrays.asList(100L, 101L)), RePayCalService.resolveFileIdsByScope("welfarepayer",
                Collections.singleton(31L), null, new HashSet<>(Collections.singleton(5L)), null));
        // Org 102 is the admin org of file 102, which belongs to payer 32.
        assertEquals(Collections.singleton(102L), RePayCalService.resolveFileIdsByScope("adminorg", null,
                Collections.singleton(102L), null, "app"));
        // For the file scope the given ids come back as they are, even though no file 5 is stored.
        assertEquals(Collections.singleton(5L), RePayCalService.resolveFileIdsByScope("sinsurfile", null, null,
                Collections.singleton(5L), null));
        // An unknown scope gives null rather than an empty set.
        assertNull(RePayCalService.resolveFileIdsByScope("org", null, null, null, null));
        // A data rule on the file entity removes 101 from the result, and it is cleared in finally
        // so later tests see all files.
        SITPermissionServiceHelper.setDataRule("hcsi_sinsurfile", new QFilter("id", "!=", 101L));
        try {
            assertEquals(Collections.singleton(100L), RePayCalService.resolveFileIdsByScope("welfarepayer",
                    Collections.singleton(31L), null, null, null));
        } finally {
            SITPermissionServiceHelper.setDataRule("hcsi_sinsurfile", null);
        }
    }
}
