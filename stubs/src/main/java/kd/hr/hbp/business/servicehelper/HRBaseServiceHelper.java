/*
 * Stand-in for the shared library's HRBaseServiceHelper: reads and writes one entity of the
 * in-memory store (kd.bos.db.EntityStore) through the stand-in query engine. The load and query
 * methods give whole records (a superset of the selected fields); the "Original" ones give flat
 * rows keyed by the select names.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityQuery;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        return EntityStore.find(entityName, pk);
    }

    public DynamicObject loadOne(Object pk) {
        return EntityStore.find(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return EntityStore.find(entityName, pk);
    }

    public DynamicObject[] load(String select, QFilter[] filters) {
        return load(select, filters, null);
    }

    public DynamicObject[] load(String select, QFilter[] filters, String orderBy) {
        return EntityQuery.objects(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return load(select, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(null, filters, null);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] found = loadDynamicObjectArray(filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return EntityQuery.collection(entityName, select, filters, null);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    /** Writes the objects' values over the stored records. */
    public void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityStore.save(object);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject object : EntityQuery.objects(entityName, filters, null)) {
            EntityStore.delete(entityName, object.getPkValue());
        }
    }
}
