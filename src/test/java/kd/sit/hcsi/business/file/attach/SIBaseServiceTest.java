/*
 * Tests SIBaseService.addSIBase. It takes base rows as plain maps, saves the rows that pass its
 * checks, and writes an errorMessage entry into each rejected map. The fixture has audited file
 * 100 and file 200 in status B, plus audited welfare type 7 and type 8 in status A. The second
 * argument makes the batch all-or-nothing. The third carries the LockKey that names a distributed
 * lock around the save.
 */
package kd.sit.hcsi.business.file.attach;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.dlock.DLock;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.sit.hcsi.TestData;

class SIBaseServiceTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
        record("hcsi_sinsurfile", "id", 100L, "boid", 100L, "status", "C");
        record("hcsi_sinsurfile", "id", 200L, "boid", 200L, "status", "B");
        record("sitbs_welfaretype", "id", 7L, "status", "C");
        record("sitbs_welfaretype", "id", 8L, "status", "A");
    }

    /**
     * Files and types are given as bare ids, not references. A null start date is allowed so the
     * required-field check can be reached, and empbase is always 8000.
     */
    private static Map<String, Object> base(long fileId, long typeId, String startDate) {
        Map<String, Object> map = new HashMap<>();
        map.put("sinsurfile", fileId);
        map.put("welfaretype", typeId);
        map.put("startdate", startDate == null ? null : date(startDate));
        map.put("empbase", new BigDecimal("8000"));
        return map;
    }

    @Test
    void validBasesAreSavedAndTheOthersComeBackWithTheirMessage() {
        Map<String, Object> valid = base(100L, 7L, "2026-01-01");
        Map<String, Object> fileNotAudited = base(200L, 7L, "2026-01-01");
        Map<String, Object> typeNotAudited = base(100L, 8L, "2026-01-01");
        // The batch is not all-or-nothing, so the valid row is saved. The two rejected maps come
        // back in input order, and the response fails with a partial-success message.
        HrApiResponse<List<Map<String, Object>>> response = new SIBaseService()
                .addSIBase(new ArrayList<>(Arrays.asList(valid, fileNotAudited, typeNotAudited)), false, null);

        assertFalse(response.isSuccess());
        assertEquals("部分成功。", response.getMessage());
        assertEquals(Arrays.asList(fileNotAudited, typeNotAudited), response.getData());
        assertEquals("档案不存在或不是暂存已审核状态。", fileNotAudited.get("errorMessage"));
        assertEquals("险种不存在或不是已审核状态。", typeNotAudited.get("errorMessage"));
        // The saved row's id is written back into the input map under "id". With no end date
        // given, the end date defaults to 2999-12-31. compareTo checks empbase so that a differing
        // decimal scale does not matter.
        DynamicObject saved = TestData.load("hcsi_sibase", (Long) valid.get("id"));
        assertEquals(100L, saved.getLong("sinsurfile.id"));
        assertEquals(0, new BigDecimal("8000").compareTo(saved.getBigDecimal("empbase")));
        assertEquals(date("2999-12-31"), saved.getDate("enddate"));

        // When every row passes, the response reports success.
        HrApiResponse<List<Map<String, Object>>> allGood = new SIBaseService()
                .addSIBase(new ArrayList<>(Arrays.asList(base(100L, 7L, "2026-02-01"))), false, null);
        assertTrue(allGood.isSuccess());
    }

    @Test
    void aFailingSaveInABatchThatMustSucceedWholeSavesNothing() {
        Map<String, Object> valid = base(100L, 7L, "2026-01-01");
        // With the whole-batch flag set, the row missing its start date makes the valid row fail
        // too, with the batch message, and nothing is stored.
        Map<String, Object> noStartDate = base(100L, 7L, null);
        Map<String, Object> lockKey = new HashMap<>();
        lockKey.put("LockKey", "k1");
        HrApiResponse<List<Map<String, Object>>> response = new SIBaseService()
                .addSIBase(new ArrayList<>(Arrays.asList(valid, noStartDate)), true, lockKey);

        assertFalse(response.isSuccess());
        assertEquals("请填写“开始日期”。", noStartDate.get("errorMessage"));
        assertEquals("同批数据保存失败，本条未保存。", valid.get("errorMessage"));
        assertTrue(EntityStore.list("hcsi_sibase").isEmpty());

        Map<String, Object> waiting = base(100L, 7L, "2026-01-01");
        // The lock name is SIBaseService_invokeOp_ followed by the LockKey. While this test holds
        // it, the call gives up with a busy message on the row and saves nothing.
        try (DLock held = DLock.create("SIBaseService_invokeOp_k1")) {
            assertTrue(held.tryLock(0));
            assertFalse(new SIBaseService().addSIBase(new ArrayList<>(Arrays.asList(waiting)), true, lockKey).isSuccess());
        }
        assertEquals("系统繁忙，请稍后重试。", waiting.get("errorMessage"));
        assertTrue(EntityStore.list("hcsi_sibase").isEmpty());
    }

    @Test
    void noParametersGiveTheFailedResponse() {
        HrApiResponse<List<Map<String, Object>>> response = new SIBaseService().addSIBase(null, false, null);
        assertFalse(response.isSuccess());
        assertEquals("参数不能为空。", response.getMessage());
    }
}
