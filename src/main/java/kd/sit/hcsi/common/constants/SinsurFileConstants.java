package kd.sit.hcsi.common.constants;

/**
 * 社保档案常量
 */
public interface SinsurFileConstants {
}
