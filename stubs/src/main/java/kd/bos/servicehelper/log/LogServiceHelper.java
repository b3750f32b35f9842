/*
 * Stand-in for the platform's operation log: each entry is kept in the store as a bos_log record
 * (app, entity, operation, description, user, time).
 */
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityStore;
import kd.bos.log.api.AppLogInfo;

public final class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo logInfo) {
        DynamicObject log = new DynamicObject(DynamicObjectType.of("bos_log"));
        log.set("bizappid", logInfo.getBizAppID());
        log.set("bizobjid", logInfo.getBizObjID());
        log.set("opname", logInfo.getOpName());
        log.set("opdescription", logInfo.getOpDescription());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        EntityStore.save(log);
    }
}
