/*
 * Stand-in for the shared library's helper for time-versioned data: the fields of an entity, the
 * filter on current versions, and saving the time versions of records (EntityStore.saveVersion).
 */
package kd.sit.sitbp.business.history;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.EntityStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** All fields of the entity: those of the schema, else those its stored records hold. */
    public static String getSelectProperties(String entityNumber) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            fields.add(property.getName());
        }
        if (fields.size() == 1) {
            for (DynamicObject record : EntityStore.list(entityNumber)) {
                fields.addAll(record.getValues().keySet());
            }
        }
        return String.join(",", fields);
    }

    public static void saveTimeVersion(DynamicObject[] objects, boolean isAudit) {
        for (DynamicObject object : objects) {
            EntityStore.saveVersion(object);
        }
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", "1");
    }
}
