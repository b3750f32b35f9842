/*
 * Checks UpdateCertificateInfoOfSinsurFileTask, which fills each social insurance file with the
 * credential type and number of its employee's major credential and then disables its schedule
 * entry. Employee 1 has a non-major passport and a major ID card. Employee 2 has no credential,
 * but that employee's file holds old certificate values.
 */
package kd.sit.hcsi.business.task;

import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sit.hcsi.TestData;

class UpdateCertificateInfoOfSinsurFileTaskTest {

    @Test
    void everyFileTakesItsEmployeesMainCredentialThenTheTaskIsDisabled() {
        // The store is reset here because this class has no BeforeEach.
        TestData.reset();
        record("hsbs_employee", "id", 1L, "name", "Li");
        record("hsbs_employee", "id", 2L, "name", "Wang");
        record("hbss_credentialstype", "id", 10L, "name", "ID card");
        record("hbss_credentialstype", "id", 11L, "name", "Passport");
        // This non-major passport must be ignored even though it is saved first.
        record("hrpi_percre", "employee", ref("hsbs_employee", 1L), "credentialstype", ref("hbss_credentialstype", 11L),
                "number", "P-1", "ismajor", false);
        record("hrpi_percre", "employee", ref("hsbs_employee", 1L), "credentialstype", ref("hbss_credentialstype", 10L),
                "number", "110-1", "ismajor", true);
        // File 100 starts without certificate fields and is expected to receive type 10 and number
        // "110-1" from the major credential.
        record("hcsi_sinsurfile", "id", 100L, "boid", 100L, "employee", ref("hsbs_employee", 1L));
        // With no credential for employee 2, the old type and number on file 200 are expected to
        // become null rather than stay as they were.
        record("hcsi_sinsurfile", "id", 200L, "boid", 200L, "employee", ref("hsbs_employee", 2L),
                "certificatetype", ref("hbss_credentialstype", 11L), "certificatenumber", "old");

        UpdateCertificateInfoOfSinsurFileTask task = new UpdateCertificateInfoOfSinsurFileTask();
        task.setTaskId("cert-upgrade");
        task.execute(RequestContext.get(), new HashMap<>());

        DynamicObject withCredential = TestData.load("hcsi_sinsurfile", 100L);
        assertEquals(10L, withCredential.getLong("certificatetype.id"));
        assertEquals("ID card", withCredential.getString("certificatetype.name"));
        assertEquals("110-1", withCredential.getString("certificatenumber"));
        DynamicObject without = TestData.load("hcsi_sinsurfile", 200L);
        assertNull(without.get("certificatetype"));
        assertNull(without.get("certificatenumber"));
        assertFalse(ScheduleServiceHelper.isTaskEnabled("cert-upgrade"));
    }
}
