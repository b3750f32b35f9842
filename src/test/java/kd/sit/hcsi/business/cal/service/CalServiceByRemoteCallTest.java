/*
 * Drives SocialInsuranceCalService through its builder and checks what each run leaves behind.
 * That covers tasks and generation records in EntityStore, messages on the sit batch calculation
 * queue, values in SITAppCache under the record id, mutex holders, and the error codes listed in
 * the result's errInfo. CalFixture.fill supplies the base data, and individual tests add tasks and
 * calculated persons. Calculation type "1" creates tasks from period and company pairs, "3"
 * recalculates existing tasks by company, and "6" recalculates tasks named by id.
 */
package kd.sit.hcsi.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.operate.MutexHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.hcsi.business.cal.CalFixture;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.common.cache.SITAppCache;

class CalServiceByRemoteCallTest {

    @BeforeEach
    void fillStore() {
        CalFixture.fill();
    }

    /**
     * Builds the id sets passed to the builder. Duplicates collapse and the order is not kept.
     */
    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Pulls the errorCode of each errInfo entry in order. If the result data has no errInfo, it
     * returns an empty list, so a run without errors compares equal to an empty list.
     */
    private static List<String> errorCodes(ApiResult result) {
        JSONArray errInfo = ((JSONObject) result.getData()).getJSONArray("errInfo");
        return errInfo == null ? new ArrayList<>() : errInfo.stream().map(e -> ((JSONObject) e).getString("errorCode")).collect(Collectors.toList());
    }

    /**
     * Tests compare this count with one taken before the run, so only the messages from that run
     * are counted.
     */
    private static int published() {
        return HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue").size();
    }

    /**
     * Collects the sinsurfilev.boid of every stored calculated person, which shows which files
     * still have a person after a run.
     */
    private static Set<Long> calPersonFiles() {
        return EntityStore.list("hcsi_calperson").stream().map(p -> p.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
    }

    @Test
    void newTasksAreCreatedForValidPairsAndTheirFilesAreSentToCalculation() {
        int before = published();
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("recordId", "run-1");
        ApiResult result = new SocialInsuranceCalService.CalServiceBuilder().setCalType("1").setExtendParams(extendParams)
                .setPeriodIdSet(ids(201L, 999L)).setInsuredCompanyIdSet(ids(31L, 32L, 99L)).build().updatePersonAndCal();

        List<DynamicObject> tasks = EntityStore.list("hcsi_sinsurtask");
        assertEquals(1, tasks.size());
        DynamicObject task = tasks.get(0);
        assertEquals(31L, task.getLong("welfarepayer.id"));
        assertEquals(2, task.getInt("personcount"));
        // The recordId supplied in extendParams comes back as the run's record id.
        String recordId = ((JSONObject) result.getData()).getString("recordId");
        assertEquals("run-1", recordId);
        DynamicObject report = EntityStore.list("hcsi_sinsurgenrecord").get(0);
        assertEquals(task.getLong("id"), report.getLong("sinsurtask.id"));
        assertEquals(2, report.getInt("filecount"));
        // The run sends one message. It carries the record id and a batchId that is also cached
        // under that record, next to the calType.
        assertEquals(before + 1, published());
        Map<?, ?> message = (Map<?, ?>) HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue").get(before);
        assertEquals(recordId, message.get("recordId"));
        assertNotNull(SITAppCache.get(recordId).get((String) message.get("batchId"), String.class));
        assertEquals("1", SITAppCache.get(recordId).get("calType", String.class));
        // Any errInfo entry makes success false, even though a task was created and sent.
        assertFalse(result.getSuccess());
        assertEquals(Arrays.asList(CalApiResultErrInfoEnum.PERIOD_ID_INVALID.getErrCode(), CalApiResultErrInfoEnum.COMPANY_ID_ERROR.getErrCode(),
                CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrCode()), errorCodes(result));
    }

    @Test
    void invalidWelfareTypesStopTheRun() {
        Map<String, Object> extend = new HashMap<>();
        extend.put("welfaretype", ids(888L));
        ApiResult result = new SocialInsuranceCalService.CalServiceBuilder().setCalType("1").setPeriodIdSet(ids(201L))
                .setInsuredCompanyIdSet(ids(31L)).setExtendParams(extend).build().updatePersonAndCal();
        assertEquals(Arrays.asList(CalApiResultErrInfoEnum.WELFARE_TYPE_INVALID.getErrCode()), errorCodes(result));
        assertTrue(EntityStore.list("hcsi_sinsurtask").isEmpty());
    }

    @Test
    void existingTasksAreRecalculatedForTheNamedFilesOnlyAndLockedTasksAreSkipped() {
        // Task 301 of company 31 has persons on files 100 and 110. Task 302 of company 32 is
        // locked by an export before the run.
        CalFixture.task(301L, 31L, "0", 2);
        CalFixture.calPerson(1L, 301L, 100L, "1");
        CalFixture.calPerson(2L, 301L, 110L, "1");
        CalFixture.file(120L, 32L, "normal");
        CalFixture.task(302L, 32L, "0", 0);
        MutexHelper.require("hcsi_sinsurtask", "donothing_export", 302L);
        int before = published();
        Map<String, Object> extend = new HashMap<>();
        // Naming file 100 limits the recalculation to that file. Afterwards only the person on
        // file 110 is stored, one message is sent, and task 302 is skipped with EXISTS_MUTEX_LOCK.
        extend.put("sinsurfileidlist", Arrays.asList(100L));

        ApiResult result = new SocialInsuranceCalService.CalServiceBuilder().setCalType("3").setPeriodIdSet(ids(201L))
                .setInsuredCompanyIdSet(ids(31L, 32L)).setExtendParams(extend).build().updatePersonAndCal();

        assertEquals(Arrays.asList(CalApiResultErrInfoEnum.EXISTS_MUTEX_LOCK.getErrCode()), errorCodes(result));
        assertEquals(Set.of(110L), calPersonFiles());
        assertEquals(before + 1, published());
        // Task 301 is left held under donothing_updatecal, so an export lock on it is refused. The
        // test releases both locks itself.
        assertFalse(MutexHelper.require("hcsi_sinsurtask", "donothing_export", 301L));
        assertEquals("donothing_updatecal", MutexHelper.holder("hcsi_sinsurtask", 301L));
        MutexHelper.release("hcsi_sinsurtask", "donothing_export", 302L);
        MutexHelper.release("hcsi_sinsurtask", "donothing_updatecal", 301L);
    }

    @Test
    void tasksNamedByIdAreRecalculatedForTheirNamedFiles() {
        CalFixture.task(301L, 31L, "0", 2);
        CalFixture.calPerson(1L, 301L, 100L, "1");
        CalFixture.calPerson(2L, 301L, 110L, "1");
        Map<String, Object> taskParams = new HashMap<>();
        // Parameters for a single task go in taskParamsMap, keyed by task id. Here they name file
        // 110 for task 301.
        taskParams.put("sinsurfileidlist", Arrays.asList(110L));
        Map<Long, Object> taskParamsMap = new HashMap<>();
        taskParamsMap.put(301L, taskParams);
        Map<String, Object> extend = new HashMap<>();
        extend.put("taskParamsMap", taskParamsMap);
        int before = published();

        // Task 999 has no stored task and is reported as PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY. Task
        // 301 is recalculated for file 110 alone, so the person on file 100 remains and the
        // generation record counts one file.
        ApiResult result = new SocialInsuranceCalService.CalServiceBuilder().setCalType("6").setTaskIds(ids(301L, 999L))
                .setExtendParams(extend).build().updatePersonAndCal();

        assertEquals(Arrays.asList(CalApiResultErrInfoEnum.PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY.getErrCode()), errorCodes(result));
        assertEquals(Set.of(100L), calPersonFiles());
        assertEquals(before + 1, published());
        String recordId = ((JSONObject) result.getData()).getString("recordId");
        // Each task's own parameters are cached under "extendParams" plus the task id.
        assertNotNull(SITAppCache.get(recordId).get("extendParams301", String.class));
        // Calculation type "9" makes build return null instead of a service.
        assertNull(new SocialInsuranceCalService.CalServiceBuilder().setCalType("9").build());
        assertEquals(1, EntityStore.list("hcsi_sinsurgenrecord").get(0).getInt("filecount"));
        MutexHelper.release("hcsi_sinsurtask", "donothing_updatecal", 301L);
    }
}
