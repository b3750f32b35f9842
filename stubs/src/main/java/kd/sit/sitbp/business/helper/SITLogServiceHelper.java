/*
 * Stand-in for the shared library's operation log: each entry is kept in the store as a bos_log
 * record.
 */
package kd.sit.sitbp.business.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityStore;

public final class SITLogServiceHelper {

    private SITLogServiceHelper() {
    }

    public static void addLog(String appId, String entityNumber, String opName, String description) {
        DynamicObject log = new DynamicObject(DynamicObjectType.of("bos_log"));
        log.set("bizappid", appId);
        log.set("bizobjid", entityNumber);
        log.set("opname", opName);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        EntityStore.save(log);
    }
}
