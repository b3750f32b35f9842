/*
 * Stand-in for the shared library's AssignDataBatch: a batch of one data key's rows.
 */
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.common.api.DataBatch;

public class AssignDataBatch<T> implements DataBatch<T> {

    private final String dataKey;

    private final int startIndex;

    private List<T> dataList = new ArrayList<>();

    public AssignDataBatch(String dataKey, int batchIndex, int startIndex) {
        this.dataKey = dataKey;
        this.startIndex = startIndex;
    }

    @Override
    public String getDataKey() {
        return dataKey;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public List<T> getDataList() {
        return dataList;
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
    }
}
