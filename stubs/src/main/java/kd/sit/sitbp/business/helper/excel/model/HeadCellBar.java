/*
 * Stand-in for the shared library's HeadCellBar: the header of a sheet, its columns in order.
 */
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeadCellBar {

    private final List<HeadCellInfo> contentHeadCellInfoList = new ArrayList<>();

    public void addHeadCellInfos(HeadCellInfo... headCellInfos) {
        contentHeadCellInfoList.addAll(Arrays.asList(headCellInfos));
    }

    public List<HeadCellInfo> getContentHeadCellInfoList() {
        return contentHeadCellInfoList;
    }
}
