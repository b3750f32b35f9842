/*
 * Stand-in for the shared library's SITEntityConstants (entity-number constants; none is read here).
 */
package kd.sit.sitbp.common.constants;

public interface SITEntityConstants {
}
