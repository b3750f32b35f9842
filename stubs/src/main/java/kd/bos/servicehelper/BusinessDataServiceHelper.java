/*
 * Stand-in for the platform's BusinessDataServiceHelper over the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityQuery;
import kd.bos.db.EntityStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A new, unsaved record of the entity. */
    public static DynamicObject newDynamicObject(String entityNumber) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        // The select list is ignored here and whole records come back, where the platform's load
        // fills only the listed properties.
        return EntityQuery.objects(entityNumber, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return EntityStore.find(entityNumber, pk);
    }

    /** Fills the references of the objects (held by id so far) with the referenced records. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        // The type argument goes unused; each reference is looked up under its own entity, and one
        // with no stored record keeps its id-only object.
        for (DynamicObject object : objects) {
            for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
                Object value = field.getValue();
                if (value instanceof DynamicObject) {
                    DynamicObject reference = (DynamicObject) value;
                    DynamicObject stored = EntityStore.find(reference.getDataEntityType().getName(), reference.getPkValue());
                    if (stored != null) {
                        field.setValue(stored);
                    }
                } else if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    loadRefence(rows.toArray(new DynamicObject[0]), rows.getDynamicObjectType());
                }
            }
        }
    }
}
