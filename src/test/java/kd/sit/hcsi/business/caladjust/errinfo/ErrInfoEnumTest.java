/*
 * Checks the two message enums: lookup by code, filling of placeholders in argument order, and
 * reading the plain code and the localized text.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;

class ErrInfoEnumTest {

    @Test
    void hcsiMessagesAreFoundByCodeAndFilled() {
        assertSame(HCSIErrInfoEnum.COMMON_EXPORT_ALL_CONFIRM, HCSIErrInfoEnum.getErrInfoEnumBy("1000202"));
        // An unknown code yields null rather than an exception.
        assertNull(HCSIErrInfoEnum.getErrInfoEnumBy("999"));
        assertEquals("当前操作将导出3张社保明细，确定是否导出？", HCSIErrInfoEnum.COMMON_EXPORT_ALL_CONFIRM.getErrInfo(3, "社保明细"));
        // getInfo places three values into one pattern: the first two joined by &, and the third
        // after the full-width colon.
        assertEquals("A&B：C", HCSIErrInfoEnum.DCL_RECORD_HAS_NO_ADD_DCL_RECORD_PREM.getInfo("A", "B", "C"));
        assertEquals("1000202", HCSIErrInfoEnum.COMMON_EXPORT_ALL_CONFIRM.getErrCode());
        assertEquals("档案编号", HCSIErrInfoEnum.SOC_INSURANCE_FILE.getErrInfoLocaleString().getLocaleValue());
        // The code-keyed map returns the very same constant as the enum.
        assertSame(HCSIErrInfoEnum.UNAUDIT_FAILED_FOR_PERSON_OP, HCSIErrInfoEnum.getSocInsuranceErrInfoMap().get("1000421"));
    }

    @Test
    void calApiMessagesFillBothSlotStyles() {
        assertEquals("1000033", CalApiResultErrInfoEnum.CAL_TASK_SAVE_EXCEPTION.getErrCode());
        // The single argument fills the traceId slot.
        assertEquals("社保计算任务保存异常，traceId=t1。", CalApiResultErrInfoEnum.CAL_TASK_SAVE_EXCEPTION.getErrInfo("t1"));
        assertEquals("已存在相同社保期间“P”、参保单位“C”和险种“W”的社保计算任务，请使用“更新人员并计算”功能。",
                CalApiResultErrInfoEnum.EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED.getInfo("P", "C", "W"));
        // A message with no slot is read without arguments.
        assertEquals("社保计算任务保存失败。", CalApiResultErrInfoEnum.CAL_TASK_SAVE_ERROR.getErrInfo());
    }
}
