/*
 * Stand-in for the shared library's ColumnEntity: one column of a list (key, caption, type,
 * format, scale, whether it shows combo names, position).
 */
package kd.sit.sitbp.business.helper.listpage;

import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public class ColumnEntity implements Cloneable {

    private String listFieldKey;

    private String listFieldName;

    private DataTypeEnum dataType;

    private String displayFormatString;

    private Boolean comboListColumn = Boolean.FALSE;

    private Integer scale;

    private int seq;

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldName() {
        return listFieldName;
    }

    public void setListFieldName(String listFieldName) {
        this.listFieldName = listFieldName;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public Boolean getComboListColumn() {
        return comboListColumn;
    }

    public void setComboListColumn(Boolean comboListColumn) {
        this.comboListColumn = comboListColumn;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public ColumnEntity clone() {
        try {
            return (ColumnEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
