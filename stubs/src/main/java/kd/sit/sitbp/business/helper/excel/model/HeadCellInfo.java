/*
 * Stand-in for the shared library's HeadCellInfo: one column of a sheet (caption, the row value it
 * shows, its data type, format and scale).
 */
package kd.sit.sitbp.business.helper.excel.model;

public class HeadCellInfo {

    private String defaultDesc;

    private String valueProp;

    private String dataType;

    private String baseFormat;

    private Integer scale;

    public String getDefaultDesc() {
        return defaultDesc;
    }

    public void setDefaultDesc(String defaultDesc) {
        this.defaultDesc = defaultDesc;
    }

    public String getValueProp() {
        return valueProp;
    }

    public void setValueProp(String valueProp) {
        this.valueProp = valueProp;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getBaseFormat() {
        return baseFormat;
    }

    public void setBaseFormat(String baseFormat) {
        this.baseFormat = baseFormat;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
