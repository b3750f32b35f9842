/*
 * Stand-in for the shared library's SInsuranceInfoEnum: shared texts.
 */
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SInsuranceInfoEnum {
    COMMON_COLON_SIGN("：", "SInsuranceInfoEnum_0");

    private final String text;

    private final String resourceId;

    SInsuranceInfoEnum(String text, String resourceId) {
        this.text = text;
        this.resourceId = resourceId;
    }

    public String getErrInfo() {
        return ResManager.loadKDString(text, resourceId, "sit-sitbp-common");
    }
}
