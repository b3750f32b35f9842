/*
 * Stand-in for the shared library's DataBatch: rows of one data key, and where they start among
 * that key's rows.
 */
package kd.sit.sitbp.common.api;

import java.util.List;

public interface DataBatch<T> {

    String getDataKey();

    int getStartIndex();

    List<T> getDataList();
}
