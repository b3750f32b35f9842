/*
 * Stand-in for the platform's QueryServiceHelper: queries over the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String select, QFilter[] filters, String orderBy) {
        return new DataSet(EntityQuery.rows(entityNumber, select, filters, orderBy));
    }
}
