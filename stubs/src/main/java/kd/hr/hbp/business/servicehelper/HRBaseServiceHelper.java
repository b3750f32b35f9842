/*
 * Stand-in for the shared library's HRBaseServiceHelper: reads and writes one entity of the
 * in-memory store (kd.bos.db.EntityStore) through the stand-in query engine.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return EntityQuery.collection(entityName, select, filters, null);
    }
}
