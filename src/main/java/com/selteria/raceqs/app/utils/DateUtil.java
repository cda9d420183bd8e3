/*
 * Date helpers: a UTC timestamp string, and a same-day test in the device's time zone.
 */
package com.selteria.raceqs.app.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * One fixed UTC timestamp with milliseconds for log and track rows, whatever the device's
     * locale and zone.
     */
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Synchronized because the one SimpleDateFormat is shared and that class is not thread-safe; 0
     * formats as 1970-01-01T00:00:00.000Z.
     */
    public static synchronized String getFormattedDate(long millis) {
        return FORMAT.format(new Date(millis));
    }

    public static boolean isSameDate(long millis1, long millis2) {
        return isSameDate(new Date(millis1), new Date(millis2));
    }

    /**
     * Same calendar day in the device's time zone.
     */
    public static boolean isSameDate(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Compares year and day of year, so 23:59 and 00:01 the next day differ although they are
        // two minutes apart.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
