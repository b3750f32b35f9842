/*
 * Stand-in for the shared library's base-data helper: fills a multi-select field with the given
 * base-data ids, one row (fbasedataid) each, in place of the rows it held.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class SITBaseDataHelper {

    private SITBaseDataHelper() {
    }

    public static void setMulBaseDataFieldValue(DynamicObject object, String field, Collection<?> ids) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(field);
        rows.clear();
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", id);
        }
    }
}
