/*
 * Fills the test store with one calculation's base data: org 5, period 201 (2026-11), insured
 * companies 31 and 32, and welfare type 7. Insured files exist only under company 31. The file,
 * task and calPerson helpers add rows with derived ids, so tests can refer to them by number.
 * Every fill first resets the store, so tests share nothing through it.
 */
package kd.sit.hcsi.business.cal;

import static kd.sit.hcsi.TestData.date;
import static kd.sit.hcsi.TestData.record;
import static kd.sit.hcsi.TestData.ref;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.RemoteServices;
import kd.sit.hcsi.TestData;

/** Stored data of a calculation: period 201, insured companies 31 (with files 100, 110) and 32 (none). */
public final class CalFixture {

    private CalFixture() {
    }

    public static void fill() {
        TestData.reset();
        // Each fill registers the salary parameter service stub, which answers
        // welfarepayerdependon "0".
        RemoteServices.register("hsbs", "IHSBSSalaryParameterService", "getSalaryParam",
                args -> Collections.singletonMap("welfarepayerdependon", "0"));
        record("bos_org", "id", 5L, "name", "Org");
        record("bd_country", "id", 1000001L, "name", "China");
        record("sitbs_sinsurperiod", "id", 201L, "name", "2026-11", "startdate", date("2026-11-01"),
                "enddate", date("2026-11-30"), "periodtype", ref("sitbs_periodtype", 1010L), "enable", "1", "status", "C");
        record("sitbs_welfarepayer", "id", 31L, "name", "Payer A", "org", ref("bos_org", 5L), "enable", "1", "status", "C");
        record("sitbs_welfarepayer", "id", 32L, "name", "Payer B", "org", ref("bos_org", 5L), "enable", "1", "status", "C");
        record("sitbs_welfaretype", "id", 7L, "name", "养老保险", "country", ref("bd_country", 1000001L), "enable", "1", "status", "C");
        // Only company 31 gets files (100 and 110), which leaves company 32 with none.
        file(100L, 31L, "normal");
        file(110L, 31L, "normal");
    }

    /** An insured file of the company: its current row (id = boid) and one history row (id = boid + 1). */
    public static void file(long boid, long payerId, String insuranceStatus) {
        // The employee id is boid + 5000, so file 100 belongs to employee 5100 with number N100.
        record("hsbs_employee", "id", boid + 5000, "name", "E" + boid, "empnumber", "N" + boid);
        // Two rows per file share the boid: id boid is the current version and id boid + 1 a
        // history row, for example 100 and 101.
        for (long id : new long[] {boid, boid + 1}) {
            record("hcsi_sinsurfile", "id", id, "boid", boid, "iscurrentversion", id == boid ? "1" : "0",
                    "status", "C", "enable", "1", "datastatus", "1", "sinsurstatus", insuranceStatus,
                    "employee", ref("hsbs_employee", boid + 5000), "welfarepayer", ref("sitbs_welfarepayer", payerId),
                    "welfarepayertheory", ref("sitbs_welfarepayer", payerId),
                    "bsed", date("2026-01-01"), "bsled", date("2999-12-31"));
        }
    }

    public static DynamicObject task(long id, long payerId, String taskStatus, int personCount) {
        // The number is "T" + id, for example T303, and the period is always 201.
        return record("hcsi_sinsurtask", "id", id, "number", "T" + id, "welfarepayer", ref("sitbs_welfarepayer", payerId),
                "sinsurperiod", ref("sitbs_sinsurperiod", 201L), "taskstatus", taskStatus, "personcount", personCount);
    }

    public static DynamicObject calPerson(long id, long taskId, long fileBoId, String calStatus) {
        // The person points at history row fileBoId + 1, so file 100 is reached through version
        // 101. Every person starts as notpush.
        return record("hcsi_calperson", "id", id, "billno", "B" + id, "sinsurtask", ref("hcsi_sinsurtask", taskId),
                "sinsurfilev", ref("hcsi_sinsurfile", fileBoId + 1), "calstatus", calStatus, "pushstatus", "notpush");
    }
}
