/*
 * Stand-in for the platform's operation helper: runs an operation of the named entity on the
 * given records through the operation service stand-in.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(opKey, dataEntities, option);
    }
}
