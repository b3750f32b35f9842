/*
 * Checks the default updateCalPerson flow of InsuranceCalPersonTask through MarkingUpgrade, whose
 * updateData flags each calculation person in a chunk and can be made to fail for one task. Before
 * each test the store holds task 1 with 2500 persons and task 2 with 3. The tests expect chunks of
 * at most 1000 persons per task, with each task handled in turn. A failing task rolls back only
 * its own changes and leaves the schedule entry enabled.
 */
package kd.sit.hcsi.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityStore;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class InsuranceCalPersonTaskTest {

    /** An upgrade task as the upgrade tasks implement it: marks each result of a chunk. */
    static class MarkingUpgrade implements InsuranceCalPersonTask {
        /**
         * Size of each chunk passed to updateData, in call order.
         */
        final List<Integer> chunkSizes = new ArrayList<>();
        /**
         * Defaults to 0, which matches neither task id 1 nor 2, so no chunk fails unless a test
         * sets it.
         */
        long failingTaskId;

        @Override
        public void updateData(List<Long> subCalPersonIds, DynamicObject taskDy) {
            // Recorded before any work, so a chunk that fails is still counted.
            chunkSizes.add(subCalPersonIds.size());
            for (Long id : subCalPersonIds) {
                DynamicObject calPerson = EntityStore.find("hcsi_calperson", id);
                calPerson.set("upgraded", true);
                EntityStore.save(calPerson);
            }
            // Throws only after the persons are saved, so the rollback test can see that those
            // saves are undone.
            if (taskDy.getLong("id") == failingTaskId) {
                throw new IllegalStateException("upgrade failed");
            }
        }
    }

    @BeforeEach
    void fillStore() {
        EntityStore.clear();
        // 2500 persons give three chunks, 1000 + 1000 + 500; task 2 gives one chunk of 3.
        long[] counts = {2500, 3};
        for (int t = 0; t < counts.length; t++) {
            DynamicObject task = new DynamicObject(DynamicObjectType.of("hcsi_sinsurtask"));
            task.set("id", (long) (t + 1));
            EntityStore.save(task);
            for (int i = 0; i < counts[t]; i++) {
                DynamicObject calPerson = new DynamicObject(DynamicObjectType.of("hcsi_calperson"));
                calPerson.set("sinsurtask", task);
                EntityStore.save(calPerson);
            }
        }
    }

    /**
     * Counts the persons of one task that carry the upgraded flag.
     */
    private static long upgradedOf(long taskId) {
        return EntityStore.list("hcsi_calperson").stream()
                .filter(p -> p.getLong("sinsurtask.id") == taskId && p.getBoolean("upgraded")).count();
    }

    @Test
    void everyTaskIsUpdatedInChunksThenTheUpgradeIsDisabled() {
        MarkingUpgrade upgrade = new MarkingUpgrade();
        upgrade.updateCalPerson("upgrade-ok");
        // Task 1's chunks come first, then task 2's single chunk.
        assertEquals(List.of(1000, 1000, 500, 3), upgrade.chunkSizes);
        assertEquals(2500, upgradedOf(1L));
        assertEquals(3, upgradedOf(2L));
        assertFalse(ScheduleServiceHelper.isTaskEnabled("upgrade-ok"));
    }

    @Test
    void aFailingTaskRollsBackOnlyItselfAndKeepsTheUpgradeEnabled() {
        MarkingUpgrade upgrade = new MarkingUpgrade();
        upgrade.failingTaskId = 2L;
        // The exception reaches the caller; task 1's 2500 flags persist, task 2's 3 are gone, and
        // the schedule entry stays enabled so the upgrade can run again.
        assertThrows(IllegalStateException.class, () -> upgrade.updateCalPerson("upgrade-failing"));
        assertEquals(2500, upgradedOf(1L));
        assertEquals(0, upgradedOf(2L));
        assertTrue(ScheduleServiceHelper.isTaskEnabled("upgrade-failing"));
    }
}
