package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;

import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * 申报名单动态字段: an insure-type field (keyed by its insurtypeprop value) or an insurance-item
 * field (keyed by the item id) of a declaration record's person list.
 */
public class DclPersonFieldDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldKey;

    private final String name;

    private final DataTypeEnum dataType;

    private final Integer scale;

    public DclPersonFieldDTO(String fieldKey, String name, DataTypeEnum dataType, Integer scale) {
        this.fieldKey = fieldKey;
        this.name = name;
        this.dataType = dataType;
        this.scale = scale;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getName() {
        return name;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public Integer getScale() {
        return scale;
    }
}
