/*
 * Stand-in for the shared library's SITDateTimeUtils.
 */
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SITDateTimeUtils {

    private SITDateTimeUtils() {
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
