/*
 * Stand-in for the platform's DataSet: a forward-only list of rows that the store's queries and
 * the raw SQL produce.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows;

    private int position;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return new Row(rows.get(position++));
    }

    /** Groups the rows not read yet by the fields. */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows.subList(position, rows.size()), fields);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
