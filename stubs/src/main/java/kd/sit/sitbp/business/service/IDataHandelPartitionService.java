/*
 * Stand-in for the shared library's partitioned scan: reads the selected fields of an entity's
 * records (in id order) and hands them to the handler in batches of "customBatchSize" rows
 * (10000 unless the extra map says), on the caller's thread.
 */
package kd.sit.sitbp.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;

public interface IDataHandelPartitionService {

    @FunctionalInterface
    interface BatchHandler {
        void handle(DataSet dataSet, int size, Map<String, Object> extraMap);
    }

    static void queryBigDataAndHandelBiz(String entityNumber, QFilter filter, String select,
                                         Map<String, Object> extraMap, BatchHandler handler) {
        Object customBatchSize = extraMap == null ? null : extraMap.get("customBatchSize");
        int batchSize = customBatchSize == null ? 10000 : ((Number) customBatchSize).intValue();
        QFilter[] filters = filter == null ? null : filter.toArray();
        List<Map<String, Object>> rows = EntityQuery.rows(entityNumber, select, filters, "id asc");
        for (int from = 0; from < rows.size(); from += batchSize) {
            List<Map<String, Object>> batch = rows.subList(from, Math.min(from + batchSize, rows.size()));
            handler.handle(new DataSet(batch), batch.size(), extraMap);
        }
    }
}
