/*
 * Checks the declaration-record lock rules and the loading of the person-page cache from a stored
 * record. The lock is taken per record id and operation key through the mutex helper, and a second
 * operation on a held record gets a message instead of the lock. The cache test reads the record's
 * names, ids and rule versions through one map parameter.
 */
package kd.sit.hcsi.business.declare;

import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.operate.MutexHelper;
import kd.sit.hcsi.TestData;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;

class DclRecordHelperTest {

    @Test
    void aRecordHeldByAnotherOperationIsRefusedWithItsName() {
        // The first caller gets the lock and a null message. The next call, from a different
        // operation, is refused with a message that names the record number, while the flag set to
        // true gives a wording without the number.
        assertNull(DclRecordHelper.checkAndLock(950L, "DR950", "donothing_export_person", false));
        assertEquals("编码为DR950的申报记录：正在导出名单中，不能进行更新名单操作。",
                DclRecordHelper.checkAndLock(950L, "DR950", "donothing_updatedclperson", false));
        assertEquals("当前申报记录正在导出名单中，无法进行更新名单操作。",
                DclRecordHelper.checkAndLock(950L, "DR950", "donothing_updatedclperson", true));
        // An operation without network control takes no lock.
        assertNull(DclRecordHelper.mutexLockOperateKey(951L, "save"));
        assertNull(MutexHelper.holder("hcsi_dclrecord", "951"));

        // Releasing under a key that does not hold the lock leaves the export lock in place.
        DclRecordHelper.releaseLockOperateKey(Collections.singletonList(950L), "donothing_updatedclperson");
        assertEquals("donothing_export_person", MutexHelper.holder("hcsi_dclrecord", "950"));
        // A matching key releases 950, and id 952, which was never locked, does not stop the call.
        DclRecordHelper.releaseLockOperateKey(Arrays.asList(950L, 952L), "donothing_export_person");
        assertNull(MutexHelper.holder("hcsi_dclrecord", "950"));
    }

    @Test
    void thePersonPageCacheIsFilledFromTheStoredRecord() {
        // Reset is needed here because this test reads the store, which the lock test above never
        // touches.
        TestData.reset();
        TestData.record("sitbs_welfarepayer", "id", 101L, "name", "CoA");
        TestData.record("sitbs_sinsurperiod", "id", 201L, "name", "2026-12");
        TestData.record("hcsi_sinsurdclrule", "id", 50L, "sourcevid", 52L);
        DynamicObject record = object("hcsi_dclrecord", "id", 900L, "name", "R", "dclstatus", "E", "modifytype", "1",
                "dclbusinessname", "Add", "insuredcompany", ref("sitbs_welfarepayer", 101L), "period", ref("sitbs_sinsurperiod", 201L),
                "dcldisplayscmv", ref("hcsi_dcldisplayscm", 71L), "sinsurdclrule", ref("hcsi_sinsurdclrule", 50L),
                "sinsurdclrulev", ref("hcsi_sinsurdclrule", 51L));
        rows(record, "mulinsuranceitem", new Object[] {"fbasedataid", ref("sitbs_insuranceitem", 801L)},
                new Object[] {"fbasedataid", ref("sitbs_insuranceitem", 802L)});
        EntityStore.save(record);

        // The record id is passed as the string "900" under the dclRecordId key.
        DclPersonCacheDTO cache = DclRecordHelper.getDclPersonCacheDTO(Collections.singletonMap("dclRecordId", "900"));
        assertEquals(Arrays.asList("R", "E", "CoA", 101L, "2026-12", 201L, "1", 71L, "Add", 50L),
                Arrays.asList(cache.getDclRecordName(), cache.getDclStatus(), cache.getInsuredCompanyName(), cache.getInsuredCompanyId(),
                        cache.getPeriodName(), cache.getPeriodId(), cache.getModifyType(), cache.getDclDisplayScmVId(),
                        cache.getDclBizName(), cache.getDclRuleId()));
        assertEquals(Arrays.asList(801L, 802L), cache.getInsuranceItemIds());
        // The rule id in the cache, 52, is the rule's sourcevid. The version id stored on the
        // record itself, 51, is kept separately.
        assertEquals(52L, cache.getDclRuleVId());
        assertEquals(51L, cache.getDclRuleVIdInRecord());
        // An id with no stored record still returns a cache object, but its fields stay empty.
        assertNull(DclRecordHelper.getDclPersonCacheDTO(Collections.singletonMap("dclRecordId", 1L)).getDclRecordName());
    }
}
