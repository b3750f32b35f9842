/*
 * Stand-in for the shared library's person-information service: the identity documents
 * (hrpi_percre) of employees, the main document of each first.
 */
package kd.sit.sitbp.business.hrperson;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;

public final class HrPersonInfoHelper {

    private HrPersonInfoHelper() {
    }

    public static List<DynamicObject> getPercreInfoByEmployeeId(Collection<Long> employeeIds, String select) {
        return EntityQuery.objects("hrpi_percre", new QFilter("employee", "in", employeeIds).toArray(), "ismajor desc");
    }
}
