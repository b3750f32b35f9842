/*
 * Tests how a display scheme shapes the item list and the grid layout of a social-insurance task.
 * The setup stores three items, a sum item, a display field, task 301 of welfare payer 31, and two
 * schemes for that payer, of which only scheme 70 is the default and has entries. One test
 * resolves the task's scheme and its ordered items through SocialInsuranceCalHelper. The other
 * reads scheme 70's layout from the database, then from a page cache that keeps the old copy until
 * clearPageCache is called.
 */
package kd.sit.hcsi.business.cal.service;

import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.TestData;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.cache.SITPageCache;

class DisplaySchemeServiceTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
        // Items 801 to 803 share data type 1030, and only 801 is part of sum item 90.
        for (Object[] item : new Object[][] {{801L, "01", "养老个人"}, {802L, "02", "医疗个人"}, {803L, "03", "失业个人"}}) {
            record("sitbs_insuranceitem", "id", item[0], "number", item[1], "name", item[2], "datatype", ref("sitbs_datatype", 1030L));
        }
        DynamicObject sumItem = object("sitbs_sumitem", "id", 90L, "number", "S90", "name", "合计", "enable", "1", "status", "C", "iscurrentversion", "1");
        rows(sumItem, "entryentity", new Object[] {"insuranceitem", ref("sitbs_insuranceitem", 801L)});
        EntityStore.save(sumItem);
        // The field number has spaces around it, yet the layout's field and orderBy use plain
        // "name".
        record("hcsi_displayfield", "id", 60L, "number", " name ", "name", "姓名");
        DynamicObject task = object("hcsi_sinsurtask", "id", 301L, "welfarepayer", ref("sitbs_welfarepayer", 31L));
        rows(task, "mulinsuranceitem", new Object[] {"fbasedataid", ref("sitbs_insuranceitem", 801L)},
                new Object[] {"fbasedataid", ref("sitbs_insuranceitem", 802L)}, new Object[] {"fbasedataid", ref("sitbs_insuranceitem", 803L)});
        EntityStore.save(task);
        // Scheme 71 is not the default and has no entries, and task 301 resolves to scheme 70.
        scheme(71L, "S0", false);
        DynamicObject scheme = scheme(70L, "S1", true);
        // The entries are added out of seq order. Item 803 is hidden and has no show name. Item
        // 802 is frozen, shown as 医疗, with order "2" and priority "1". The name field has order
        // "1" and priority "2", and the sum item has order "0".
        rows(scheme, "entryentity",
                entry(4, "sitbs_insuranceitem", 803L, null, "1", "4", false, true),
                entry(1, "sitbs_insuranceitem", 802L, "医疗", "2", "1", true, false),
                entry(2, "hcsi_displayfield", 60L, "姓名", "1", "2", false, false),
                entry(3, "sitbs_sumitem", 90L, null, "0", "3", false, false));
        EntityStore.save(scheme);
    }

    /**
     * Saves an enabled scheme with status C for welfare payer 31 and highlight colour #f00. The
     * page-cache test later changes this colour in the store.
     */
    private static DynamicObject scheme(long id, String number, boolean isDefault) {
        DynamicObject scheme = object("hcsi_displayscheme", "id", id, "number", number, "isdefaulttpl", isDefault,
                "status", "C", "enable", "1", "ishighlight", true, "highlightcolor", "#f00");
        rows(scheme, "welfarepayer", new Object[] {"fbasedataid", ref("sitbs_welfarepayer", 31L)});
        return EntityStore.save(scheme);
    }

    /**
     * Packs one entry row. itemclass refers to a record of the entity named by type, so the same
     * helper serves items, sum items and display fields.
     */
    private static Object[] entry(int seq, String type, long itemId, String showName, String order, String priority,
                                  boolean freeze, boolean hide) {
        return new Object[] {"seq", seq, "itemclasstype", type, "itemclass", ref(type, itemId), "showname", showName,
            "order", order, "priority", priority, "isfreeze", freeze, "ishide", hide};
    }

    @Test
    void aTasksItemsFollowItsSchemeWithSumItemsInFront() {
        assertEquals(70L, DisplaySchemeService.getDisplaySchemaIdByTaskId(301L));
        List<InsuredStandard> items = SocialInsuranceCalHelper
                .getInsuranceItemAndCombinedItemInfoGroupByTasks(Arrays.asList(301L), true).get(301L);
        assertEquals(Arrays.asList("合计", "医疗", "养老个人", "失业个人"),
                items.stream().map(InsuredStandard::getInsuredItemName).collect(Collectors.toList()));
        assertEquals(Arrays.asList("2", "1", "1", "1"), items.stream().map(InsuredStandard::getType).collect(Collectors.toList()));
        assertEquals(Arrays.asList("s90", "i802"), Arrays.asList(SocialInsuranceCalHelper.getColumnKey(items.get(0)),
                SocialInsuranceCalHelper.getColumnKey(items.get(1))));
        // The task alone gives its three items and no sum item.
        assertEquals(3, SocialInsuranceCalHelper.getInsuranceItemInfoGroupByTask(301L).size());
    }

    @Test
    void aSchemesLayoutIsReadFromTheDatabaseThenFromThePageCache() {
        // orderBy follows priority. Item 802 (priority 1, order "2") sorts descending, then name
        // (priority 2, order "1") ascending, and the sum item with order "0" adds no clause. The
        // frozen 802 plus fseq form the freeze set, and the hidden 803 is not among the columns.
        Map<String, Object> layout = DisplaySchemeService.getDisplaySchemaDataById(70L, null);
        assertEquals("i802 desc,name asc", layout.get("orderBy"));
        assertEquals(Set.of("802", "fseq"), layout.get("freezeColSet"));
        assertEquals("#f00", layout.get("highlightColor"));
        List<?> columns = (List<?>) layout.get("schInfoDataList");
        assertEquals(Arrays.asList("i802", "name", "s90"), columns.stream().map(c -> ((Map<?, ?>) c).get("field")).collect(Collectors.toList()));
        assertEquals(90L, ((List<InsuredStandard>) layout.get("sumItemList")).get(0).getInsuredItemId());

        // The first call fills the view's page cache, and only then is the colour changed in the
        // store.
        FormView view = new FormView("scheme-page", new FormShowParameter(), null);
        DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(70L, view);
        DynamicObject scheme = TestData.load("hcsi_displayscheme", 70L);
        scheme.set("highlightcolor", "#0f0");
        EntityStore.save(scheme);
        // The second call still returns #f00 and the old order, so it is served from the cache.
        // Only after clearPageCache does the stored #0f0 come back.
        Map<String, Object> cached = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(70L, view);
        assertEquals("#f00", cached.get("highlightColor"));
        assertEquals("i802 desc,name asc", cached.get("orderBy"));
        assertEquals(802L, ((List<InsuredStandard>) cached.get("insuranceItemList")).get(0).getInsuredItemId());
        DisplaySchemeService.clearPageCache(new SITPageCache(view), 70L);
        assertEquals("#0f0", DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(70L, view).get("highlightColor"));
    }
}
