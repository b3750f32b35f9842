/*
 * Tests the service that copies per-person insurance calculation results into a display grid, and
 * that sums and pages those results, against an in-memory store. The setup stores two periods and
 * three calculation persons with the same four kinds of detail row. The persons differ only in
 * amount, source and period, so every assertion below traces back to those rows.
 */
package kd.sit.hcsi.business.cal.service;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.TestData;

class SocialDetailResultServiceTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
        record("sitbs_sinsurperiod", "id", 201L, "startdate", date("2026-11-01"), "enddate", date("2026-11-30"));
        record("sitbs_sinsurperiod", "id", 202L, "startdate", date("2026-12-01"), "enddate", date("2026-12-31"));
        calPerson(1L, 201L, "100", "R");
        calPerson(2L, 201L, "40.5", "C");
        calPerson(3L, 202L, "7", "C");
    }

    /**
     * Item 801 carries the given amount and source, item 802 the number 3 with source C, item 803
     * an amount of 1 flagged isnull, and sum item 90 the amount again.
     */
    private static void calPerson(long id, long periodId, String amount, String source) {
        DynamicObject calPerson = object("hcsi_calperson", "id", id, "sinsurperiod", ref("sitbs_sinsurperiod", periodId), "name", "p" + id);
        rows(calPerson, "entryentity",
                new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 801L), "amountvalue", new BigDecimal(amount),
                    "storagetype", "amount", "datasrc", source, "isnull", false},
                new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 802L), "numvalue", new BigDecimal("3"),
                    "storagetype", "number", "datasrc", "C", "isnull", false},
                new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 803L), "amountvalue", BigDecimal.ONE, "isnull", true},
                new Object[] {"sumitem", ref("sitbs_sumitem", 90L), "amountvalue", new BigDecimal(amount)});
        EntityStore.save(calPerson);
    }

    @Test
    void resultColumnsAndTheCoverageMapAreFilled() {
        DynamicObjectCollection grid = new DynamicObjectCollection();
        grid.addNew().set("id", 1L);
        grid.get(0).set("fseq", 1);
        grid.addNew().set("id", 2L);
        grid.get(1).set("fseq", 2);
        List<InsuredStandard> columns = Arrays.asList(new InsuredStandard(801L, "a", 1030L, "1"),
                new InsuredStandard(802L, "b", 1020L, "1"), new InsuredStandard(803L, "c", 1030L, "1"),
                new InsuredStandard(90L, "s", 1030L, "2"));
        // The call fills this map, keyed by zero-based grid row index rather than by fseq.
        Map<Integer, Set<String>> covered = new HashMap<>();
        SocialDetailResultService.getInstance().inputDetailResultToDetailCol(grid, columns, "hcsi_calperson", covered);

        assertEquals(new BigDecimal("100"), grid.get(0).get("i801"));
        assertEquals(new BigDecimal("3"), grid.get(0).get("i802"));
        // Item 803's row is flagged isnull, so its column stays null even though an amount of 1 is
        // stored.
        assertEquals(null, grid.get(0).get("i803"));
        // assertEquals uses BigDecimal.equals, which compares scale, so the sum column must come
        // back as 40.50 while i801 keeps the unscaled 100.
        assertEquals(new BigDecimal("40.50"), grid.get(1).get("s90"));
        // Person 1's item 801 row is the only entry in the data with source R and the only key
        // recorded; person 2 gets an empty set rather than no entry.
        assertEquals(Set.of("i801"), covered.get(0));
        assertEquals(Collections.emptySet(), covered.get(1));
    }

    @Test
    void amountsAreSummedPerItemAndDetailsArePaged() {
        Map<Long, BigDecimal> sums = SocialDetailResultService.getInstance()
                .getSumValue(Collections.singletonList(new QFilter("sinsurperiod", "=", 201L)));
        // The period filter keeps persons 1 and 2, so 100 + 40.5 = 140.5; compareTo ignores scale.
        assertEquals(0, new BigDecimal("140.5").compareTo(sums.get(801L)));
        // Item 803 sums to 1 + 1 = 2 even though both of its rows are flagged isnull.
        assertEquals(0, new BigDecimal("2").compareTo(sums.get(803L)));

        // The date lies in period 201, so persons 1 and 2 qualify; id desc with start 0 and limit
        // 1 leaves only person 2.
        List<DynamicObject> page = SocialDetailResultService.getInstance().getSocialInsuranceCalPersonInfos("id,name",
                Collections.emptyList(), date("2026-11-15"), "id desc", 0, 1);
        assertEquals(1, page.size());
        assertEquals(2L, page.get(0).getLong("id"));
        // With no date and an empty filter list all three persons come back, whereas a null filter
        // list yields none.
        assertEquals(3, SocialDetailResultService.getInstance().getSocialInsuranceCalPersonInfos("id",
                Collections.emptyList(), null, "id", 0, 10).size());
        assertEquals(0, SocialDetailResultService.getInstance().getSocialInsuranceCalPersonInfos("id", null, null, "id", 0, 10).size());
    }
}
