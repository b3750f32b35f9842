/*
 * Stand-in for the shared library's HRDateTimeUtils.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** The end of time for open-ended validity: 2999-12-31. */
    public static Date getSysMaxDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }

    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
