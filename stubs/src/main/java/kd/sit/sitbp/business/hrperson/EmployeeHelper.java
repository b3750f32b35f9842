/*
 * Stand-in for the shared library's EmployeeHelper: the filter on position relations in effect
 * today (startdate <= today <= enddate).
 */
package kd.sit.sitbp.business.hrperson;

import java.util.Date;

import kd.bos.orm.query.QFilter;

public final class EmployeeHelper {

    private EmployeeHelper() {
    }

    public static QFilter getEmpposValidateFilter() {
        Date now = new Date();
        return new QFilter("startdate", "<=", now).and("enddate", ">=", now);
    }
}
