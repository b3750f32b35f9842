/*
 * Exercises SocialInsuranceCalHelper against the in-memory store. It covers building the
 * pre-calculation configuration from insurance standards and standard configs, and creating and
 * holding a task. It also covers reconciling a task's calculated persons with the files to
 * calculate, caching files in batches with one queue message per batch, and building the task
 * pages' list and form parameters. Each test starts from company 31 (Payer A, org 5), period 201,
 * welfare type 7 and the salary parameter stub. The reconcile tests share task 301 and helpers
 * that give each file boid a version row boid + 1.
 */
package kd.sit.hcsi.business.cal;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.load;
import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.RemoteServices;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.hcsi.TestData;
import kd.sit.hcsi.common.vo.SiPreCalFileVo;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardTableDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

class SocialInsuranceCalHelperTest {

    @BeforeEach
    void fillStore() {
        TestData.reset();
        RemoteServices.register("hsbs", "IHSBSSalaryParameterService", "getSalaryParam",
                args -> Collections.singletonMap("welfarepayerdependon", "0"));
        record("bos_org", "id", 5L, "name", "Org");
        record("sitbs_welfarepayer", "id", 31L, "name", "Payer A", "org", ref("bos_org", 5L), "status", "C", "enable", "1");
        record("sitbs_sinsurperiod", "id", 201L, "name", "2026-11", "startdate", date("2026-11-01"), "enddate", date("2026-11-30"));
        // Welfare type 7 carries currency 1, which the configuration test expects back as the
        // config's currency id.
        record("sitbs_welfaretype", "id", 7L, "name", "养老保险", "currency", ref("bd_currency", 1L));
    }

    /**
     * Saves insurance item itemId with attribute attrId and data type 1030. It returns the item's
     * config row with data source, calculation rule and rounding switch; calRule may be null.
     */
    private static Object[] cfgRow(long itemId, long attrId, String dataSource, String calRule) {
        record("sitbs_insuranceitem", "id", itemId, "name", "item" + itemId, "insurancetypeattr", ref("sitbs_insurtypeattr", attrId),
                "datatype", ref("sitbs_datatype", 1030L));
        return new Object[] {"insuritem", ref("sitbs_insuranceitem", itemId), "datasrc", dataSource, "calrule", calRule,
            "isuseroundtype", "1"};
    }

    @Test
    void thePreCalculationConfigurationComesFromTheStandardsValidAtThePeriodEnd() {
        // Dimension result 900 lists items 811 and 812. Every standard version's type row points
        // at it, so the table is expected to hold exactly these two.
        DynamicObject dimResult = object("sitbs_sinsurstddimrs", "id", 900L);
        rows(dimResult, "itementryentity", new Object[] {"insuritem", ref("sitbs_insuranceitem", 811L)},
                new Object[] {"insuritem", ref("sitbs_insuranceitem", 812L)});
        EntityStore.save(dimResult);
        // Three versions share boid 600. Version 601 ends in 2025, while 602 and 600 both run from
        // 2026 on, and only 600 is flagged current.
        for (Object[] version : new Object[][] {{601L, "2025-01-01", "2025-12-31", "0"}, {602L, "2026-01-01", "2999-12-31", "0"},
            {600L, "2026-01-01", "2999-12-31", "1"}}) {
            DynamicObject standard = object("sitbs_sinsurstd", "id", version[0], "boid", 600L, "name", "Std",
                    "bsed", date((String) version[1]), "bsled", date((String) version[2]), "iscurrentversion", version[3],
                    "status", "C", "datastatus", "1");
            // Each version gets one row for welfare type 7 marked as a standard dimension, and
            // that row's multi-select holds dimension result 900.
            DynamicObject typeRow = rows(standard, "stdentryentity", new Object[] {"insurtype", ref("sitbs_welfaretype", 7L),
                "isstddim", true}).get(0);
            rows(typeRow, "mulstddimrs", new Object[] {"fbasedataid", ref("sitbs_sinsurstddimrs", 900L)});
            EntityStore.save(standard);
        }
        // One current, enabled config for welfare type 7 with sourcevid 77, which is expected back
        // as the config id.
        DynamicObject cfg = object("sitbs_sinsurstdcfg", "name", "养老配置", "sourcevid", 77L, "insurtype", ref("sitbs_welfaretype", 7L),
                "status", "C", "enable", "1", "iscurrentversion", "1");
        // Six rows, items 821 to 826, each with its own attribute and data source; only 821 and
        // 826 carry a calculation rule.
        rows(cfg, "rentryentity", cfgRow(821L, 1070L, "C", "1"), cfgRow(822L, 1010L, "T", null), cfgRow(823L, 1030L, "P", null),
                cfgRow(824L, 1050L, "U", null), cfgRow(825L, 1090L, "T", null), cfgRow(826L, 1080L, "R", "9"));
        EntityStore.save(cfg);

        // Asks for boid 600 as of the period end, 2026-11-30.
        PreCalCfgDTO dto = SocialInsuranceCalHelper.getPreCalCfgDTOBy(Collections.singletonList(600L), date("2026-11-30"));

        // Version 602 is expected, not the current-flagged 600, although both cover that date.
        assertEquals(602L, dto.getInsuredStandardMap().get(600L).getVid());
        InsuredStandardTableDTO table = dto.getInsuredStandardMap().get(600L).getInsuredStandardTableMap().get(7L);
        assertEquals(Set.of(811L, 812L), table.getInsuredItemIdSet());
        assertTrue(table.getStandardDimension());
        Map<Long, InsuredParamConfigResultDTO> results = dto.getInsuredParamConfigMap().get(7L).getParamConfigResultMap();
        // The result map is expected in the fixed order 825, 822, 823, 824, 821, 826, not in row
        // order.
        assertEquals(Arrays.asList(825L, 822L, 823L, 824L, 821L, 826L), Arrays.asList(results.keySet().toArray()));
        // Item 821's rule "1" is expected as an expression over items 822, 823 and 824. Item 826's
        // rule "9" gives a single space, and 822, which has no rule, gives "0".
        assertEquals("822*823+824", results.get(821L).getCalRule());
        assertEquals(" ", results.get(826L).getCalRule());
        assertEquals("0", results.get(822L).getCalRule());
        assertEquals(1L, dto.getInsuredParamConfigMap().get(7L).getCurrencyId());
        assertEquals(77L, dto.getInsuredParamConfigMap().get(7L).getId());
    }

    @Test
    void aTaskIsCreatedThroughTheLaunchOperationAndHeld() {
        // Errors are joined with ";". The final check that the whole text is one message also
        // shows that the successful call added none.
        StringJoiner errors = new StringJoiner(";");
        Map<String, Object> extend = new HashMap<>();
        // The file ids travel nested under extendParams as sinsurfileidlist.
        extend.put("extendParams", Collections.singletonMap("sinsurfileidlist", Collections.singletonList(1L)));
        DynamicObject task = SocialInsuranceCalHelper.checkAndCreateTask(load("sitbs_welfarepayer", 31L),
                load("sitbs_sinsurperiod", 201L), Collections.singletonList(7L), extend, errors);

        assertNotNull(task, errors.toString());
        // The new task takes company 31 both as its company and as its actual company, the
        // company's org 5, and welfare type 7.
        assertEquals(31L, task.getLong("welfarepayer.id"));
        assertEquals("Payer A", task.getString("welfarepayer.name"));
        assertEquals(5L, task.getLong("org.id"));
        assertEquals(31L, task.getDynamicObjectCollection("actualwelfarepayer").get(0).getLong("fbasedataid.id"));
        assertEquals(7L, task.getDynamicObjectCollection("welfaretype").get(0).getLong("fbasedataid_id"));
        assertEquals("0", task.getString("taskstatus"));
        // An audit lock cannot be taken on the new task, so creation leaves the task held.
        assertFalse(MutexServiceHelper.require("hcsi_sinsurtask", task.getString("id"), "donothing_audit").isSuccess());

        // A period without an id makes creation return null and add the fill-in-period message.
        DynamicObject noPeriod = object("sitbs_sinsurperiod", "name", "none");
        assertNull(SocialInsuranceCalHelper.checkAndCreateTask(load("sitbs_welfarepayer", 31L), noPeriod,
                Collections.emptyList(), new HashMap<>(), errors));
        assertEquals("请填写“社保期间”。", errors.toString());
    }

    /**
     * Task 301 for company 31 and period 201 with personcount 3, saved so that later loads find
     * it.
     */
    private DynamicObject task() {
        DynamicObject task = object("hcsi_sinsurtask", "id", 301L, "welfarepayer", ref("sitbs_welfarepayer", 31L),
                "sinsurperiod", ref("sitbs_sinsurperiod", 201L), "personcount", 3);
        return EntityStore.save(task);
    }

    /**
     * Saves version row fileBoId + 1 and a person of task 301 pointing at it; the employee id
     * equals the person id.
     */
    private static void calPerson(long id, long fileBoId, String calStatus, String pushStatus) {
        record("hcsi_sinsurfile", "id", fileBoId + 1, "boid", fileBoId);
        record("hcsi_calperson", "id", id, "sinsurtask", ref("hcsi_sinsurtask", 301L), "sinsurfilev", ref("hcsi_sinsurfile", fileBoId + 1),
                "calstatus", calStatus, "pushstatus", pushStatus, "employee", ref("hsbs_employee", id));
    }

    /**
     * A file to calculate with version boid + 2, actual company 31 and theoretical company 32;
     * boid 400 gives version 402.
     */
    private static SiPreCalFileVo vo(long boid) {
        return new SiPreCalFileVo(boid + 2, boid, 31L, 32L);
    }

    @Test
    void reconcilingATaskReplacesTheReplaceableResults() {
        DynamicObject task = task();
        // The persons are 1 on file 100 (calstatus 1, notpush), 2 on 200 (calstatus 2, pushed) and
        // 3 on 300 (calstatus 0, notpush). Adjustment data exist for files 300 and 100.
        calPerson(1L, 100L, "1", "notpush");
        calPerson(2L, 200L, "2", "pushed");
        calPerson(3L, 300L, "0", "notpush");
        record("hcsi_sinsuradjdata", "sinsurfile", ref("hcsi_sinsurfile", 300L), "sinsurtask", ref("hcsi_sinsurtask", 301L));
        record("hcsi_sinsuradjdata", "sinsurfile", ref("hcsi_sinsurfile", 100L), "sinsurtask", ref("hcsi_sinsurtask", 301L));

        // Reconciles against files 100, 200 and 400 with the flag true, writing report 5001.
        Map<Long, CalSocialDetailDTO> toCalculate = SocialInsuranceCalHelper.updateTaskReportAndCalPerson(task, 5001L,
                Arrays.asList(vo(100L), vo(200L), vo(400L)), true);

        // File 200 is left out because its person stays; 100 is redone and 400 is new.
        assertEquals(Set.of(100L, 400L), toCalculate.keySet());
        assertEquals(402L, toCalculate.get(400L).getSiFileVId());
        // Person 1 is replaced and person 3, whose file is not listed, is removed. Only person 2
        // survives, and one of the two adjustment rows is left.
        assertEquals(Collections.singletonList(2L), EntityStore.list("hcsi_calperson").stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
        assertEquals(1, EntityStore.list("hcsi_sinsuradjdata").size());
        DynamicObject savedTask = load("hcsi_sinsurtask", 301L);
        // personcount 3 is kept person 2 plus files 100 and 400. The report counts the 2 files to
        // calculate.
        assertEquals(3, savedTask.getInt("personcount"));
        assertEquals("1", savedTask.getString("pushstatus"));
        assertEquals("0", savedTask.getString("taskstatus"));
        assertEquals(31L, savedTask.getDynamicObjectCollection("actualwelfarepayer").get(0).getLong("fbasedataid.id"));
        DynamicObject report = load("hcsi_sinsurgenrecord", 5001L);
        assertEquals(31L, report.getLong("welfarepayer.id"));
        assertEquals(2, report.getInt("filecount"));
        assertEquals("0", report.getString("genstatus"));
    }

    @Test
    void resultsOfNamedFilesAreReplacedAndFailedDeletesAreReported() {
        DynamicObject task = task();
        // Person 1 on file 100 is pushed, and person 2 on file 200 is held by an export lock, so
        // its delete is expected to fail.
        calPerson(1L, 100L, "2", "pushed");
        calPerson(2L, 200L, "1", "notpush");
        MutexServiceHelper.require("hcsi_calperson", "2", "donothing_export");

        // This call covers only the named files, with the flag false.
        Map<Long, CalSocialDetailDTO> toCalculate = SocialInsuranceCalHelper.updateCalPersonAndTaskAndReport(task, 5002L,
                Arrays.asList(vo(100L), vo(200L)), false);

        // Only 100 is recalculated. Person 2 stays, and one failure row is written under report
        // 5002 with a reason naming the held operation.
        assertEquals(Set.of(100L), toCalculate.keySet());
        assertNull(load("hcsi_calperson", 1L));
        assertNotNull(load("hcsi_calperson", 2L));
        List<DynamicObject> failures = EntityStore.list("hcsi_sinsurgendetail");
        assertEquals(1, failures.size());
        assertEquals(200L, failures.get(0).getLong("sinsurfilev.id"));
        assertEquals(5002L, failures.get(0).getLong("sinsurgenrecord.id"));
        assertTrue(failures.get(0).getString("failreason").contains("donothing_export"));
        // The theoretical company 32 comes from the files, and the report still counts both named
        // files.
        assertEquals(32L, load("hcsi_sinsurtask", 301L).getDynamicObjectCollection("theorywelfarepayer").get(0).getLong("fbasedataid.id"));
        assertEquals(2, load("hcsi_sinsurgenrecord", 5002L).getInt("filecount"));
        // Releases the export lock so it does not carry into other tests.
        MutexServiceHelper.release("hcsi_calperson", "2", "donothing_export");
    }

    @Test
    void filesAreCachedInBatchesAndOneMessageIsPublishedPerBatch() throws Exception {
        DynamicObject task = task();
        Map<Long, CalSocialDetailDTO> files = new LinkedHashMap<>();
        // 2001 files with boids 1 to 2001, each DTO built with boid + 10000.
        for (long boid = 1; boid <= 2001; boid++) {
            files.put(boid, new CalSocialDetailDTO(boid + 10000));
        }
        ISITAppCache cache = SITAppCache.get("record-1");
        PreCalCfgDTO cfg = new PreCalCfgDTO();
        // The config is expected under the task id "301", and the files in batches of at most
        // 2000, so 2001 splits into 2000 + 1.
        List<String> batchIds = SocialInsuranceCalHelper.writeCache(cache, files, cfg, task, 5003L);

        assertEquals(2, batchIds.size());
        assertTrue(decode(cache.get("301", String.class)) instanceof PreCalCfgDTO);
        CalTaskBatchDTO first = (CalTaskBatchDTO) decode(cache.get(batchIds.get(0), String.class));
        CalTaskBatchDTO second = (CalTaskBatchDTO) decode(cache.get(batchIds.get(1), String.class));
        assertEquals(2000, first.getInsuredFileBoIdDetailMap().size());
        assertEquals(Collections.singleton(2001L), second.getInsuredFileBoIdDetailMap().keySet());
        // Each batch carries the task's period 201 and report 5003.
        assertEquals(201L, second.getInsuredPeriodId());
        assertEquals(5003L, second.getReportId());

        // Counts the messages already on the queue so that the new ones are read from that index
        // on.
        int before = HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue").size();
        SocialInsuranceCalHelper.publishMsgByPublisher("record-1", batchIds);
        List<Object> messages = HRProducerServiceHelper.messages("sit", "sitcs_batchcal_queue");
        // One message per batch, in order: the first new message carries the record id, and the
        // second the second batch's id.
        assertEquals(batchIds.get(1), ((Map<?, ?>) messages.get(before + 1)).get("batchId"));
        assertEquals("record-1", ((Map<?, ?>) messages.get(before)).get("recordId"));
    }

    /**
     * Cache values are Base64 text of Java-serialized objects; this reverses both steps.
     */
    private static Object decode(String base64) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readObject();
        }
    }

    @Test
    void theTaskListFormsCarryTheTaskAndTheSummarySwitch() {
        DynamicObject task = task();
        task.set("number", "T-1");
        task.set("showsumrow", true);
        EntityStore.save(task);
        // The auto row sum parameter value " 1 " has spaces around it and still turns the summary
        // on.
        record("bos_sysparameter", "key", "SIT_HCSI_SINSURTASK_AUTO_ROW_SUM", "value", " 1 ");
        // Task 301 with display scheme 9 opens the calculated person list, carrying the company
        // name, the period id as text and the scheme.
        ListShowParameter list = SocialInsuranceCalHelper.getCalTableListForm(301L, 9L, ShowType.MainNewTabPage);
        assertEquals("hcsi_calperson", list.getBillFormId());
        assertEquals("Payer A", list.getCustomParam("welfarename"));
        assertEquals("201", list.getCustomParam("periodid"));
        assertEquals(9L, list.getCustomParam("displaySchId"));
        assertEquals(true, list.getCustomParam("showsummary"));
        // Once the parameter names the task field showsumrow, the summary follows that field, here
        // false; an unknown task id gives null.
        record("bos_sysparameter", "key", "SIT_HCSI_SINSURTASK_SUM_ROW_SPECI_FIELD", "value", "showsumrow");
        task.set("showsumrow", false);
        EntityStore.save(task);
        assertEquals(false, SocialInsuranceCalHelper.getCalTableListForm(301L, null, ShowType.Modal).getCustomParam("showsummary"));
        assertNull(SocialInsuranceCalHelper.getCalTableListForm(999L, null, ShowType.Modal));

        ListShowParameter details = SocialInsuranceCalHelper.getSinsurGenDetailForm(5001L);
        assertEquals("hcsi_sinsurgendetail", details.getBillFormId());
        // The generation detail list for report 5001 gets exactly one filter.
        assertEquals(1, details.getListFilterParameter().getQFilters().size());
        assertEquals("launchcal_callback_id", SocialInsuranceCalHelper.getLaunchCalForm().getCloseCallBack().getActionId());
        // The progress form carries the record id it is opened for.
        FormShowParameter progress = SocialInsuranceCalHelper.getLoadingCalProgressForm("r1", true);
        assertEquals("r1", progress.getCustomParam("recordId"));

        // viewCalReport reads taskId from the page's custom parameters and shows the generation
        // record list filtered to that task.
        FormShowParameter taskPage = new FormShowParameter();
        taskPage.setCustomParam("taskId", 301L);
        FormView view = new FormView("p1", taskPage, task);
        SocialInsuranceCalHelper.viewCalReport(view);
        ListShowParameter reports = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("hcsi_sinsurgenrecord", reports.getBillFormId());
        assertTrue(reports.getListFilterParameter().getQFilters().get(0).matches(object("hcsi_sinsurgenrecord",
                "sinsurtask", ref("hcsi_sinsurtask", 301L))));
    }
}
