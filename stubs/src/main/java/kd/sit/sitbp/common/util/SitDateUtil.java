/*
 * Stand-in for the shared library's SitDateUtil.
 */
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SitDateUtil {

    private SitDateUtil() {
    }

    /** The last millisecond of the date's day. */
    public static Date ceil(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
