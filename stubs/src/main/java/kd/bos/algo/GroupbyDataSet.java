/*
 * Stand-in for the platform's GroupbyDataSet: the rows of a DataSet grouped by fields, with sums.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final List<Map<String, Object>> rows;

    private final String[] groupFields;

    private final Map<String, String> sums = new LinkedHashMap<>();

    GroupbyDataSet(List<Map<String, Object>> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    /** Adds the sum of a field, under the alias, to each group row. */
    public GroupbyDataSet sum(String field, String alias) {
        sums.put(alias, field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> created = new LinkedHashMap<>();
                for (int i = 0; i < groupFields.length; i++) {
                    created.put(groupFields[i], k.get(i));
                }
                return created;
            });
            for (Map.Entry<String, String> sum : sums.entrySet()) {
                Object value = row.get(sum.getValue());
                BigDecimal total = (BigDecimal) group.get(sum.getKey());
                if (value != null) {
                    BigDecimal amount = new BigDecimal(value.toString());
                    group.put(sum.getKey(), total == null ? amount : total.add(amount));
                } else {
                    group.putIfAbsent(sum.getKey(), null);
                }
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
