/*
 * Stand-in for the shared library's SitDataServiceHelper.
 */
package kd.sit.sitbp.business.servicehelper;

import kd.bos.dataentity.OperateOption;

public final class SitDataServiceHelper {

    private SitDataServiceHelper() {
    }

    /** An operation option that skips the permission checks. */
    public static OperateOption unLimitPermissionOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        return option;
    }
}
