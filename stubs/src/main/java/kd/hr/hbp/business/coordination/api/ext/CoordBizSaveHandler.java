/*
 * Stand-in for the shared library's CoordBizSaveHandler: an extension run before or after the
 * coordination save; it answers {"success": Boolean, "message": String}.
 */
package kd.hr.hbp.business.coordination.api.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.CoordBizContext;

public interface CoordBizSaveHandler {

    Map<String, Object> handle(Map<String, DynamicObject> entityMap, Map<String, Map<String, Object>> paramsOfEntity,
                               DynamicObject verifBill, CoordBizContext context);
}
