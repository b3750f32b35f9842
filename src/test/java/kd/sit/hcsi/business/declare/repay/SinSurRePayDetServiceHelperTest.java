/*
 * Tests the repay-detail helper. It writes failure rows and opens a list filtered to them, reads
 * the negative-amount setting from the salary parameter, and queries repay details by file,
 * status, period or task. It also finds the file version in force at a period end and adds the org
 * permission filter. Each query test seeds its own store rows after a reset.
 */
package kd.sit.hcsi.business.declare.repay;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.RemoteServices;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.TestData;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class SinSurRePayDetServiceHelperTest {

    /**
     * Collects the id of each object so results can be compared without depending on order.
     */
    private static Set<Long> ids(DynamicObject[] objects) {
        return Stream.of(objects).map(object -> object.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void failuresAreWrittenToTheReportAndListedByType() {
        TestData.reset();
        // A 300-character reason tests the length limit: the stored failreason is cut to 255.
        RepayCalErrorInfo error = new RepayCalErrorInfo("1", 100L, 201L, 501L, String.join("", Collections.nCopies(30, "0123456789")));
        error.setEmployeeId(601L);
        error.setWelfarepayerId(31L);
        SinSurRePayDetServiceHelper.writeCalReportDetails(9L, Collections.singletonList(error));
        DynamicObject row = EntityStore.list("hcsi_sinsurgendetail").get(0);
        assertEquals(255, row.getString("failreason").length());
        assertEquals(Arrays.asList(601L, 201L, 31L, 501L, 9L, "1"), Arrays.asList(row.getLong("employee"), row.getLong("sinsurperiod"),
                row.getLong("welfarepayer"), row.getLong("insuranceitem"), row.getLong("sinsurrepayrecord"), row.getString("failtype")));

        // The list opens the detail-repay bill list in a new main tab, with the report id 9 as a
        // custom parameter.
        ListShowParameter list = SinSurRePayDetServiceHelper.getSinsurGenDetailForm(9L, "1");
        assertEquals(Arrays.asList("bos_list", "hcsi_detailrepaylist", ShowType.MainNewTabPage, 9L),
                Arrays.asList(list.getFormId(), list.getBillFormId(), list.getOpenStyle().getShowType(), list.getCustomParam("reportId")));
        QFilter filter = list.getListFilterParameter().getQFilters().get(0);
        // The list filter matches the row written for report 9 and type "1", while the version for
        // report 8 does not.
        assertTrue(filter.matches(row));
        assertFalse(SinSurRePayDetServiceHelper.getSinsurGenDetailForm(8L).getListFilterParameter().getQFilters().get(0).matches(row));
    }

    @Test
    void theSalaryParameterSaysWhetherNegativeAmountsBecomeZero() {
        // The stub answers "savezero" only when called with that exact parameter id, so a true
        // result shows the helper asks with it.
        RemoteServices.register("hsbs", "IHSBSSalaryParameterService", "getSalaryParam",
                args -> Collections.singletonMap("minusdeal", 2448751201093751808L == (Long) args[0] ? "savezero" : "keep"));
        assertTrue(SinSurRePayDetServiceHelper.minusDeal());
        RemoteServices.register("hsbs", "IHSBSSalaryParameterService", "getSalaryParam", args -> Collections.singletonMap("minusdeal", "keep"));
        assertFalse(SinSurRePayDetServiceHelper.minusDeal());
        // A failing remote call is not caught; the exception reaches the caller.
        RemoteServices.register("hsbs", "IHSBSSalaryParameterService", "getSalaryParam", args -> {
            throw new IllegalStateException("down");
        });
        assertThrows(IllegalStateException.class, SinSurRePayDetServiceHelper::minusDeal);
        // Puts back the registration the repay-calculation tests rely on, since the stub registry
        // outlives this test.
        RemoteServices.register("hsbs", "IHSBSSalaryParameterService", "getSalaryParam",
                args -> Collections.singletonMap("welfarepayerdependon", "0"));
    }

    @Test
    void repayDetailsAreFoundByFileStatusAndPeriodOrTask() {
        TestData.reset();
        record("sitbs_insuranceitem", "id", 501L, "insurancetypeattr", ref("sitbs_insurtypeattr", 1130L));
        record("hcsi_sinsurfile", "id", 100L, "boid", 100L);
        record("hcsi_sinsurfile", "id", 200L, "boid", 200L);
        // Detail 1 is undopay with no task, 2 is repaid on task 41, 3 is undopay on task 41 for
        // file 200, and 4 has audit status A.
        repayDetail(1L, 100L, "undopay", 202L, 0L, "C");
        repayDetail(2L, 100L, "repaid", 202L, 41L, "C");
        repayDetail(3L, 200L, "undopay", 202L, 41L, "C");
        repayDetail(4L, 100L, "undopay", 202L, 0L, "A");

        // Only detail 1 matches: detail 2 is repaid, and detail 4's audit status A keeps it out.
        assertEquals(set(1L), ids(SinSurRePayDetServiceHelper.queryUndopayRepayDetails(set(100L), set(202L))));
        // Detail 3 is still undopay yet is returned, so matching follows task 41 rather than repay
        // status.
        assertEquals(set(2L, 3L), ids(SinSurRePayDetServiceHelper.queryRepaidRepayDetails(set(100L, 200L), set(41L))));
        DynamicObject[] repaid = SinSurRePayDetServiceHelper.queryRepaidAmountDetails(set(100L, 200L), 201L);
        assertEquals(1, repaid.length);
        // Only one of the four details comes back, and it exposes the item's attribute id through
        // a dotted path.
        assertEquals(1130L, repaid[0].getLong("insuranceitem.insurancetypeattr.id"));
    }

    /**
     * A task id of 0 leaves the task reference empty.
     */
    private static void repayDetail(long id, long fileId, String status, long payPeriodId, long taskId, String auditStatus) {
        record("hcsi_sinsurrepaydet", "id", id, "sinsurfile", ref("hcsi_sinsurfile", fileId), "repaystatus", status,
                "payperiod", ref("sitbs_sinsurperiod", payPeriodId), "repayperiod", ref("sitbs_sinsurperiod", 201L),
                "sinsurtask", taskId == 0L ? null : ref("hcsi_sinsurtask", taskId), "insuranceitem", ref("sitbs_insuranceitem", 501L),
                "repayamount", BigDecimal.TEN, "status", auditStatus, "enable", "1");
    }

    @Test
    void theVersionInForceAtAPeriodEndIsFoundAmongTheFilesOlderVersions() {
        TestData.reset();
        record("sitbs_sinsurperiod", "id", 201L, "enddate", date("2026-10-31"));
        // File 100's current version starts 2026-11-01. Its older versions cover 2026 up to 10-31
        // and all of 2025.
        version(100L, 100L, "1", "C", "2026-11-01", "2999-12-31");
        version(110L, 100L, "0", "C", "2026-01-01", "2026-10-31");
        version(111L, 100L, "0", "C", "2025-01-01", "2025-12-31");
        // File 200's current version has status E, and its family is missing from the result keyed
        // by boid.
        version(200L, 200L, "1", "E", "2026-01-01", "2999-12-31");
        version(210L, 200L, "0", "C", "2025-01-01", "2025-12-31");

        Map<Long, List<DynamicObject>> versions = SinSurRePayDetServiceHelper.queryAllFileVersions(set(100L, 200L));
        assertEquals(Collections.singleton(100L), versions.keySet());
        Map<Long, Date> endDates = SinSurRePayDetServiceHelper.queryPeriodEndDates(set(201L));
        // Period 201 ends on 2026-10-31, which is the last day of version 110, so the end date
        // counts as inside the range.
        assertEquals(110L, SinSurRePayDetServiceHelper.findMatchedVersion(versions.get(100L), endDates.get(201L)).getLong("id"));
        // A date before every version gives null.
        assertNull(SinSurRePayDetServiceHelper.findMatchedVersion(versions.get(100L), date("2024-06-30")));
    }

    private static void version(long id, long boid, String current, String status, String start, String end) {
        record("hcsi_sinsurfile", "id", id, "boid", boid, "iscurrentversion", current, "status", status, "datastatus", "1",
                "bsed", date(start), "bsled", date(end));
    }

    @Test
    void theAuthorFilterKeepsThePermittedOrganisations() {
        // With no permitted orgs set, the filter still matches a detail in org 6.
        QFilter all = new QFilter("id", ">", 0);
        SinSurRePayDetServiceHelper.addAuthorFilter("hcsi_sinsurrepaydet", "app", all);
        DynamicObject detail = TestData.object("hcsi_sinsurrepaydet", "id", 1L, "org", ref("bos_org", 6L));
        assertTrue(all.matches(detail));
        // Allowing only org 5 narrows the filter so the org-6 detail fails, and the setting is
        // cleared afterwards for other tests.
        SITPermissionServiceHelper.setPermittedOrgs(Collections.singletonList(5L));
        try {
            QFilter permitted = new QFilter("id", ">", 0);
            SinSurRePayDetServiceHelper.addAuthorFilter("hcsi_sinsurrepaydet", "app", permitted);
            assertFalse(permitted.matches(detail));
        } finally {
            SITPermissionServiceHelper.setPermittedOrgs(null);
        }
    }
}
