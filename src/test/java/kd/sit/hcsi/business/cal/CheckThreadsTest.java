/*
 * Runs the three calculation check threads against the fixture store: launching from the page,
 * updating whole tasks, and recalculating chosen persons. Each test then checks what the thread
 * left in the store and in an app cache keyed by a run uuid. The cache is seeded with the page id
 * and zeroed success and fail counters. The threads' counts, messages, calculation type and task
 * ids are read back from that cache.
 */
package kd.sit.hcsi.business.cal;

import static kd.sit.hcsi.TestData.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.operate.MutexHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;

class CheckThreadsTest {

    private String uuid;

    private IHRAppCache cache;

    @BeforeEach
    void fillStore() {
        CalFixture.fill();
        RequestContext.get().setCurrUserId(9L);
        // A random uuid keeps each run's cache entries apart from other runs.
        uuid = UUID.randomUUID().toString();
        cache = HRAppCache.get("socialCalParam_" + uuid);
        cache.put("pageId", "launch-page");
        cache.put("successCount", 0);
        cache.put("failCount", 0);
    }

    @SuppressWarnings("unchecked")
    private List<String> messages() {
        // When nothing was written, null becomes an empty list, so tests that expect no messages
        // can compare lists.
        List<String> messages = cache.get(SinSurCalLaunchMsgHelper.MESSAGES, List.class);
        return messages == null ? Collections.emptyList() : messages;
    }

    private static Set<Long> calPersonFiles() {
        // Reads each person's file boid through its version, so version 101 counts as file 100.
        return EntityStore.list("hcsi_calperson").stream().map(p -> p.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
    }

    @Test
    void aPageLaunchCreatesOneTaskPerCompanyWithFiles() {
        DynamicObject template = object("hcsi_sinsurtask", "number", "L-1");
        // Launches for period 201, companies 31 and 32 and welfare type 7, with a template that
        // carries the task number L-1.
        new SocialInsuranceCalCheckThread(uuid, 201L, new HashSet<>(Arrays.asList(31L, 32L)), Collections.singleton(7L),
                RequestContext.get(), template).run();

        List<DynamicObject> tasks = EntityStore.list("hcsi_sinsurtask");
        // Only company 31 has files, so one task is expected; it keeps the template number and
        // counts its 2 files, 100 and 110.
        assertEquals(1, tasks.size());
        assertEquals("L-1", tasks.get(0).getString("number"));
        assertEquals(2, tasks.get(0).getInt("personcount"));
        // Company 32 is reported by name together with the period name.
        assertEquals(Arrays.asList(CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo("Payer B", "2026-11")), messages());
        assertEquals("2", cache.get("calType", String.class));
        assertEquals(2, cache.get("fileCount", Integer.class));
        // One task succeeded and one company failed.
        assertEquals(1, cache.get("successTaskCount", Integer.class));
        assertEquals(1, cache.get("failCount", Integer.class));
        assertEquals(Collections.singletonList(tasks.get(0).getLong("id")), cache.get("calTaskIdList", List.class));
        // The launch choices are saved as a user setting whose JSON holds period 201, and one
        // background task is created.
        DynamicObject setting = EntityStore.list("bos_usersetting").get(0);
        assertEquals("LaunchCalculatePluginLastSelection", setting.getString("key"));
        assertTrue(setting.getString("value").contains("\"periodId\":201"));
        assertEquals(1, EntityStore.list("bos_bgtask").size());
    }

    @Test
    void aPageUpdateRecalculatesOpenTasksAndReportsClosedOnes() {
        // Task 301 is open, with persons on files 100 and 110; task 303 has status "1" and no
        // persons.
        CalFixture.task(301L, 31L, "0", 2);
        CalFixture.calPerson(1L, 301L, 100L, "2");
        CalFixture.calPerson(2L, 301L, 110L, "1");
        CalFixture.task(303L, 31L, "1", 0);
        new SocialInsuranceUpdateCalCheckThread(uuid, Arrays.asList(301L, 303L), RequestContext.get()).run();

        // The status "1" task is reported by its number and left out of the recalculated task ids.
        assertEquals(Arrays.asList(CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo("T303")), messages());
        assertEquals(1, cache.get("fileCount", Integer.class));
        assertEquals(Collections.singletonList(301L), cache.get("calTaskIdList", List.class));
        // Only file 100 is counted and keeps a person, and the generation record counts 1 file.
        assertEquals(Set.of(100L), calPersonFiles());
        assertEquals(1, EntityStore.list("hcsi_sinsurgenrecord").get(0).getInt("filecount"));
        // Releases the update lock on task 301 so it does not carry into other tests.
        MutexHelper.release("hcsi_sinsurtask", "donothing_updatecal", 301L);
    }

    @Test
    void aPersonRecalculationExcludesAuditedPersonsAndStoppedFiles() {
        // Adds file 120 with insured status "stop", then persons on files 100, 110 and 120 of task
        // 301.
        CalFixture.file(120L, 31L, "stop");
        CalFixture.task(301L, 31L, "0", 3);
        CalFixture.calPerson(1L, 301L, 100L, "2");
        CalFixture.calPerson(2L, 301L, 110L, "1");
        CalFixture.calPerson(3L, 301L, 120L, "0");
        new SocialInsuranceCalPersonCheckThread(uuid, 301L, Arrays.asList(1L, 2L, 3L), RequestContext.get()).run();

        // Of the 3 chosen persons, 1 is reported excluded and 1 as having a stopped file.
        assertEquals(Arrays.asList(CalApiResultErrInfoEnum.CAL_PERSON_HAS_EXCLUDE.getErrInfo(3, 1),
                CalApiResultErrInfoEnum.CAL_PERSON_FILE_PARTED_STOPPED.getErrInfo(3, 1)), messages());
        assertEquals("5", cache.get("calType", String.class));
        assertEquals(1, cache.get("fileCount", Integer.class));
        // Persons remain for files 100 and 120, and one log entry is written.
        assertEquals(Set.of(100L, 120L), calPersonFiles());
        assertEquals(1, EntityStore.list("bos_log").size());

        // A separate uuid keeps this run's messages and counters apart from the first run's.
        String closed = UUID.randomUUID().toString();
        IHRAppCache closedCache = HRAppCache.get("socialCalParam_" + closed);
        closedCache.put("successCount", 0);
        closedCache.put("failCount", 0);
        CalFixture.task(303L, 31L, "1", 0);
        new SocialInsuranceCalPersonCheckThread(closed, 303L, Arrays.asList(1L), RequestContext.get()).run();
        assertEquals(Collections.singletonList(CalApiResultErrInfoEnum.CAL_PERSON_CLOSED.getErrInfo()),
                closedCache.get(SinSurCalLaunchMsgHelper.MESSAGES, List.class));
        // The closed task sets failCount to 100 for the single chosen person.
        assertEquals(100, closedCache.get("failCount", Integer.class));
    }
}
