/*
 * Stand-in for the shared library's SheetInfo: a sheet, the data key whose rows it shows, and its
 * header.
 */
package kd.sit.sitbp.business.helper.excel.model;

public class SheetInfo {

    private String name;

    private String dataKey;

    private HeadCellBar headCellBar;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }

    public void setHeadCellBar(HeadCellBar headCellBar) {
        this.headCellBar = headCellBar;
    }
}
