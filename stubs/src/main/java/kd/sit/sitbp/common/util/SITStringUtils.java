/*
 * Stand-in for the shared library's SITStringUtils: null-safe string tests.
 */
package kd.sit.sitbp.common.util;

import java.util.Objects;

public final class SITStringUtils {

    private SITStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
