/*
 * Tests how a verification bill is coordinated into the social insurance file: first creation, a
 * new version, refusal of dates that are not later, stage handlers that can veto, matching of
 * existing versions, revoking a first entry, and per-field filters. A stubbed remote resolver
 * turns each bill into file fields. The shared extraParam lets a test add cover-type settings to
 * that result.
 */
package kd.sit.hcsi.business.file;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.load;
import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.mservice.RemoteServices;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.coordination.api.ext.CoordBizFieldFilterGenerator;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.hr.hbp.business.coordination.model.CoordBizContext.CoordBizStage;
import kd.sit.hcsi.TestData;

class SinSurFileCoordServiceHelperTest {

    /**
     * Read by the remote stub on each call. When null, no hcsi_extraparam entry is returned.
     */
    private Map<String, Object> extraParam;

    @BeforeEach
    void fillStore() {
        TestData.reset();
        // Cleared before each test so a cover type set by one test never reaches another.
        extraParam = null;
        record("hsbs_employee", "id", 1L, "name", "Li");
        record("bos_org", "id", 5L, "name", "Org");
        record("sitbs_welfarepayer", "id", 31L, "name", "Payer A", "org", ref("bos_org", 5L));
        // hpdi resolves the bill into file fields: bsed and payer from the bill
        RemoteServices.register("hpdi", "HpdiEmployeeCoordSubService", "resolveVerifBillToMap", args -> {
            DynamicObject bill = (DynamicObject) args[0];
            Map<String, Object> file = new HashMap<>();
            file.put("bsed", bill.getDate("bsed_r31"));
            file.put("sinsurstatus", "normal");
            file.put("welfarepayer", bill.getDynamicObject("welfarepayer_r31"));
            Map<String, Map<String, Object>> params = new HashMap<>();
            params.put("hcsi_sinsurfile", file);
            if (extraParam != null) {
                params.put("hcsi_extraparam", extraParam);
            }
            return params;
        });
    }

    /**
     * Builds bill 900 for employee 1 with change event 1010, payer 31 (org 5) and a position
     * relation whose admin org is 72. Only the effective date varies.
     */
    private static DynamicObject bill(String bsed) {
        DynamicObject ruleParam = object("hpdi_coordruleparam", "employee", load("hsbs_employee", 1L),
                "isprimary_b", true, "isprimary_c", true, "chgevent_z", ref("hpdi_chgevent", 1010L));
        DynamicObject relation = object("hsbs_empposorgrel", "id", 70L, "assignment", ref("hsbs_assignment", 71L),
                "adminorg", ref("bos_adminorg", 72L));
        return object("hpdi_verifbill", "id", 900L, "dealway", "1", "employeev", object("hsbs_employee", "boid", 1L),
                "coordruleparam", ruleParam, "welfarepayer_r31", load("sitbs_welfarepayer", 31L),
                "welfarepayertheory_r31", load("sitbs_welfarepayer", 31L), "bsed_r31", date(bsed),
                "salempposorgrel", relation);
    }

    /**
     * Returns only the non-current history rows of one file family.
     */
    private static List<DynamicObject> versions(long boid) {
        return EntityStore.list("hcsi_sinsurfile").stream().filter(f -> f.getLong("boid") == boid
                && "0".equals(f.getString("iscurrentversion"))).collect(Collectors.toList());
    }

    @Test
    void aBillCreatesTheFileThenANewVersionOfIt() {
        CoordBizContext context = new CoordBizContext();
        List<DynamicObject> afterSave = new ArrayList<>();
        // After-operate handlers get the saved entities keyed by entity name. Returning success
        // true lets the save finish.
        context.addHandler(CoordBizStage.AFTER_OPERATE, (entities, params, bill, ctx) -> {
            afterSave.add(entities.get("hcsi_sinsurfile"));
            return Collections.singletonMap("success", Boolean.TRUE);
        });
        Map<String, Object> created = SinSurFileCoordServiceHelper.saveBizObject(bill("2026-01-01"), context);
        assertEquals(Boolean.TRUE, created.get("success"), String.valueOf(created.get("message")));
        // The saved file's id serves as its boid. Org 5 comes through the payer, admin org 72
        // comes from the relation, and one history row already exists after the first save.
        long boid = afterSave.get(0).getLong("id");
        DynamicObject file = load("hcsi_sinsurfile", boid);
        assertEquals("C", file.getString("status"));
        assertEquals("Li", file.getString("employee.name"));
        assertEquals(5L, file.getLong("org.id"));
        assertEquals(72L, file.getLong("adminorg.id"));
        assertEquals(1, versions(boid).size());

        // A later date moves the current version to 2026-07-01 and closes the earlier one on the
        // day before, 2026-06-30.
        Map<String, Object> changed = SinSurFileCoordServiceHelper.saveBizObject(bill("2026-07-01"), new CoordBizContext());
        assertEquals(Boolean.TRUE, changed.get("success"), String.valueOf(changed.get("message")));
        assertEquals(date("2026-07-01"), load("hcsi_sinsurfile", boid).getDate("bsed"));
        List<DynamicObject> history = versions(boid);
        assertEquals(2, history.size());
        Date previousEnd = history.stream().filter(v -> v.getDate("bsed").equals(date("2026-01-01")))
                .findFirst().get().getDate("bsled");
        assertEquals(date("2026-06-30"), previousEnd);

        // A date before the latest version is refused, and the message names that latest date.
        Map<String, Object> earlier = SinSurFileCoordServiceHelper.saveBizObject(bill("2026-03-01"), new CoordBizContext());
        assertEquals(Boolean.FALSE, earlier.get("success"));
        assertEquals("生效日期早于档案最新版本生效日期（2026-07-01），不允许覆盖。", earlier.get("message"));
        // Cover type "0" also refuses a date equal to the latest one, with the 早于等于 wording.
        extraParam = Collections.singletonMap("versioncovertype", "0");
        Map<String, Object> same = SinSurFileCoordServiceHelper.saveBizObject(bill("2026-07-01"), new CoordBizContext());
        assertEquals("生效日期早于等于档案最新版本生效日期（2026-07-01），不允许覆盖。", same.get("message"));
    }

    @Test
    void aRefusingHandlerOrAFailingServiceStopsTheSave() {
        CoordBizContext context = new CoordBizContext();
        Map<String, Object> refusal = new HashMap<>();
        refusal.put("success", Boolean.FALSE);
        refusal.put("message", "not allowed");
        // A before-operate refusal is returned as it is, and nothing is saved.
        context.addHandler(CoordBizStage.BEFORE_OPERATE, (entities, params, bill, ctx) -> refusal);
        Map<String, Object> refused = SinSurFileCoordServiceHelper.saveBizObject(bill("2026-01-01"), context);
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("not allowed", refused.get("message"));
        assertTrue(EntityStore.list("hcsi_sinsurfile").isEmpty());
        CoordBizContext afterSave = new CoordBizContext();
        // A refusal after the operation still leaves no file in the store.
        afterSave.addHandler(CoordBizStage.AFTER_OPERATE, (entities, params, bill, ctx) -> refusal);
        assertEquals("not allowed", SinSurFileCoordServiceHelper.saveBizObject(bill("2026-01-01"), afterSave).get("message"));
        assertTrue(EntityStore.list("hcsi_sinsurfile").isEmpty());

        DynamicObject noRelation = bill("2026-01-01");
        // Without the position relation the save reports failure and stores nothing.
        noRelation.set("salempposorgrel", null);
        Map<String, Object> failed = SinSurFileCoordServiceHelper.saveBizObject(noRelation, new CoordBizContext());
        assertEquals(Boolean.FALSE, failed.get("success"));
        assertTrue(EntityStore.list("hcsi_sinsurfile").isEmpty());
    }

    @Test
    void existingVersionsAreMatchedAndAFirstEntryIsRevoked() {
        SinSurFileCoordServiceHelper.saveBizObject(bill("2026-01-01"), new CoordBizContext());
        long boid = EntityStore.list("hcsi_sinsurfile").get(0).getLong("boid");
        SinSurFileCoordServiceHelper.saveBizObject(bill("2026-07-01"), new CoordBizContext());
        // Matching with the latest-effective lookup returns the 2026-07-01 history row, whose id
        // differs from the current file's.
        Map<String, List<DynamicObject>> matched = SinSurFileCoordServiceHelper.matchExistBizObject(bill("2026-08-01"), null,
                SinsurFileServiceHelper::getLastBsedSinSurFile);
        List<DynamicObject> files = matched.get("hcsi_sinsurfile");
        assertEquals(1, files.size());
        assertEquals(date("2026-07-01"), files.get(0).getDate("bsed"));
        assertTrue(files.get(0).getLong("id") != boid);
        DynamicObject current = load("hcsi_sinsurfile", boid);
        // Once the current file has status E, nothing matches. Status C is then put back for the
        // revoke steps below.
        current.set("status", "E");
        EntityStore.save(current);
        assertTrue(SinSurFileCoordServiceHelper.matchExistBizObject(bill("2026-08-01"), null,
                SinsurFileServiceHelper::getLastBsedSinSurFile).get("hcsi_sinsurfile").isEmpty());
        current.set("status", "C");
        EntityStore.save(current);

        DynamicObject stored = bill("2026-01-01");
        stored.set("dealresult", "1");
        // The rule parameter must be stored before the bill so the revoke can read its change
        // event.
        stored.set("coordruleparam", EntityStore.save(stored.getDynamicObject("coordruleparam")));
        EntityStore.save(stored);
        // Revoking points at bill 900 through revokedbillid and removes the file.
        DynamicObject revoking = object("hpdi_verifbill", "revokedbillid", 900L);
        assertEquals(Boolean.TRUE, SinSurFileCoordServiceHelper.revoke(revoking).get("success"));
        assertTrue(EntityStore.list("hcsi_sinsurfile").isEmpty());

        DynamicObject otherEvent = bill("2026-01-01");
        otherEvent.set("dealresult", "1");
        // Any other change event, such as 1020 here, is refused with the first-entry-only message.
        otherEvent.getDynamicObject("coordruleparam").set("chgevent_z", ref("hpdi_chgevent", 1020L));
        assertEquals("只支持首次入职撤回。", SinSurFileCoordServiceHelper.revoke(otherEvent).get("message"));
    }

    @Test
    void fieldFiltersAreTheStandardOnesReplacedOrExtendedByTheGenerator() {
        QFilter extra = new QFilter("number", "=", "X");
        // A generator that does not replace adds its filter after the four standard ones, for
        // strategies "7" and "1" alike.
        CoordBizFieldFilterGenerator extending = generator(Collections.singletonList(extra), false);
        String key = "hcsi_sinsurfile.welfarepayer.id";
        for (String strategy : Arrays.asList("7", "1")) {
            List<QFilter> filters = SinSurFileCoordServiceHelper.matchFilesForField(Collections.singletonList(key), 5L,
                    strategy, new HashMap<>(), extending).get(key);
            assertEquals(5, filters.size());
            assertEquals(extra, filters.get(4));
        }
        // A replacing generator leaves only its own filter.
        assertEquals(Collections.singletonList(extra), SinSurFileCoordServiceHelper.matchFilesForField(
                Collections.singletonList(key), 5L, "7", new HashMap<>(), generator(Collections.singletonList(extra), true)).get(key));
        // The empgroup field has three standard filters, and a null list from the generator adds
        // none.
        assertEquals(3, SinSurFileCoordServiceHelper.matchFilesForField(Collections.singletonList("hcsi_sinsurfile.empgroup.id"),
                5L, "1", new HashMap<>(), generator(null, false)).get("hcsi_sinsurfile.empgroup.id").size());
        // With no field keys, the result has no entry for the key.
        assertNull(SinSurFileCoordServiceHelper.matchFilesForField(Collections.emptyList(), 5L, "1", new HashMap<>(),
                generator(null, false)).get(key));
    }

    /**
     * Returns the given filters for every field, org and strategy, and the replace flag decides
     * whether they take the place of the standard ones.
     */
    private static CoordBizFieldFilterGenerator generator(List<QFilter> filters, boolean replace) {
        return new CoordBizFieldFilterGenerator() {
            @Override
            public List<QFilter> generateFilters(String fullFieldKey, Long orgId, String ctrlStrategy) {
                return filters;
            }

            @Override
            public boolean isReplaceStd(String fullFieldKey, Long orgId, String ctrlStrategy) {
                return replace;
            }
        };
    }
}
