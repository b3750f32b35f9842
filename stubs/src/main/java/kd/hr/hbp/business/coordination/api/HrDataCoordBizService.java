/*
 * Stand-in for the shared library's coordination service: the filters on enabled and audited
 * base data.
 */
package kd.hr.hbp.business.coordination.api;

import kd.bos.orm.query.QFilter;

public final class HrDataCoordBizService {

    private HrDataCoordBizService() {
    }

    public static QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    public static QFilter getStatusQFilter() {
        return new QFilter("status", "=", "C");
    }
}
