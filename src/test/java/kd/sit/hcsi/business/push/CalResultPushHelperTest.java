/*
 * Tests how calculated insurance results are pushed to the swc hsas_insurancedata_queue and
 * tracked in hcsi_insurpushlog. Persons are screened first and then published, and each log is
 * closed from per-person outcomes or resent when it stalls. The fixture has employee 601, period
 * 2026-11, task 301 and calculation persons 1 to 3. All three belong to task 301 and are notpush,
 * and person 3 alone has calstatus "1". Published messages may arrive after the call returns, so
 * the tests poll the queue instead of reading it at once.
 */
package kd.sit.hcsi.business.push;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.load;
import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.hcsi.TestData;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class CalResultPushHelperTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
        record("hsbs_employee", "id", 601L, "name", "Li");
        record("sitbs_sinsurperiod", "id", 201L, "number", "2026-11");
        record("hcsi_sinsurtask", "id", 301L, "number", "T301", "pushstatus", "0");
        for (long id = 1; id <= 3; id++) {
            record("hcsi_calperson", "id", id, "billno", "B" + id, "filenumberdb", "F" + id, "sinsurtask", ref("hcsi_sinsurtask", 301L),
                    "calstatus", id == 3 ? "1" : "2", "pushstatus", "notpush", "employee", ref("hsbs_employee", 601L),
                    "sinsurperiod", ref("sitbs_sinsurperiod", 201L), "perioddate", date("2026-11-15"), "remark", "r" + id, "empnumber", "E" + id,
                    "sinsurfilev", ref("hcsi_sinsurfile", 100L + id));
        }
    }

    @AfterEach
    void allowEverything() {
        // The data rule set through SITPermissionServiceHelper is not cleared by TestData.reset,
        // so it is set back to null after each test.
        SITPermissionServiceHelper.setDataRule("hcsi_calperson", null);
    }

    /**
     * Polls up to 100 times, 20 ms apart (about two seconds), until the queue holds count
     * messages. If it never does, whatever is there is returned and the caller's indexing fails.
     */
    private static List<Object> waitForMessages(int count) throws InterruptedException {
        List<Object> messages = HRProducerServiceHelper.messages("swc", "hsas_insurancedata_queue");
        for (int i = 0; i < 100 && messages.size() < count; i++) {
            Thread.sleep(20);
            messages = HRProducerServiceHelper.messages("swc", "hsas_insurancedata_queue");
        }
        return messages;
    }

    @Test
    void personsAreScreenedThenPushedThroughTheQueue() throws InterruptedException {
        // The rule hides person 2, and person 3's calstatus "1" fails the push condition. Only
        // person 1 reaches pushable, and 2 and 3 are reported with messages built from their file
        // numbers F2 and F3.
        SITPermissionServiceHelper.setDataRule("hcsi_calperson", new QFilter("id", "!=", 2L));
        List<DynamicObject> pushable = new ArrayList<>();
        ApiResult screened = CalResultPushHelper.checkPushedCalPersonDys(Arrays.asList(1L, 2L, 3L), "1", pushable, "hcsi_calperson");
        assertFalse(screened.getSuccess());
        JSONObject errors = (JSONObject) screened.getData();
        assertEquals(Arrays.asList(2L, 3L), errors.get("errCalPeronIds"));
        assertEquals(Arrays.asList(HCSIErrInfoEnum.NO_PERM_DATA_TO_PUSH.getErrInfo("F2"),
                HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrInfo("F3")), errors.get("errInfo"));
        assertEquals(1, pushable.size());
        // Push type "3" is refused with the parameter error before any person is checked.
        assertEquals(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrInfo(), CalResultPushHelper.checkPushedCalPersonDys(Arrays.asList(1L), "3",
                new ArrayList<>(), "hcsi_calperson").getMessage());

        int before = HRProducerServiceHelper.messages("swc", "hsas_insurancedata_queue").size();
        // This creates one log, marks person 1 as pushing and links it to the log. It then
        // publishes the ids together with the log id and writes a bos_log entry for the operation.
        KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(Collections.singletonList(301L), pushable.toArray(new DynamicObject[0]),
                "1", "hcsi_calperson", "1", "2026-11", 88L);

        DynamicObject log = EntityStore.list("hcsi_insurpushlog").get(0);
        // The log number is "P" followed by its batch id. The withhold date is the first day of
        // the period string 2026-11, and the payroll group is the last argument, 88.
        assertEquals("P" + log.getString("batchid"), log.getString("number"));
        assertEquals(1, log.getInt("total"));
        assertEquals(date("2026-11-01"), log.getDate("withholddate"));
        assertEquals(88L, log.getLong("payrollgroup.id"));
        assertEquals("pushing", load("hcsi_calperson", 1L).getString("pushstatus"));
        assertEquals(log.getLong("id"), load("hcsi_calperson", 1L).getLong("pushlog.id"));
        Map<?, ?> message = (Map<?, ?>) waitForMessages(before + 1).get(before);
        assertEquals(Collections.singletonList(1L), message.get("ids"));
        assertEquals(log.getLong("id"), message.get("logId"));
        assertEquals("推送", EntityStore.list("bos_log").get(0).getString("opname"));
    }

    @Test
    void idsArePublishedInBatchesOf500() throws InterruptedException {
        List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= 501; id++) {
            ids.add(id);
        }
        int before = HRProducerServiceHelper.messages("swc", "hsas_insurancedata_queue").size();
        // 501 ids go out as one message of 500 and one holding only id 501.
        CalResultPushHelper.sendPushMsg(ids, "2", 9L, "1", null, null);
        List<Object> messages = waitForMessages(before + 2);
        assertEquals(500, ((List<?>) ((Map<?, ?>) messages.get(before)).get("ids")).size());
        assertEquals(Collections.singletonList(501L), ((Map<?, ?>) messages.get(before + 1)).get("ids"));
    }

    /**
     * Builds a log of the given type with zero counts and links persons 1 to total to it. Each
     * person is marked pushing for type "1" or recalling otherwise. The task list [301] is cached
     * under a key made from the log id, and task 301 is the one later checked.
     */
    private static long pushLog(String pushType, int total) {
        DynamicObject log = record("hcsi_insurpushlog", "batchid", "20261201000001", "pushtype", pushType, "pushstatus", "0",
                "total", total, "success", 0, "fail", 0, "repushnum", 0, "modifytime", new Date());
        for (long id = 1; id <= total; id++) {
            DynamicObject person = load("hcsi_calperson", id);
            person.set("pushlog", log.getLong("id"));
            person.set("pushstatus", "1".equals(pushType) ? "pushing" : "recalling");
            EntityStore.save(person);
        }
        kd.sit.sitbp.common.cache.SITAppCache.get("hcsi").put("log_with_tasks_cache_" + log.getLong("id"), Collections.singletonList(301L));
        return log.getLong("id");
    }

    @Test
    void aMixedPushBatchRecordsEachPersonsOwnOutcome() {
        long logId = pushLog("1", 3);
        // The push mutex on task 301 is taken here. It must still be held after a partial update
        // and gone once the batch completes.
        MutexHelper.require("hcsi_sinsurtask", "donothing_push", "301");
        char[] longReason = new char[300];
        Arrays.fill(longReason, 'x');
        // Person 1 succeeds and person 2 fails with a 300-character reason, which is cut to 255 in
        // the failure entry. Person 3 has no outcome yet, so the log stays at status "0".
        CalResultPushHelper.updateLog("1", Arrays.asList(1L), Collections.singletonMap(2L, new String(longReason)), logId);

        assertEquals("pushed", load("hcsi_calperson", 1L).getString("pushstatus"));
        assertEquals("20261201000001", load("hcsi_calperson", 1L).getString("batchid"));
        assertEquals("notpush", load("hcsi_calperson", 2L).getString("pushstatus"));
        DynamicObject log = load("hcsi_insurpushlog", logId);
        assertEquals(1, log.getInt("success"));
        assertEquals(1, log.getInt("fail"));
        assertEquals("0", log.getString("pushstatus"));
        List<DynamicObject> failures = log.getDynamicObjectCollection("pushfailentity");
        assertEquals(1, failures.size());
        assertEquals(2L, failures.get(0).getLong("pushfailcalperson"));
        assertEquals(255, failures.get(0).getString("pushfailreason").length());
        assertEquals("donothing_push", MutexHelper.holder("hcsi_sinsurtask", "301"));

        // Person 3's success accounts for all three persons. The log and task move to "1",
        // pushcount 2 matches the two pushed persons, and the mutex is released.
        CalResultPushHelper.updateLog("1", Arrays.asList(3L), null, logId);
        log = load("hcsi_insurpushlog", logId);
        assertEquals("1", log.getString("pushstatus"));
        DynamicObject task = load("hcsi_sinsurtask", 301L);
        assertEquals("1", task.getString("pushstatus"));
        assertEquals(2, task.getInt("pushcount"));
        assertNull(MutexHelper.holder("hcsi_sinsurtask", "301"));
    }

    @Test
    void aRecallBatchRecordsRecalledAndRefusedPersons() {
        long logId = pushLog("2", 2);
        // In a recall, a success returns person 1 to notpush and is listed in calllentity. A
        // refusal leaves person 2 pushed, with its reason in callfailentity.
        CalResultPushHelper.updateLog("2", Arrays.asList(1L), Collections.singletonMap(2L, "already paid"), logId);
        assertEquals("notpush", load("hcsi_calperson", 1L).getString("pushstatus"));
        assertEquals("pushed", load("hcsi_calperson", 2L).getString("pushstatus"));
        DynamicObject log = load("hcsi_insurpushlog", logId);
        assertEquals(1L, log.getDynamicObjectCollection("calllentity").get(0).getLong("callcalperson"));
        assertEquals("already paid", log.getDynamicObjectCollection("callfailentity").get(0).getString("callfailreason"));
        assertEquals("1", load("hcsi_sinsurtask", 301L).getString("pushstatus"));
    }

    @Test
    void stalledLogsAreResentThenFailed() throws InterruptedException {
        long resent = pushLog("1", 1);
        DynamicObject log = load("hcsi_insurpushlog", resent);
        // modifytime is set five minutes back, so rePushFailedLog treats the log as stalled. It
        // increments repushnum and republishes the log's person ids.
        log.set("modifytime", new Date(System.currentTimeMillis() - 5 * 60 * 1000));
        EntityStore.save(log);
        int before = HRProducerServiceHelper.messages("swc", "hsas_insurancedata_queue").size();
        CalResultPushHelper.rePushFailedLog();
        assertEquals(1, load("hcsi_insurpushlog", resent).getInt("repushnum"));
        assertEquals(Collections.singletonList(1L), ((Map<?, ?>) waitForMessages(before + 1).get(before)).get("ids"));

        log = load("hcsi_insurpushlog", resent);
        // At repushnum 5 the log is no longer resent. Instead it is closed with one failure
        // carrying a generic reason, and the person returns to notpush.
        log.set("repushnum", 5);
        log.set("modifytime", new Date(System.currentTimeMillis() - 5 * 60 * 1000));
        EntityStore.save(log);
        CalResultPushHelper.rePushFailedLog();
        log = load("hcsi_insurpushlog", resent);
        assertEquals("1", log.getString("pushstatus"));
        assertEquals(1, log.getInt("fail"));
        assertEquals("系统错误，请联系管理员", log.getDynamicObjectCollection("pushfailentity").get(0).getString("pushfailreason"));
        assertEquals("notpush", load("hcsi_calperson", 1L).getString("pushstatus"));
    }

    @Test
    void payloadsFollowTheFieldMappingAndTheActiveConfiguration() {
        pushLog("1", 1);
        DynamicObject person = load("hcsi_calperson", 1L);
        // The first entry row has an insurance item and the second only a sumitem. The payload
        // keeps one entry, the insurance-item row.
        rows(person, "entryentity", new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 801L), "amountvalue", BigDecimal.TEN,
            "seq", 1, "currency", ref("bd_currency", 1L), "storagetype", "amount"}, new Object[] {"sumitem", ref("sitbs_sumitem", 90L)});
        EntityStore.save(person);
        // With no push config, references are flattened to ids and the period number and log batch
        // id are added. billno, remark and sinsurtask are left out.
        Map<String, Object> payload = CalResultPushHelper.getCalPersonByIds(Arrays.asList(1L)).get(0);
        assertEquals(601L, payload.get("employee"));
        assertEquals("E1", payload.get("empnumber"));
        assertEquals(201L, payload.get("sinsurperiod"));
        assertEquals("2026-11", payload.get("sinsurperiodnumber"));
        assertEquals("20261201000001", payload.get("batchid"));
        assertFalse(payload.containsKey("billno"));
        assertFalse(payload.containsKey("remark"));
        assertFalse(payload.containsKey("sinsurtask"));
        List<?> entries = (List<?>) payload.get("entryentity");
        assertEquals(1, entries.size());
        assertEquals(801L, ((Map<?, ?>) entries.get(0)).get("insuranceitem"));

        // An enabled, audited config maps filenumberdb into remark and drops empnumber through
        // isdelete.
        DynamicObject config = object("hcsi_sipushcfg", "status", "C", "enable", "1");
        rows(config, "entryentity", new Object[] {"pushfield", "filenumberdb", "receivefield", "remark", "isdelete", false},
                new Object[] {"pushfield", "empnumber", "receivefield", "empnumber", "isdelete", true});
        EntityStore.save(config);
        payload = CalResultPushHelper.getCalPersonByIds(Arrays.asList(1L)).get(0);
        assertEquals("F1", payload.get("remark"));
        assertFalse(payload.containsKey("empnumber"));

        // A mapping into a receive field that hsas_insurancedata lacks turns the payload into an
        // errmsg naming that field.
        rows(config, "entryentity", new Object[] {"pushfield", "remark", "receivefield", "nosuchfield", "isdelete", false});
        EntityStore.save(config);
        Map<String, Object> failed = CalResultPushHelper.getCalPersonByIds(Arrays.asList(1L)).get(0);
        assertEquals(HCSIErrInfoEnum.PUSH_CFG_ERROR.getErrInfo("hsas_insurancedata", "nosuchfield"), failed.get("errmsg"));
    }

    @Test
    void theLogListAndPushStartForms() {
        ListShowParameter list = CalResultPushHelper.getPushLogListForm();
        assertEquals("hcsi_insurpushlog", list.getBillFormId());
        assertTrue(list.isHasRight());
        // The start form receives the chosen ids as a JSON array string under dataIds.
        FormShowParameter start = CalResultPushHelper.getPushStartForm(Arrays.asList(1L, 2L));
        assertEquals("hcsi_pushstart", start.getFormId());
        assertEquals("[1,2]", start.getCustomParam("dataIds"));
    }
}
