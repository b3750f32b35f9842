/*
 * Stand-in for the platform's save helper: saves the records into the store, giving new ones
 * their ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            EntityStore.save(object);
        }
        return dataEntities;
    }
}
