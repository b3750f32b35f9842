/*
 * Checks CalPersonSumItemUpgradeTask, which writes one entry per enabled sum item into each
 * calculation person's entry rows and then disables its own schedule entry. The helpers save
 * persons whose entries are arrays of field/value pairs, run the task under a given id, and reload
 * a person to find its entry for sum item 90. The cases cover an outdated sum entry, an insurance
 * item marked as null, a person that is left without a sum entry, and a store with no sum items.
 */
package kd.sit.hcsi.business.task;

import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.EntityStore;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sit.hcsi.TestData;

class CalPersonSumItemUpgradeTaskTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
    }

    /**
     * Saves a hcsi_calperson with the given status and adds one entryentity row per varargs array.
     */
    private static DynamicObject calPerson(long id, String calStatus, Object[]... entries) {
        DynamicObject calPerson = object("hcsi_calperson", "id", id, "calstatus", calStatus);
        rows(calPerson, "entryentity", entries);
        return EntityStore.save(calPerson);
    }

    /**
     * Builds one entry row; the amount is parsed from a string so that the decimal is exact, and
     * the currency is always 1.
     */
    private static Object[] item(long itemId, String amount, boolean isNull, int seq) {
        return new Object[] {"insuranceitem", ref("sitbs_insuranceitem", itemId), "amountvalue", new BigDecimal(amount),
            "isnull", isNull, "seq", seq, "currency", ref("bd_currency", 1L)};
    }

    /**
     * Reloads the person from the store and returns its entry for sum item 90, or null when it has
     * none.
     */
    private static DynamicObject sumEntry(long calPersonId) {
        return TestData.load("hcsi_calperson", calPersonId).getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("sumitem.id") == 90L).findFirst().orElse(null);
    }

    /**
     * The task id is set before execute because the tests then look up that id in
     * ScheduleServiceHelper.
     */
    private static void run(String taskId) {
        CalPersonSumItemUpgradeTask task = new CalPersonSumItemUpgradeTask();
        task.setTaskId(taskId);
        task.execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void everyResultGetsItsSumItemEntries() {
        // Sum item 90 adds up insurance items 801 and 802.
        DynamicObject sumItem = object("sitbs_sumitem", "id", 90L, "name", "合计", "enable", "1", "status", "C",
                "iscurrentversion", "1", "index", 1);
        rows(sumItem, "entryentity", new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 801L)},
                new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 802L)});
        EntityStore.save(sumItem);
        // Person 1 already holds an entry for sum item 90, and the test expects that entry to be
        // updated rather than duplicated: 3 entries, amount 100.004 + 200 = 300.004, kept as
        // 300.00.
        DynamicObject withOldSum = calPerson(1L, "2", item(801L, "100.004", false, 1), item(802L, "200", false, 2));
        withOldSum.getDynamicObjectCollection("entryentity").addNew().set("sumitem", 90L);
        EntityStore.save(withOldSum);
        // A person with calstatus "1" is expected to end up without a sum entry.
        calPerson(2L, "1", item(801L, "100", false, 1));
        // Item 801 is flagged isnull, so only 802's 50 is counted (50.00); the new entry's seq is
        // 5, one past the highest existing seq of 4.
        calPerson(3L, "0", item(801L, "70", true, 1), item(802L, "50", false, 4));

        run("sum-upgrade");

        DynamicObjectCollection entries = TestData.load("hcsi_calperson", 1L).getDynamicObjectCollection("entryentity");
        assertEquals(3, entries.size());
        assertEquals(new BigDecimal("300.00"), sumEntry(1L).getBigDecimal("amountvalue"));
        assertEquals("S", sumEntry(1L).getString("datasrc"));
        DynamicObject added = sumEntry(3L);
        assertEquals(new BigDecimal("50.00"), added.getBigDecimal("amountvalue"));
        assertEquals(5, added.getInt("seq"));
        assertEquals(1L, added.getLong("currency.id"));
        assertEquals("amount", added.getString("storagetype"));
        assertEquals(null, sumEntry(2L));
        assertFalse(ScheduleServiceHelper.isTaskEnabled("sum-upgrade"));
    }

    @Test
    void withoutSumItemsTheTaskOnlyDisablesItself() {
        calPerson(3L, "0", item(801L, "70", false, 1));
        run("sum-upgrade-empty");
        assertEquals(1, TestData.load("hcsi_calperson", 3L).getDynamicObjectCollection("entryentity").size());
        assertFalse(ScheduleServiceHelper.isTaskEnabled("sum-upgrade-empty"));
    }
}
