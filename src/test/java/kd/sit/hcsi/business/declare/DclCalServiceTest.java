/*
 * Tests generation of declaration records for one period and a set of insured companies.
 * DclCalService runs on a DclRecordTypeImpl that holds the period, company ids, operation key,
 * page id and flags. updateDclRecord checks the inputs and fills the type's DTOs with any errors.
 * prepareUpdateDcl then saves and locks the records that pass, caches their file ids and publishes
 * one queue message per saved record, and with a page id it reports the outcome as forms. The
 * setup stores one current rule for CoA with two business entries, an older rule version, and
 * three files of CoA.
 */
package kd.sit.hcsi.business.declare;

import static kd.sit.hcsi.TestData.object;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static kd.sit.hcsi.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.sit.hcsi.TestData;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.service.cal.DclCalService;
import kd.sit.hcsi.business.declare.service.type.DclRecordTypeImpl;
import kd.sit.sitbp.common.cache.SITAppCache;

class DclCalServiceTest {

    /**
     * Operation key; the tests expect it as the holder of each saved record's lock.
     */
    private static final String GEN = "donothing_gendclrecord";

    @BeforeEach
    void fillStore() {
        TestData.reset();
        // Period and company names feed record names such as CoA-2026-12-Add.
        record("sitbs_sinsurperiod", "id", 201L, "name", "2026-12", "enable", "1", "status", "C");
        record("sitbs_welfarepayer", "id", 101L, "name", "CoA", "enable", "1", "status", "C");
        record("sitbs_welfarepayer", "id", 102L, "name", "CoB", "enable", "1", "status", "C");
        // CoC differs from the other two companies only by enable 0, which trips the company
        // check.
        record("sitbs_welfarepayer", "id", 103L, "name", "CoC", "enable", "0", "status", "C");
        // Scheme 70 points to 71 through sourcevid, and records store 71 as their scheme version.
        record("hcsi_dcldisplayscm", "id", 70L, "sourcevid", 71L);
        record("hcsi_dcldisplayscm", "id", 71L, "boid", 70L);
        // Rule 50 lists only CoA, so CoB has no rule; its sourcevid 51 becomes the stored rule
        // version, while row 51 is a non-current version.
        DynamicObject rule = object("hcsi_sinsurdclrule", "id", 50L, "boid", 50L, "sourcevid", 51L, "iscurrentversion", "1",
                "status", "C", "enable", "1");
        rows(rule, "welfarepayer", new Object[] {"fbasedataid", ref("sitbs_welfarepayer", 101L)});
        rows(rule, "entryentity", new Object[] {"dclbusinessname", "Add", "modifytype", "1", "haswelfaretype", true,
                        "dcldisplayscm", ref("hcsi_dcldisplayscm", 70L)},
                new Object[] {"dclbusinessname", "Cut", "modifytype", "2", "haswelfaretype", false});
        rows(rule.getDynamicObjectCollection("entryentity").get(0), "insurtypemul",
                new Object[] {"fbasedataid", ref("sitbs_welfaretype", 7L)});
        EntityStore.save(rule);
        record("hcsi_sinsurdclrule", "id", 51L, "boid", 50L, "iscurrentversion", "0");
        for (long fileId = 801L; fileId <= 803L; fileId++) {
            record("hcsi_sinsurfile", "id", fileId, "boid", fileId, "iscurrentversion", "1", "status", "C", "enable", "1",
                    "welfarepayer", ref("sitbs_welfarepayer", 101L));
            record("hcsi_sibase", "sinsurfile", ref("hcsi_sinsurfile", fileId));
        }
    }

    private static FormView view(String pageId) {
        return new FormView(pageId, new FormShowParameter(), null);
    }

    /**
     * The cached value is a Base64 string of a Java-serialized list; it is decoded, read back and
     * sorted numerically so the order does not matter, and each element must be a Long or the sort
     * fails.
     */
    private static List<Object> cachedFileIds(String cacheKey, String batchId) throws Exception {
        String base64 = SITAppCache.get(cacheKey).get(batchId, String.class);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            List<Object> ids = new ArrayList<>((List<?>) in.readObject());
            Collections.sort(ids, (a, b) -> Long.compare((Long) a, (Long) b));
            return ids;
        }
    }

    @Test
    void newRecordsAreSavedLockedAndTheirFilesPublished() throws Exception {
        FormView view = view("dcl-page-1");
        // Message counts are taken relative to the queue size before the run.
        int published = HRProducerServiceHelper.messages("sit", "kd.sit.sitcs.sitcs_batchdcl_queue").size();
        DclRecordTypeImpl type = new DclRecordTypeImpl(201L, Arrays.asList(101L, 102L), GEN, "dcl-page-1", true, false);
        DclCalService service = new DclCalService(type);

        // This returns false here, where no record is stored yet.
        assertFalse(service.updateDclRecord());
        service.prepareUpdateDcl();

        List<DynamicObject> records = EntityStore.list("hcsi_dclrecord");
        // Names trace as company name, period name and business name joined by dashes; CoB gets no
        // record.
        assertEquals(Arrays.asList("CoA-2026-12-Add", "CoA-2026-12-Cut"),
                records.stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        DynamicObject add = TestData.load("hcsi_dclrecord", records.get(0).getLong("id"));
        assertEquals("1", add.getString("modifytype"));
        // The entry's boolean haswelfaretype is stored as 1, and false is stored as 0 on the Cut
        // record.
        assertEquals("1", add.getString("haswelfaretype"));
        assertEquals(7L, add.getLong("insurtypemul.fbasedataid_id"));
        // Versions come from sourcevid: rule 50 gives 51 and scheme 70 gives 71.
        assertEquals(51L, add.getLong("sinsurdclrulev.id"));
        assertEquals(71L, add.getLong("dcldisplayscmv.id"));
        assertEquals("E", add.getString("dclstatus"));
        assertEquals("0", records.get(1).getString("haswelfaretype"));
        assertEquals(GEN, MutexHelper.holder("hcsi_dclrecord", add.getPkValue()));

        List<Object> messages = HRProducerServiceHelper.messages("sit", "kd.sit.sitcs.sitcs_batchdcl_queue");
        // One message per saved record, the first belonging to the Add record.
        assertEquals(published + 2, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.get(published);
        String cacheKey = (String) message.get("cacheKey");
        assertEquals(add.getPkValue(), message.get("dclRecordId"));
        // All three CoA files go into the batch; the file count and the DTO are cached under the
        // record id.
        assertEquals(Arrays.asList(801L, 802L, 803L), cachedFileIds(cacheKey, (String) message.get("batchId")));
        assertEquals(3, SITAppCache.get(cacheKey).get(add.getPkValue() + "fileSize", Integer.class));
        assertEquals("CoA-2026-12-Add", SITAppCache.get(cacheKey).get(add.getString("id"), DclRecordDTO.class).getDclRecordName());

        FormShowParameter result = view.getShownForms().get(0);
        // Two companies were requested and CoB failed for lack of a rule, which gives the title
        // counts.
        assertEquals("共2个参保单位，1个参保单位生成失败", result.getCustomParam("title"));
        assertEquals(Collections.singletonList("CoB：参保单位未维护已审核可用的申报名单规则，无法生成申报名单记录。"), result.getCustomParam("failList"));
        // A second form reports the two saved records, the page list is refreshed, and one
        // background task is stored.
        assertEquals("hcsi_dclupdatelist", view.getShownForms().get(1).getFormId());
        assertEquals(2, view.getShownForms().get(1).getCustomParam("successfulDclRecordNum"));
        assertEquals(Collections.singletonList("refresh"), view.getInvokedOperations());
        assertEquals(1, EntityStore.list("bos_bgtask").size());
    }

    @Test
    void anExistingRecordIsConfirmedThenRefreshedWithoutItsDeclaredFiles() throws Exception {
        // An unlocked existing record for the same period, company, rule and business name Add.
        record("hcsi_dclrecord", "id", 900L, "number", "DR900", "name", "Old", "dclstatus", "A", "lockstatus", "0",
                "period", ref("sitbs_sinsurperiod", 201L), "insuredcompany", ref("sitbs_welfarepayer", 101L),
                "sinsurdclrule", ref("hcsi_sinsurdclrule", 50L), "dclbusinessname", "Add");
        // File 801 has a declaration person with status A, 802 one with status B, and 803 none.
        record("hcsi_dclperson", "dclrecord", ref("hcsi_dclrecord", 900L), "sinsurfile", ref("hcsi_sinsurfile", 801L), "dclstatus", "A");
        record("hcsi_dclperson", "dclrecord", ref("hcsi_dclrecord", 900L), "sinsurfile", ref("hcsi_sinsurfile", 802L), "dclstatus", "B");
        int published = HRProducerServiceHelper.messages("sit", "kd.sit.sitcs.sitcs_batchdcl_queue").size();
        DclRecordTypeImpl type = new DclRecordTypeImpl(201L, Collections.singletonList(101L), GEN, null, true, false);
        DclCalService service = new DclCalService(type);

        // The call returns true now that record 900 exists, and the add-and-update flag is then
        // set before the refresh.
        assertTrue(service.updateDclRecord());
        type.setAddAndUpdateDclRecord(true);
        service.prepareUpdateDcl();

        DynamicObject refreshed = TestData.load("hcsi_dclrecord", 900L);
        // Record 900 keeps its id but gets status E, rule version 51 and the operation lock.
        assertEquals("E", refreshed.getString("dclstatus"));
        assertEquals(51L, refreshed.getLong("sinsurdclrulev.id"));
        assertEquals(GEN, MutexHelper.holder("hcsi_dclrecord", 900L));
        List<Object> messages = HRProducerServiceHelper.messages("sit", "kd.sit.sitcs.sitcs_batchdcl_queue");
        Map<?, ?> message = (Map<?, ?>) messages.get(published);
        assertEquals(900L, message.get("dclRecordId"));
        // File 801, whose person has status A, is left out, while 802 and 803 are sent.
        assertEquals(Arrays.asList(802L, 803L), cachedFileIds((String) message.get("cacheKey"), (String) message.get("batchId")));
        assertEquals(published + 2, messages.size());
    }

    @Test
    void eachCheckReportsItsFailureAndFailedRecordsAreNotPublished() {
        // 901 is an existing Add record with lockstatus 1; 902 already holds the name the Cut
        // record would get.
        record("hcsi_dclrecord", "id", 901L, "number", "DR901", "name", "Locked", "dclstatus", "A", "lockstatus", "1",
                "period", ref("sitbs_sinsurperiod", 201L), "insuredcompany", ref("sitbs_welfarepayer", 101L),
                "sinsurdclrule", ref("hcsi_sinsurdclrule", 50L), "dclbusinessname", "Add");
        record("hcsi_dclrecord", "id", 902L, "name", "CoA-2026-12-Cut", "dclstatus", "D");
        FormView view = view("dcl-page-3");
        int published = HRProducerServiceHelper.messages("sit", "kd.sit.sitcs.sitcs_batchdcl_queue").size();
        DclRecordTypeImpl type = new DclRecordTypeImpl(201L, Arrays.asList(101L, 103L), GEN, "dcl-page-3", true, false);
        DclCalService service = new DclCalService(type);

        assertFalse(service.updateDclRecord());
        service.prepareUpdateDcl();

        // The DTOs in order are: Add blocked by the lock, Cut blocked by the name clash, and CoC
        // blocked by the company check.
        List<DclRecordDTO> dtos = type.getDclRecordDTOS();
        assertEquals("CoA：在本期间的全部申报名单记录均为 “已锁定”状态，不允许重复生成。", dtos.get(0).getErrMsg().getDclRecordMsg());
        assertEquals("名称为“CoA-2026-12-Cut”的申报记录已经存在，无法生成申报名单记录。", dtos.get(1).getErrMsg().getNameRepeatedMsg());
        assertEquals("非“已审核且可用”的参保单位不允许生成申报名单记录。", dtos.get(2).getErrMsg().getCompanyMsg());
        // No record passed its checks, so nothing is published and no lock is taken.
        assertEquals(published, HRProducerServiceHelper.messages("sit", "kd.sit.sitcs.sitcs_batchdcl_queue").size());
        assertNull(MutexHelper.holder("hcsi_dclrecord", dtos.get(1).getDclRecordId()));
        // Only some records of the period are locked, so the lock message is dropped from the result.
        assertEquals(Arrays.asList(dtos.get(1).getErrMsg().getNameRepeatedMsg(), dtos.get(2).getErrMsg().getCompanyMsg()),
                view.getShownForms().get(0).getCustomParam("failList"));

        // 903 ties CoA in period 201 to rule 60, unlike the company's rule 50.
        record("hcsi_dclrecord", "id", 903L, "name", "Other", "dclstatus", "A", "period", ref("sitbs_sinsurperiod", 201L),
                "insuredcompany", ref("sitbs_welfarepayer", 101L), "sinsurdclrule", ref("hcsi_sinsurdclrule", 60L));
        // Period 999 does not exist, which sets the period error.
        DclRecordTypeImpl otherRule = new DclRecordTypeImpl(999L, Collections.singletonList(101L), GEN, null, true, false);
        new DclCalService(otherRule).updateDclRecord();
        assertEquals("期间不存在。", otherRule.getDclRecordDTOS().get(0).getErrMsg().getPeriodMsg());
        DclRecordTypeImpl samePeriod = new DclRecordTypeImpl(201L, Collections.singletonList(101L), GEN, null, true, false);
        // With 903 stored, the same period and company now report another rule already in use.
        new DclCalService(samePeriod).updateDclRecord();
        assertTrue(samePeriod.getDclRecordDTOS().get(0).getErrMsg().getExistOtherDclRuleForSamePeriodAndCompanyMsg().startsWith("CoA：参保单位在该期间已使用其他申报名单规则"));
    }
}
