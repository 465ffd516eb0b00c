/*
 * Formats epoch milliseconds and Calendars into fixed display patterns and parses yyyy-MM-dd
 * dates, using SimpleDateFormat instances built once at class load with the default locale of that
 * moment. The format helpers swallow every exception and return an empty string, so a null
 * Calendar yields "" instead of an error.
 */
package cz.solvivel.mystay.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Shared formatters; e.g. 5 March 2024 14:07 renders as "5.3 2024", "5.3 2024 14:07", "14:07",
     * "2024-03-05" and "5.3." in declaration order.
     */
    private static SimpleDateFormat dfYearMonthDay = new SimpleDateFormat("d.M yyyy", Locale.getDefault());
    private static SimpleDateFormat dfDateFull = new SimpleDateFormat("d.M yyyy HH:mm", Locale.getDefault());
    private static SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static SimpleDateFormat dfYearMonthDayUS = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat dfDayMonth = new SimpleDateFormat("d.M.", Locale.getDefault());

    /**
     * Two-digit year, so the same date gives "5.3.24".
     */
    private static SimpleDateFormat defaultYearMonthDay = new SimpleDateFormat("d.M.yy", Locale.getDefault());

    /**
     * Unlike the fixed patterns, these two follow the device's date and time settings taken from
     * the Context.
     */
    public static String defaultDateFormat(long millis, Context ctx) {
        return DateFormat.getDateFormat(ctx).format(new Date(millis));
    }

    public static String defaultTimeFormat(long millis, Context ctx) {
        return DateFormat.getTimeFormat(ctx).format(new Date(millis));
    }

    public static String formatPlannerDT(long millis) {
        String s = "";
        try {
            Calendar cc = Calendar.getInstance(Locale.getDefault());
            cc.setTimeInMillis(millis);
            s = defaultYearMonthDay.format(cc.getTime());
        } catch (Exception ignored) {
        }
        return s;
    }

    public static String formatDateTime(long tm) {
        String s = "";
        try {
            Calendar cc = Calendar.getInstance(Locale.getDefault());
            cc.setTimeInMillis(tm);
            s = dfDateFull.format(cc.getTime());
        } catch (Exception ignored) {
        }
        return s;
    }

    public static String formatDate(long tm) {
        String s = "";
        try {
            Calendar cc = Calendar.getInstance(Locale.getDefault());
            cc.setTimeInMillis(tm);
            s = dfYearMonthDay.format(cc.getTime());
        } catch (Exception ignored) {
        }
        return s;
    }

    public static String formatTime(long tm) {
        String s = "";
        try {
            Calendar cc = Calendar.getInstance(Locale.getDefault());
            cc.setTimeInMillis(tm);
            s = dfTime.format(cc.getTime());
        } catch (Exception ignored) {
        }
        return s;
    }

    public static String formatWeather(Calendar cal) {
        String s = "";
        try {
            s = dfDayMonth.format(cal.getTime());
        } catch (Exception ignored) {
        }
        return s;
    }

    public static String formatWeatherFull(Calendar cal) {
        String s = "";
        try {
            s = dfYearMonthDayUS.format(cal.getTime());
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Subtracts weeks×7 days from now and keeps the time of day; e.g. 2 gives the instant 14 days
     * ago, and a negative count moves forward.
     */
    public static long DateOffset(int weeks) {
        Calendar cc = Calendar.getInstance(Locale.getDefault());
        cc.add(Calendar.DAY_OF_YEAR, -(weeks*7));
        return cc.getTimeInMillis();
    }

    /**
     * Returns null for null, empty or unparseable input; the formatter is lenient by default, so
     * "2024-02-30" rolls over to 1 March.
     */
    public static Calendar parseUSDate(String str) {
        Calendar calendar = null;
        try {
            if (!TextUtils.isEmpty(str)) {
                Date dt = dfYearMonthDayUS.parse(str);
                calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTime(dt);
            }
        } catch (ParseException ignored) {
        }
        return calendar;
    }

    /**
     * Matches the calendar date only, with each date read in its own calendar's time zone, and
     * returns false when either argument is null.
     */
    public static boolean compareDay(Calendar cal1, Calendar cal2) {
        if (cal1 != null && cal2 != null) {
            int cal1year = cal1.get(Calendar.YEAR);
            int cal2year = cal2.get(Calendar.YEAR);

            int cal1month = cal1.get(Calendar.MONTH);
            int cal2month = cal2.get(Calendar.MONTH);

            int cal1day = cal1.get(Calendar.DAY_OF_MONTH);
            int cal2day = cal2.get(Calendar.DAY_OF_MONTH);

            return cal1year == cal2year && cal1month == cal2month && cal1day == cal2day;
        } else {
            return false;
        }
    }

    /**
     * Treats the int as seconds after midnight on 1 January 1970 in the default time zone, not
     * UTC; set() does not reset milliseconds, so the current millisecond value carries over. E.g.
     * 86400 gives 2 January 1970 00:00 local time.
     */
    public static Calendar convertToCalendar(int date_public) {
        Calendar cal = Calendar.getInstance();
        cal.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        cal.add(Calendar.SECOND, date_public);
        return cal;
    }

}
