/*
 * Stand-in for the shared library's CoordBizOldMatcher: the extension that picks, among the
 * candidate records, those an HR change bill updates.
 */
package kd.hr.hbp.business.coordination.api.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface CoordBizOldMatcher {

    List<DynamicObject> match(DynamicObject[] candidates, DynamicObject verifBill);
}
