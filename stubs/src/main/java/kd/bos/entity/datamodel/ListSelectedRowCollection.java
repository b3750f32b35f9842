/*
 * Stand-in for the platform's ListSelectedRowCollection: the rows selected on a list.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectedRowCollection {

    private final List<Object> primaryKeyValues;

    public ListSelectedRowCollection(Object... primaryKeyValues) {
        this.primaryKeyValues = new ArrayList<>(Arrays.asList(primaryKeyValues));
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }
}
