/*
 * Stand-in for the platform's ORM: paged queries over the in-memory store.
 */
package kd.bos.orm;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The selected fields of the matching records, ordered, from row "start" on, at most "limit" rows. */
    public DataSet queryDataSet(String algoKey, String entityNumber, String select, QFilter[] filters, String orderBy,
                                int start, int limit) {
        List<Map<String, Object>> rows = EntityQuery.rows(entityNumber, select, filters, orderBy);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DataSet(rows.subList(from, to));
    }
}
