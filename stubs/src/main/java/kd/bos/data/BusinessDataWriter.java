/*
 * Stand-in for the platform's BusinessDataWriter over the in-memory store.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityStore;

public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static void save(DynamicObjectType type, Object[] objects) {
        for (Object object : objects) {
            EntityStore.save((DynamicObject) object);
        }
    }
}
