/*
 * Stand-in for the shared library's SitDataTypeEnum: the data types of insurance items, by the id
 * of their data-type record, and the column type each is shown as.
 */
package kd.sit.sitbp.common.enums;

import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public enum SitDataTypeEnum {
    TEXT(1010L, DataTypeEnum.STRING), NUMBER(1020L, DataTypeEnum.BIGDECIMAL), AMOUNT(1030L, DataTypeEnum.BIGDECIMAL),
    DATE(1040L, DataTypeEnum.DATE);

    private final long id;

    private final DataTypeEnum dataType;

    SitDataTypeEnum(long id, DataTypeEnum dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    public long getId() {
        return id;
    }

    /** The column type of the data type. */
    public DataTypeEnum getDataType() {
        return dataType;
    }

    /** The data type with the id; text for an id that names none. */
    public static SitDataTypeEnum getEnumById(Long id) {
        for (SitDataTypeEnum type : values()) {
            if (id != null && type.id == id) {
                return type;
            }
        }
        return TEXT;
    }
}
