/*
 * Drives audit and unaudit of calculation tasks through two entry points. The page variant opens
 * forms, reports progress through an app cache and finishes off the calling thread. The
 * map-returning variant answers with per-task error codes. The setup builds four tasks plus a
 * generation record for task 304, and sets current user 9. Task locks live in MutexHelper under
 * hcsi_sinsurtask, and the tests check that none is left behind on the tasks that ran.
 */
package kd.sit.hcsi.business.cal.service;

import static kd.sit.hcsi.TestData.load;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.sit.hcsi.business.cal.CalFixture;
import kd.sit.hcsi.business.cal.SocialTaskAuditProgressDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

class TaskAuditTest {

    private final SocialInsuranceCalService service = new SocialInsuranceCalService();

    @BeforeEach
    void fillStore() {
        CalFixture.fill();
        // The result-window cache read later is keyed by this user id, as
        // openResultWindowsParam_9.
        RequestContext.get().setCurrUserId(9L);
        CalFixture.task(301L, 31L, "0", 2);
        CalFixture.calPerson(1L, 301L, 100L, "1");
        CalFixture.calPerson(2L, 301L, 110L, "2");
        CalFixture.task(302L, 31L, "0", 0);
        CalFixture.task(303L, 31L, "1", 1);
        CalFixture.calPerson(3L, 303L, 100L, "1");
        CalFixture.task(304L, 31L, "0", 1);
        CalFixture.calPerson(4L, 304L, 100L, "1");
        // A generation record for task 304; below, 304 is refused with the calculating code and
        // its person stays at status 1.
        record("hcsi_sinsurgenrecord", "sinsurtask", ref("hcsi_sinsurtask", 304L), "genstatus", "0", "starttime", new java.util.Date());
    }

    @AfterEach
    void allowEverything() {
        // Clears the data rule after each test so that a rule set in one test does not restrict
        // the next.
        SITPermissionServiceHelper.setDataRule("hcsi_calperson", null);
    }

    @Test
    void tasksAreAuditedFromThePageOnThePool() throws InterruptedException {
        FormView view = new FormView("task-list", new FormShowParameter(), null);
        // The ids are wrapped in an ArrayList so the call gets a resizable list; the last argument
        // names the progress cache.
        service.auditOrUnauditInSinsurTask(new ArrayList<>(Arrays.asList(301L, 302L)), view, SocialOperationEnum.OP_AUDIT, "audit-1");

        assertEquals("hcsi_sinsurcalaudit", view.getShownForms().get(0).getFormId());
        ISITAppCache cache = SITAppCache.get("audit-1");
        SocialTaskAuditProgressDTO progress = cache.get("SocialTaskAuditProgress_audit-1", SocialTaskAuditProgressDTO.class);
        // The audit finishes off the calling thread, so the progress entry is polled up to 100
        // times every 50 ms, about five seconds, until status 2.
        for (int i = 0; i < 100 && progress.getStatus() != 2; i++) {
            Thread.sleep(50);
            progress = cache.get("SocialTaskAuditProgress_audit-1", SocialTaskAuditProgressDTO.class);
        }
        assertEquals(2, progress.getStatus());
        // Person 1 is audited, while person 2, already at status 2, fails; task 302 has no persons
        // and adds to neither count.
        assertEquals(1, progress.getSuccess());
        assertEquals(1, progress.getFail());
        assertEquals("2", load("hcsi_calperson", 1L).getString("calstatus"));
        ISITAppCache userCache = SITAppCache.get("openResultWindowsParam_9");
        // Failures are parked under the user's key: a fail count, a list of batch ids, and under
        // each batch id its messages.
        assertEquals(1, userCache.get("failNum", Integer.class));
        List<?> batchIds = userCache.get("batchIds", List.class);
        assertEquals(Collections.singletonList("T301&B2：数据已审核，不能再次审核。"), userCache.get((String) batchIds.get(0), List.class));
        assertNull(MutexHelper.holder("hcsi_sinsurtask", 301L));
    }

    @Test
    void pageValidationMessagesAreShownWithoutRunning() {
        FormView view = new FormView("task-list-2", new FormShowParameter(), null);
        service.auditOrUnauditInSinsurTask(new ArrayList<>(Collections.singletonList(303L)), view, SocialOperationEnum.OP_AUDIT, "audit-2");
        // Task 303 is the only one built with third argument 1; selecting only it yields a
        // notification and no run.
        assertEquals(Collections.singletonList("选中的所有社保任务均已关闭，不能进行审核操作。"), view.getNotifications());

        // Task 302 has no persons and 304 has a generation record; two failures are listed and
        // person 4 keeps status 1.
        service.auditOrUnauditInSinsurTask(new ArrayList<>(Arrays.asList(302L, 304L)), view, SocialOperationEnum.OP_AUDIT, "audit-3");
        FormShowParameter result = view.getShownForms().get(0);
        assertEquals(2, ((List<?>) result.getCustomParam("failList")).size());
        assertEquals("1", load("hcsi_calperson", 4L).getString("calstatus"));
    }

    @Test
    void tasksAreUnauditedByRemoteCallWithPerPersonErrors() {
        MutexHelper.require("hcsi_sinsurtask", "donothing_push", 304L);
        // The remote variant accepts a fixed-size list; 301 is passed twice and 999 does not
        // exist.
        Map<String, Object> result = service.auditOrUnauditInSinsurTask(Arrays.asList(301L, 301L, 304L, 999L), SocialOperationEnum.OP_UNAUDIT, true);

        assertEquals(Boolean.FALSE, result.get("success"));
        // Unaudit moves person 2 from 2 back to 1 even though the call as a whole reports failure.
        assertEquals("1", load("hcsi_calperson", 2L).getString("calstatus"));
        List<?> errors = (List<?>) result.get("data");
        List<Object> codes = new ArrayList<>();
        errors.forEach(error -> codes.add(((Map<?, ?>) error).get("code")));
        // The order is: the duplicate 301, the missing 999, task 304 (which gets the calculating
        // code, not the lock code seen in the next test), then 301 with code 2001.
        assertEquals(Arrays.asList(HCSIErrInfoEnum.COMMON_REPEAT_FAILED.getErrCode(), HCSIErrInfoEnum.CAL_TASK_NOT_EXIST.getErrCode(),
                HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(), "2001"), codes);
        // The 2001 entry lists per-person failures: person 1, at status 1, is reported with file
        // number B1.
        Map<?, ?> personError = (Map<?, ?>) ((List<?>) ((Map<?, ?>) errors.get(3)).get("sinSurFileMessage")).get(0);
        assertEquals(1L, personError.get("calPersonId"));
        assertEquals("B1", personError.get("sinSurFileNumber"));
        assertNull(MutexHelper.holder("hcsi_sinsurtask", 301L));
        MutexHelper.release("hcsi_sinsurtask", "donothing_push", 304L);
    }

    @Test
    void lockedOrUnauthorizedTasksAreRefused() {
        MutexHelper.require("hcsi_sinsurtask", "donothing_push", 301L);
        Map<String, Object> locked = service.auditOrUnauditInSinsurTask(Collections.singletonList(301L), SocialOperationEnum.OP_AUDIT, false);
        // A lock held by another operation yields the other-operation code.
        assertEquals(HCSIErrInfoEnum.CAL_TASK_OTHER_OPERATION.getErrCode(), ((Map<?, ?>) ((List<?>) locked.get("data")).get(0)).get("code"));
        MutexHelper.release("hcsi_sinsurtask", "donothing_push", 301L);

        // A rule of id = 0 matches no calculation person, so task 301 counts as unauthorized and
        // nothing is audited.
        SITPermissionServiceHelper.setDataRule("hcsi_calperson", new kd.bos.orm.query.QFilter("id", "=", 0L));
        Map<String, Object> refused = service.auditOrUnauditInSinsurTask(Collections.singletonList(301L), SocialOperationEnum.OP_AUDIT, true);
        assertEquals(HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(), ((Map<?, ?>) ((List<?>) refused.get("data")).get(0)).get("code"));
        assertEquals("1", load("hcsi_calperson", 1L).getString("calstatus"));
        assertNull(MutexHelper.holder("hcsi_sinsurtask", 301L));
    }

    @Test
    void theTaskListHelpers() {
        // A task without persons maps to an empty list rather than being absent.
        assertEquals(Arrays.asList(1L, 2L), service.getCalPersons(Arrays.asList(301L, 302L), "audit").get(301L));
        assertTrue(service.getCalPersons(Arrays.asList(301L, 302L), "audit").get(302L).isEmpty());
        FormShowParameter progress = SocialInsuranceCalService.getTaskAuditProgressForm("r9");
        assertEquals("audit_progress_callback_id", progress.getCloseCallBack().getActionId());

        FormView view = new FormView("task-list-3", new FormShowParameter(), null);
        service.openResultWindows(view, Collections.emptyList(), "audit", 2, 0);
        // With no failure messages, only a success notification filled with the operation's
        // display name is shown.
        assertEquals(HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo("审核"), view.getNotifications().get(0));
        service.openResultWindows(view, Arrays.asList("a", "b"), "audit", 3, 2);
        // The title arguments trace as 3 in total, 3 - 2 = 1 succeeded, and 2 failed.
        assertEquals(HCSIErrInfoEnum.CAL_TASK_AUDIT_AND_UNAUDIT_OP_TITLE.getErrInfo(3, "审核", 1, 2),
                view.getShownForms().get(0).getCustomParam("title"));
        // Only the order of the ids differs, yet the result flips: 303 first returns true, and 301
        // first returns false.
        assertTrue(service.checkTaskIfShotDown(view, Arrays.asList(303L, 301L), "审核"));
        assertFalse(service.checkTaskIfShotDown(view, Arrays.asList(301L, 303L), "审核"));
    }
}
