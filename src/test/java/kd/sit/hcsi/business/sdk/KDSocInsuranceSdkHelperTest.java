/*
 * Checks the entry points of KDSocInsuranceSdkHelper against the in-memory EntityStore, which
 * CalFixture fills before each test. The tests cover three calls: updating and calculating persons
 * for a period and companies, recalculating named tasks, and querying calculation detail rows.
 * Each case checks the returned ApiResult and the records the call leaves in the store. The
 * invalid-parameter cases assert on the messages of CalApiResultErrInfoEnum, so they stay coupled
 * to that enum's texts.
 */
package kd.sit.hcsi.business.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.hcsi.business.cal.CalFixture;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;

class KDSocInsuranceSdkHelperTest {

    /**
     * Runs before every test, so each test starts from the fixture's data and adds its own tasks
     * and persons on top.
     */
    @BeforeEach
    void fillStore() {
        CalFixture.fill();
    }

    /**
     * Maps every hcsi_calperson in the store to its file boid, so that a set comparison ignores
     * row order and duplicate files.
     */
    private static Set<Long> calPersonFiles() {
        return EntityStore.list("hcsi_calperson").stream().map(p -> p.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
    }

    @Test
    void personsAreUpdatedAndCalculatedForAPeriodAndCompanies() {
        Map<String, Object> extend = new HashMap<>();
        // The same welfare type is given as the string "7" and as the long 7L; the assertion below
        // expects the helper to rewrite this entry of the caller's map in place, as one Long in a
        // set.
        extend.put("welfaretype", Arrays.asList("7", 7L));
        extend.put("sinsurfileidlist", Arrays.asList("100"));
        // Company 31 appears twice and a null sits between the copies, yet the test expects one
        // task holding one person, so duplicate and null company ids must not add tasks.
        ApiResult result = KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal(201L, Arrays.asList(31L, null, 31L), "1", extend);

        assertTrue(result.getSuccess());
        assertEquals(Collections.singleton(7L), extend.get("welfaretype"));
        List<DynamicObject> tasks = EntityStore.list("hcsi_sinsurtask");
        assertEquals(1, tasks.size());
        assertEquals(1, tasks.get(0).getInt("personcount"));
        assertEquals(1, EntityStore.list("hcsi_sinsurgenrecord").get(0).getInt("filecount"));
        assertTrue(((JSONObject) result.getData()).containsKey("recordId"));

        // A null period and the type "3" both give the same parameter-error message, while a
        // company list holding only null is just expected to fail.
        String paramsError = CalApiResultErrInfoEnum.PARAMS_ERROR_OF_UPDATE_PERSON.getErrInfo();
        assertEquals(paramsError, KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal(null, Arrays.asList(31L), "1", null).getMessage());
        assertEquals(paramsError, KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal(201L, Arrays.asList(31L), "3", null).getMessage());
        assertFalse(KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal(201L, Collections.singletonList(null), "1", null).getSuccess());
    }

    @Test
    void namedTasksAreRecalculatedForTheirNamedFiles() {
        // Task 301 of company 31 gets persons on files 100 and 110, both with calstatus "1"; the
        // parameter key is the task id as a string, mapped to its own file list.
        CalFixture.task(301L, 31L, "0", 2);
        CalFixture.calPerson(1L, 301L, 100L, "1");
        CalFixture.calPerson(2L, 301L, 110L, "1");
        Map<String, Object> params = new HashMap<>();
        params.put("301", new HashMap<>(Collections.singletonMap("sinsurfileidlist", Arrays.asList("110"))));

        ApiResult result = KDSocInsuranceSdkHelper.updateSocInsuranceTaskAndCal(params);

        assertTrue(result.getSuccess());
        // After recalculating file 110 of task 301, the test expects only file 100 among all
        // calculation persons in the store.
        assertEquals(Set.of(100L), calPersonFiles());
        assertEquals(CalApiResultErrInfoEnum.PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY.getErrInfo(),
                KDSocInsuranceSdkHelper.updateSocInsuranceTaskAndCal(new HashMap<>()).getMessage());
        // The helper is expected to leave task 301 locked under the action "donothing_updatecal",
        // so the test releases the lock itself.
        assertEquals("donothing_updatecal", MutexHelper.holder("hcsi_sinsurtask", 301L));
        MutexHelper.release("hcsi_sinsurtask", "donothing_updatecal", 301L);
    }

    @Test
    void namedTasksWithNoUsableFilesAreRecalculatedForAllTheirFilesAndBadIdsAreSkipped() {
        CalFixture.task(301L, 31L, "0", 2);
        CalFixture.calPerson(1L, 301L, 100L, "2");
        CalFixture.calPerson(2L, 301L, 110L, "1");
        // Counting the queue's messages first lets the later assertion measure only the message
        // this call adds.
        int before = HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue").size();
        Map<String, Object> params = new HashMap<>();
        // "x" is not a numeric file id and "T1" is not a numeric task id; the call still succeeds,
        // skips "T1" and recalculates task 301 for all its files.
        params.put("301", new HashMap<>(Collections.singletonMap("sinsurfileidlist", Arrays.asList("x"))));
        params.put("T1", new HashMap<>());

        assertTrue(KDSocInsuranceSdkHelper.updateSocInsuranceTaskAndCal(params).getSuccess());
        assertEquals(Set.of(100L), calPersonFiles());
        assertEquals(before + 1, HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue").size());
        assertEquals(1, EntityStore.list("hcsi_sinsurgenrecord").get(0).getInt("filecount"));
        MutexHelper.release("hcsi_sinsurtask", "donothing_updatecal", 301L);
    }

    @Test
    void detailRowsAreQueried() {
        CalFixture.task(301L, 31L, "0", 2);
        CalFixture.calPerson(1L, 301L, 100L, "1");
        CalFixture.calPerson(2L, 301L, 110L, "2");
        // Selects id and calstatus where calstatus is "2", ordered by id, from row 0 with at most
        // 10 rows, so only person 2 matches.
        List<DynamicObject> rows = KDSocInsuranceSdkHelper.getSocialInsuranceCalPersonInfos("id,calstatus",
                Collections.singletonList(new QFilter("calstatus", "=", "2")), null, "id", 0, 10);
        assertEquals(1, rows.size());
        assertEquals(2L, rows.get(0).getLong("id"));
        // With a null filter list the helper is expected to return no rows, not every row.
        assertTrue(KDSocInsuranceSdkHelper.getSocialInsuranceCalPersonInfos("id", null, null, "id", 0, 10).isEmpty());
    }
}
