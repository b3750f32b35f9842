/*
 * Stand-in for the platform's export log: each export is a bos_exportlog record in the store.
 */
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityStore;

public final class ExportLogHelper {

    private ExportLogHelper() {
    }

    /** Starts the log of an export of the entity's records; returns its id. */
    public static Object create(String appId, String entityNumber, int total, String exportType) {
        DynamicObject log = new DynamicObject(DynamicObjectType.of("bos_exportlog"));
        log.set("entitynumber", entityNumber);
        log.set("total", total);
        log.set("exporttype", exportType);
        log.set("exportstatus", "0");
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("starttime", new Date());
        return EntityStore.save(log).getPkValue();
    }
}
