/*
 * Stand-in for the shared library's mutex service, over the platform's one registry (MutexHelper).
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.operate.MutexHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public final class MutexServiceHelper {

    private MutexServiceHelper() {
    }

    public static BaseResult<MutexLockInfo> require(String entityNumber, String dataId, String opKey) {
        if (MutexHelper.require(entityNumber, opKey, dataId)) {
            return BaseResult.success(new MutexLockInfo(opKey));
        }
        String holder = MutexHelper.holder(entityNumber, dataId);
        return new BaseResult<>(false, "数据已被“" + holder + "”操作锁定，请稍后再试。", new MutexLockInfo(holder));
    }

    /** The name of the operation, as the entity's schema gives it; else its key. */
    public static String getOperateName(String entityNumber, String opKey) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getOperationName(opKey);
    }

    /** The operations of the entity that lock their records, as the entity's schema lists them. */
    public static Set<String> getDataEntityNetCtrlOperate(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getNetCtrlOperations();
    }

    public static BaseResult<MutexLockInfo> release(String entityNumber, String dataId, String opKey) {
        boolean released = MutexHelper.release(entityNumber, opKey, dataId);
        return new BaseResult<>(released, released ? null : "数据未被“" + opKey + "”操作锁定。", new MutexLockInfo(opKey));
    }
}
