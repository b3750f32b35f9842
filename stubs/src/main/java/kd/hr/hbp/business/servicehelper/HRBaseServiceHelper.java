/*
 * Stand-in for the shared library's HRBaseServiceHelper: reads and writes one entity of the
 * in-memory store (kd.bos.db.EntityStore) through the stand-in query engine. The load and query
 * methods give whole records (a superset of the selected fields); the "Original" ones give flat
 * rows keyed by the select names.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityQuery;
import kd.bos.db.EntityStore;
import kd.bos.entity.EntityType;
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

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject loadOne(Object pk) {
        return EntityStore.find(entityName, pk);
    }

    public DynamicObject loadOne(String select, Object pk) {
        return EntityStore.find(entityName, pk);
    }

    public DynamicObject loadOne(String select, QFilter[] filters) {
        return loadOne(select, filters, null);
    }

    public DynamicObject loadOne(String select, QFilter[] filters, String orderBy) {
        DynamicObject[] found = load(select, filters, orderBy);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(Object pk) {
        return EntityStore.find(entityName, pk);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return loadOne(select, filters, null);
    }

    public DynamicObject queryOriginalOne(String select, Object pk) {
        return queryOriginalOne(select, new QFilter("id", "=", pk).toArray());
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DataSet queryDataSet(String algoKey, String select, QFilter[] filters) {
        return new DataSet(EntityQuery.rows(entityName, select, filters, null));
    }

    public int count(String entityNumber, QFilter[] filters) {
        return EntityQuery.objects(entityNumber, filters, null).size();
    }

    public boolean isExists(QFilter[] filters) {
        return !EntityQuery.objects(entityName, filters, null).isEmpty();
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

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return load(select, filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return load(null, new QFilter("id", "in", pks).toArray(), null);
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

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        return EntityQuery.collection(entityName, select, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return queryOriginalArray(select, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(select, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    /** Inserts the object, or writes its values over the stored record. */
    public DynamicObject saveOne(DynamicObject object) {
        return EntityStore.save(object);
    }

    public DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityStore.save(object);
        }
        return objects;
    }

    /**
     * Saves rows of an entry kept apart from its record: each row joins the entry of the record
     * whose id it holds in the entry's parent key (as the schema names it).
     */
    public void save(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            EntityType entryType = (EntityType) row.getDataEntityType();
            DynamicObject parent = EntityStore.find(entityName, row.get(entryType.getParentKey()));
            parent.getDynamicObjectCollection(entryType.getName()).add(row);
            EntityStore.save(parent);
        }
    }

    public void updateOne(DynamicObject object) {
        EntityStore.save(object);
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
