/*
 * Stand-in for the shared library's SitDataServiceHelper: queries over the store, an operation
 * option free of permission checks.
 */
package kd.sit.sitbp.business.servicehelper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public final class SitDataServiceHelper {

    private SitDataServiceHelper() {
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return EntityQuery.objects(info.getEntityNumber(), filters, null).toArray(new DynamicObject[0]);
    }

    /** An operation option that skips the permission checks. */
    public static OperateOption unLimitPermissionOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        return option;
    }
}
