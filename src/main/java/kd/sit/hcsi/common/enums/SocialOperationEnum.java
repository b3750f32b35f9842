/*
 * Pairs each operation key used on social insurance details with a display name. The Chinese text
 * is the default, looked up by resource id in the business resource bundle.
 */
package kd.sit.hcsi.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保操作枚举：操作编码（社保明细的操作）及操作名称
 */
public enum SocialOperationEnum {

    OP_AUDIT("audit", "审核", "SocialOperationEnum_0"),
    OP_UNAUDIT("unaudit", "反审核", "SocialOperationEnum_1"),
    OP_PUSH("donothing_push", "推送", "SocialOperationEnum_2"),
    OP_UNPUSH("donothing_unpush", "撤回", "SocialOperationEnum_3");

    private final String operationKey;

    private final String operationName;

    private final String resourceId;

    SocialOperationEnum(String operationKey, String operationName, String resourceId) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.resourceId = resourceId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    /**
     * The name is loaded on each call rather than stored, so it follows the current language.
     */
    public String getOperationName() {
        return ResManager.loadKDString(operationName, resourceId, "sit-hcsi-business");
    }
}
