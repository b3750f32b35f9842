/*
 * Stand-in for the shared library's SitDataTypeEnum: the data types of insurance items, by the id
 * of their data-type record.
 */
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    TEXT(1010L), NUMBER(1020L), AMOUNT(1030L), DATE(1040L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
