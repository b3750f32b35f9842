/*
 * Stand-in for the shared library's CoordBizFieldFilterGenerator: the extension that gives extra
 * filters for a coordination field (null for none), and whether they replace the standard ones.
 */
package kd.hr.hbp.business.coordination.api.ext;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface CoordBizFieldFilterGenerator {

    List<QFilter> generateFilters(String fullFieldKey, Long orgId, String ctrlStrategy);

    boolean isReplaceStd(String fullFieldKey, Long orgId, String ctrlStrategy);
}
