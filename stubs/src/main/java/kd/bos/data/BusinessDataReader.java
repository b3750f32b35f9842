/*
 * Stand-in for the platform's BusinessDataReader over the in-memory store.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityStore;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.find(type.getName(), pk);
    }
}
