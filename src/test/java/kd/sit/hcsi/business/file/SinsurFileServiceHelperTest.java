/*
 * Exercises SinsurFileServiceHelper against an in-memory store. Before each test, TestData.reset
 * empties the store and record fills it, and results are read back with load or EntityStore.list.
 * The fixture gives file 100 one current row and two history rows sharing boid 100, while file 200
 * has only its current row. That lets each test tell per-row behaviour from whole-file behaviour.
 * The tests cover querying, status changes, deletion across versions, default values, opening the
 * file form, the modify-time check, lookup of calculated or declared files, and matching import
 * rows to files by employee and payer.
 */
package kd.sit.hcsi.business.file;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.load;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;
import kd.sit.hcsi.TestData;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

class SinsurFileServiceHelperTest {

    @BeforeEach
    void fillStore() {
        // Reset comes first so rows saved by an earlier test cannot leak into this one. Every test
        // then starts from the same two employees, two payers, four file rows and two base rows.
        TestData.reset();
        record("hsbs_employee", "id", 1L, "name", "Li");
        record("hsbs_employee", "id", 2L, "name", "Wang");
        record("sitbs_welfarepayer", "id", 31L, "name", "Payer A");
        record("sitbs_welfarepayer", "id", 32L, "name", "Payer B");
        // file 100 has a current row and two history rows; file 200 only its current row
        record("hcsi_sinsurfile", "id", 100L, "boid", 100L, "iscurrentversion", "1", "status", "C",
                "employee", ref("hsbs_employee", 1L), "welfarepayer", ref("sitbs_welfarepayer", 31L),
                "bsed", date("2026-01-01"), "modifytime", date("2026-06-01"));
        record("hcsi_sinsurfile", "id", 101L, "boid", 100L, "iscurrentversion", "0", "status", "C",
                "employee", ref("hsbs_employee", 1L), "bsed", date("2025-01-01"));
        record("hcsi_sinsurfile", "id", 102L, "boid", 100L, "iscurrentversion", "0", "status", "C",
                "employee", ref("hsbs_employee", 1L), "bsed", date("2026-01-01"));
        record("hcsi_sinsurfile", "id", 200L, "boid", 200L, "iscurrentversion", "1", "status", "A",
                "employee", ref("hsbs_employee", 2L), "welfarepayer", ref("sitbs_welfarepayer", 31L));
        // Base rows 500 and 501 point at files 100 and 200. The delete step below relies on 500
        // disappearing with file 100 while 501 survives.
        record("hcsi_sibase", "id", 500L, "sinsurfile", ref("hcsi_sinsurfile", 100L), "startdate", date("2026-01-01"));
        record("hcsi_sibase", "id", 501L, "sinsurfile", ref("hcsi_sinsurfile", 200L), "startdate", date("2026-01-01"));
    }

    @Test
    void filesAreQueriedAuditedAbandonedAndDeletedWithAllVersions() {
        // Asking for ids 100 and 200 returns exactly two rows, so history rows 101 and 102 are not
        // pulled in even though they share boid 100.
        assertEquals(2, SinsurFileServiceHelper.queryFile(Arrays.asList(100L, 200L)).length);

        // Auditing moves file 200 from status A to B.
        SinsurFileServiceHelper.auditFileRelatedData("hcsi_sinsurfile", Collections.singletonList(200L));
        assertEquals("B", load("hcsi_sinsurfile", 200L).getString("status"));

        // Abandoning moves the audited file on to status E and leaves its employee reference in
        // place, read through the dotted path employee.id.
        SinsurFileServiceHelper.abandonFile(Collections.singletonList(200L));
        DynamicObject abandoned = load("hcsi_sinsurfile", 200L);
        assertEquals("E", abandoned.getString("status"));
        assertEquals(2L, abandoned.getLong("employee.id"));

        // Deleting by id 100 removes every row whose boid is 100, including history rows 101 and
        // 102. It also removes base row 500, which points at file 100, while base row 501 of file
        // 200 is kept.
        SinsurFileServiceHelper.deleteFileAll(Collections.singletonList(100L));
        assertTrue(EntityStore.list("hcsi_sinsurfile").stream().noneMatch(f -> f.getLong("boid") == 100L));
        assertNull(load("hcsi_sibase", 500L));
        assertTrue(load("hcsi_sibase", 501L) != null);
    }

    @Test
    void defaultValuesComeFromTheEmployeeAndTheCredential() {
        // The credential belongs to employee 1 and is marked ismajor, so file 100 takes its number
        // 110-1 and its type 10.
        record("hbss_credentialstype", "id", 10L, "name", "ID card");
        record("hrpi_percre", "employee", ref("hsbs_employee", 1L), "credentialstype", ref("hbss_credentialstype", 10L),
                "number", "110-1", "ismajor", true);
        DynamicObject own = load("hcsi_sinsurfile", 100L);
        DynamicObject escrow = load("hcsi_sinsurfile", 200L);
        // File 200 is flagged as escrow staff. Although it carries payer 31, welfarepayertheory is
        // left unset for it. Employee 2 has no credential row, so certificatenumber stays null
        // either way.
        escrow.set("isescrowstaff", true);
        SinsurFileServiceHelper.setSinSurFileDefaultValue(new DynamicObject[] {own, escrow});
        // The name is copied from employee 1, and welfarepayertheory copies the file's own
        // welfarepayer 31.
        assertEquals("Li", own.getString("name"));
        assertEquals(31L, own.getLong("welfarepayertheory.id"));
        assertEquals("110-1", own.getString("certificatenumber"));
        assertEquals(10L, own.getLong("certificatetype.id"));
        assertEquals(0L, escrow.getLong("welfarepayertheory.id"));
        assertNull(escrow.get("certificatenumber"));
    }

    @Test
    void theFileFormOpensWithItsParametersAndStaleEditsAreCancelled() {
        DynamicObject file = load("hcsi_sinsurfile", 100L);
        // The view's page id is page1. openFileBase returns the id of the page it shows, built as
        // that page id followed by the file id, giving page1100.
        FormView view = new FormView("page1", new FormShowParameter(), file);
        String pageId = SinsurFileServiceHelper.openFileBase(file, view, false);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("page1100", pageId);
        assertEquals("hcsi_filebase", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The caption is a fixed prefix joined by " - " to the employee name, Li here.
        assertEquals("社保档案 - Li", shown.getCaption());
        assertEquals(100L, shown.getCustomParam("mainDataId"));
        // bsed travels as a yyyy-MM-dd string, not a Date. mainDataId carries the file id 100.
        assertEquals("2026-01-01", shown.getCustomParam("bsed"));
        // isOnlyView is not set by either call. Passing true as the third argument adds adjustTmp
        // with the string value "true" to the second form shown.
        assertNull(shown.getCustomParam("isOnlyView"));
        SinsurFileServiceHelper.openFileBase(file, view, true);
        assertEquals("true", view.getShownForms().get(1).getCustomParam("adjustTmp"));

        FormShowParameter editParameter = new FormShowParameter();
        editParameter.setFormId("hcsi_sinsurfile");
        // The view's model now holds 2026-05-01 against the 2026-06-01 the fixture stored.
        // checkModifyTime cancels the operation and posts one notification. Once the two times are
        // equal, the same check leaves a fresh event uncancelled.
        file.set("modifytime", date("2026-05-01"));
        FormView editView = new FormView("page2", editParameter, file);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        SinsurFileServiceHelper.checkModifyTime(editView, args);
        assertTrue(args.isCancel());
        assertEquals(1, editView.getNotifications().size());
        file.set("modifytime", date("2026-06-01"));
        BeforeDoOperationEventArgs sameTime = new BeforeDoOperationEventArgs();
        SinsurFileServiceHelper.checkModifyTime(editView, sameTime);
        assertFalse(sameTime.isCancel());
    }

    @Test
    void filesAlreadyCalculatedOrDeclaredAreFound() {
        // The calculation person points at history row 102, yet the helper reports file id 100, so
        // calculated versions are traced back to their file's boid. The declaration person points
        // at file 200 directly.
        record("hcsi_calperson", "sinsurfilev", ref("hcsi_sinsurfile", 102L));
        record("hcsi_dclperson", "sinsurfile", ref("hcsi_sinsurfile", 200L));
        List<Long> ids = Arrays.asList(100L, 200L);
        assertEquals(Collections.singleton(100L), SinsurFileServiceHelper.getAlreadyCalFileIds(ids));
        assertEquals(Collections.singleton(200L), SinsurFileServiceHelper.getAlreadyDclFileIds(ids));
    }

    @Test
    void importRowsAreMatchedToTheEmployeesFile() {
        // A second current file, 300, gives employee 2 two files: 200 under payer 31 and 300 under
        // payer 32. Employee 1 keeps one file and employee 3 has none.
        record("hcsi_sinsurfile", "id", 300L, "boid", 300L, "iscurrentversion", "1", "status", "C",
                "employee", ref("hsbs_employee", 2L), "welfarepayer", ref("sitbs_welfarepayer", 32L));
        HashBasedTable<Long, Long, DynamicObject> files =
                SinsurFileServiceHelper.queryFileTableByEmployeeIds(Set.of(1L, 2L, 3L));

        DynamicObject single = TestData.object("hcsi_sibase", "employee", ref("hsbs_employee", 1L));
        // An empty string means a match. With no payer on the row and a single file for employee
        // 1, file 100 and its payer 31 are written into the row.
        assertEquals("", SinsurFileServiceHelper.matchAndSetSinsurFile(files, single, "employee", "welfarepayer"));
        assertEquals(100L, single.getLong("sinsurfile.id"));
        assertEquals(31L, single.getLong("welfarepayer.id"));

        DynamicObject several = TestData.object("hcsi_sibase", "employee", ref("hsbs_employee", 2L));
        // Without a payer, employee 2 is ambiguous between files 200 and 300, so the
        // too-many-files message comes back.
        assertEquals(HCSIErrInfoEnum.FILE_IMPORT_EXISTED_FILE_MORE_THAN_ONE_FOR_ONE_EMPLOYEE.getErrInfo(),
                SinsurFileServiceHelper.matchAndSetSinsurFile(files, several, "employee", "welfarepayer"));
        DynamicObject byPayer = TestData.object("hcsi_sibase", "employee", ref("hsbs_employee", 2L),
                "welfarepayer", ref("sitbs_welfarepayer", 32L));
        // Naming payer 32 narrows employee 2 down to file 300.
        assertEquals("", SinsurFileServiceHelper.matchAndSetSinsurFile(files, byPayer, "employee", "welfarepayer"));
        assertEquals(300L, byPayer.getLong("sinsurfile.id"));

        DynamicObject otherPayer = TestData.object("hcsi_sibase", "employee", ref("hsbs_employee", 1L),
                "welfarepayer", ref("sitbs_welfarepayer", 32L));
        // Employee 1 has a file, but not under payer 32, which gives a different message from
        // employee 3, who has no file at all.
        assertEquals(HCSIErrInfoEnum.FILE_IMPORT_NOT_EXISTED_FILE_FOR_ONE_EMPLOYEE_AND_ONE_COMPANY.getErrInfo(),
                SinsurFileServiceHelper.matchAndSetSinsurFile(files, otherPayer, "employee", "welfarepayer"));
        DynamicObject noFile = TestData.object("hcsi_sibase", "employee", ref("hsbs_employee", 3L));
        assertEquals(HCSIErrInfoEnum.FILE_IMPORT_NOT_EXISTED_FILE_FOR_ONE_EMPLOYEE.getErrInfo(),
                SinsurFileServiceHelper.matchAndSetSinsurFile(files, noFile, "employee", "welfarepayer"));
    }
}
