/*
 * Stand-in for the shared library's DataTypeEnum: the data types of list and Excel columns.
 */
package kd.sit.sitbp.common.util.datatype;

public enum DataTypeEnum {
    STRING, INTEGER, LONG, BIGDECIMAL, DATE
}
