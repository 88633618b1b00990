/*
 * Date arithmetic on epoch milliseconds: day boundaries, day counts, weekday lookups and ISO-8601
 * text conversion, plus the current UTC offset that the other device helpers stamp onto stored
 * events. Most methods build a fresh Calendar on each call and share no state; only the parse and
 * format methods touch the shared SimpleDateFormat fields. A ParseException never escapes: parsing
 * falls back to epoch 0 or to the string "unknown".
 */
package app.device;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static app.text.StringHelper.logValue;

/**
 * Every formatter and Calendar here uses the device default time zone, so day boundaries are local
 * unless noted. The shared formatters are not thread-safe, so the methods that use them are
 * synchronized: the lifecycle builds its journals on parallel threads.
 */
public class DateUtils {

    /**
     * The pattern "Z" gives an RFC 822 offset such as +0530.
     */
    public static final SimpleDateFormat timezoneFormat = new SimpleDateFormat("Z", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * parseEpoch, parseDate and formatDate all use this formatter, so the text they write and read
     * carries an RFC 822 zone offset such as +0100.
     */
    public static final SimpleDateFormat isoDateTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * This pattern has no zone suffix: formatting uses the device zone, and formatDateWithOffset
     * appends its own offset.
     */
    public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public DateUtils() {
    }

    /**
     * Counts UTC calendar days, not local ones: both instants are truncated to whole days since
     * the epoch before subtracting. For example, date 86_399_999 (day 0) and clientNow 172_800_000
     * (day 2) give 2, although they are barely more than a day apart; a clientNow before date
     * gives a negative count.
     */
    public static int getDaysSinceInstallation(long date, long clientNow) {

        long dateDaysSinceEpoch = TimeUnit.MILLISECONDS.toDays(date);
        long clientNowDaysSinceEpoch = TimeUnit.MILLISECONDS.toDays(clientNow);

        String installDaysLog = "getDaysSinceInstallation: installDaysSinceEpoch: " + dateDaysSinceEpoch;
        String nowDaysLog = "getDaysSinceInstallation: nowDaysSinceEpoch: " + clientNowDaysSinceEpoch;

        long dayBetween = clientNowDaysSinceEpoch - dateDaysSinceEpoch;

        logValue("getDaysSinceInstallation: dayBetween: ", dayBetween);

        return (int) dayBetween;
    }

    /**
     * Returns the parsed instant in epoch milliseconds, or 0 when the text does not match
     * yyyy-MM-dd'T'HH:mm:ssZ.
     */
    public static synchronized long parseEpoch(@NonNull String date) {
        try {
            Date parsedDate = isoDateTimeZoneFormat.parse(date);
            return parsedDate.getTime();
        } catch (ParseException e) {
            return new Date(0).getTime();
        }
    }

    public static long getTimeZoneOffset() {
        //Get timezone and offset in integer values
        TimeZone tz = TimeZone.getDefault();

        // Includes any daylight-saving shift in force now, in milliseconds, for example 3_600_000
        // for one hour ahead of UTC.
        return tz.getOffset(System.currentTimeMillis());
    }

    /**
     * The inverse of getDayName: it matches lower-case English names only and returns the Calendar
     * constant (SUNDAY is 1, SATURDAY is 7); anything else, including capitalised names, gives 0.
     */
    public static int dayNameToNumber(@NonNull String day) {

        int result;

        switch (day) {
            case "monday":
                result = Calendar.MONDAY;
                break;
            case "tuesday":
                result = Calendar.TUESDAY;
                break;
            case "wednesday":
                result = Calendar.WEDNESDAY;
                break;
            case "thursday":
                result = Calendar.THURSDAY;
                break;
            case "friday":
                result = Calendar.FRIDAY;
                break;
            case "saturday":
                result = Calendar.SATURDAY;
                break;
            case "sunday":
                result = Calendar.SUNDAY;
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * Returns 1 for Sunday through 7 for Saturday, in the device zone.
     */
    public static int getDayOfWeek(long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static boolean isDifferentDay(long time, long earlierTime) {

        Calendar calendarNew = Calendar.getInstance();
        calendarNew.setLenient(true);
        calendarNew.setTimeInMillis(time);

        Calendar calendarOld = Calendar.getInstance();
        calendarOld.setLenient(true);
        calendarOld.setTimeInMillis(earlierTime);

        // True only when time is strictly later and the day-of-year fields differ; an equal or
        // earlier time gives false.
        return (time > earlierTime && calendarNew.get(Calendar.DAY_OF_YEAR) != calendarOld.get(Calendar.DAY_OF_YEAR));
    }


    public static boolean isSameDay(long firstDay, long secondDay) {

        Calendar firstDayCalendar = Calendar.getInstance();
        Calendar secondDayCalendar = Calendar.getInstance();

        firstDayCalendar.setTimeInMillis(firstDay);
        secondDayCalendar.setTimeInMillis(secondDay);

        // Both day-of-year and year must match, so the same date in different years is not the
        // same day.
        return (firstDayCalendar.get(Calendar.DAY_OF_YEAR) == secondDayCalendar.get(Calendar.DAY_OF_YEAR) &&
                firstDayCalendar.get(Calendar.YEAR) == secondDayCalendar.get(Calendar.YEAR));
    }

    /**
     * Returns the 1-based position of the local date within its year.
     */
    public static int getDayOfYear(long inputEpoch) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(inputEpoch);

        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Counts whole local days from secondDay to firstDay, positive when firstDay is later. Both
     * instants are moved to 23:59:59.999 of their own local day so the time of day cannot matter.
     * Each then gets its zone and DST offsets added, so the difference is in wall-clock time and a
     * 23- or 25-hour DST day still counts as one. For example, 09:00 on one day and 22:00 two days
     * earlier give 2.
     */
    public static long getDaysBetween(long firstDay, long secondDay) {

        Calendar firstDayCalendar = Calendar.getInstance();
        firstDayCalendar.setTimeInMillis(firstDay);
        firstDayCalendar.set(Calendar.HOUR_OF_DAY, 23);
        firstDayCalendar.set(Calendar.MINUTE, 59);
        firstDayCalendar.set(Calendar.SECOND, 59);
        firstDayCalendar.set(Calendar.MILLISECOND, 999);

        Calendar secondDayCalendar = Calendar.getInstance();
        secondDayCalendar.setTimeInMillis(secondDay);
        secondDayCalendar.set(Calendar.HOUR_OF_DAY, 23);
        secondDayCalendar.set(Calendar.MINUTE, 59);
        secondDayCalendar.set(Calendar.SECOND, 59);
        secondDayCalendar.set(Calendar.MILLISECOND, 999);

        long millis = (firstDayCalendar.getTimeInMillis() + firstDayCalendar.get(Calendar.ZONE_OFFSET) + firstDayCalendar.get(Calendar.DST_OFFSET))
                - (secondDayCalendar.getTimeInMillis() + secondDayCalendar.get(Calendar.ZONE_OFFSET) + secondDayCalendar.get(Calendar.DST_OFFSET));
        long daysBetween = TimeUnit.MILLISECONDS.toDays(millis);
        return daysBetween;
    }

    /**
     * Parses the same way as parseEpoch but returns the Date; a failure gives the Date at epoch 0,
     * never null.
     */
    public static synchronized Date parseDate(@NonNull String inputDate) {
        try {
            return isoDateTimeZoneFormat.parse(inputDate);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /**
     * Formats in the device zone with a numeric offset suffix, the form that parseEpoch and
     * parseDate accept.
     */
    public static synchronized String formatDate(long date) {

        Format formatter = isoDateTimeZoneFormat;
        return formatter.format(new Date(date));
    }

    /**
     * Formats date as local wall time in the device zone and appends the given offset, in
     * milliseconds, as a sign plus HHMM.
     */
    public static synchronized String formatDateWithOffset(long date, long offset) {

        String result = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);

        // Offset is appended as +HHMM / -HHMM
        String sign = offset >= 0 ? "+" : "-";

        // Division truncates toward zero before abs. So -12_600_000 gives hours 3, and below,
        // minutes -210 % 60 = -30, abs 30, yielding -0330; 19_800_000 yields +0530.
        long hours = Math.abs(offset / (1000 * 60 * 60));

        long minutes = Math.abs((offset / (1000 * 60)) % 60);

        result = sign + String.format(Locale.US, "%02d%02d", hours, minutes);

        Format formatter = isoDateTimeFormat;

        String response = formatter.format(calendar.getTime());

        return response + result;
    }


    /**
     * Parses yyyy-MM-dd'T'HH:mm:ss in the device zone and names its weekday in lower case, the
     * form dayNameToNumber reads back; unparseable text yields "unknown".
     */
    public static synchronized String getDayName(@NonNull String date) {

        String result = "unknown";

        try {
            Date parsedDate = isoDateTimeFormat.parse(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(parsedDate);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayOfWeek) {
                case Calendar.MONDAY:
                    result = "monday";
                    break;
                case Calendar.TUESDAY:
                    result = "tuesday";
                    break;
                case Calendar.WEDNESDAY:
                    result = "wednesday";
                    break;
                case Calendar.THURSDAY:
                    result = "thursday";
                    break;
                case Calendar.FRIDAY:
                    result = "friday";
                    break;
                case Calendar.SATURDAY:
                    result = "saturday";
                    break;
                case Calendar.SUNDAY:
                    result = "sunday";
                    break;
            }

        } catch (ParseException e) {
        }

        return result;
    }


    /**
     * The pair is ordered (start, end): first is yesterday's local midnight, and second is one
     * millisecond before today's midnight.
     */
    public static Pair<Long, Long> getStartAndEndOfYesterday(long inputEpoch) {

        String inputLog = "getStartAndEndEpochYesterday: inputEpoch: " + inputEpoch;

        long startTime;
        long endTime;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(inputEpoch);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Taken before the calendar moves back a day; this value becomes the second (end) element
        // of the pair.
        startTime = calendar.getTimeInMillis() - 1;

        // Adding days keeps the wall-clock time, so on a DST change the span is 23 or 25 hours
        // rather than a fixed 24.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        endTime = calendar.getTimeInMillis();

        String startLog = "getStartAndEndEpochYesterday: startTime: " + endTime;

        String endLog = "getStartAndEndEpochYesterday: endTime: " + startTime;

        return new Pair<>(endTime, startTime);
    }

    /**
     * Returns (local midnight, next local midnight minus 1 ms) for the day that contains
     * inputEpoch; both bounds are inclusive.
     */
    public static Pair<Long, Long> getStartAndEndOfDay(long inputEpoch) {

        String inputLog = "getStartAndEndEpoch: inputEpoch: " + inputEpoch;

        long startTime;
        long endTime;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(inputEpoch);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        startTime = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_YEAR, 1);
        endTime = calendar.getTimeInMillis() - 1;

        String startLog = "getStartAndEndEpoch: startTime: " + startTime;

        String endLog = "getStartAndEndEpoch: endTime: " + endTime;

        return new Pair<>(startTime, endTime);
    }


    /**
     * Returns local midnight at the start of inputEpoch's day, the same value as the first element
     * of getStartAndEndOfDay.
     */
    public static long getStartOfDayEpoch(long inputEpoch) {

        String inputLog = "getStartOfDayEpoch: inputEpoch: " + inputEpoch;

        long startTime;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(inputEpoch);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        startTime = calendar.getTimeInMillis();

        logValue("getStartOfDayEpoch: startTime: ", startTime);

        return startTime;
    }

    /**
     * Returns the last millisecond of inputEpoch's local day: next midnight minus 1, matching the
     * second element of getStartAndEndOfDay.
     */
    public static long getEndOfDayEpoch(long inputEpoch) {


        String inputLog = "getEndOfDayEpoch: inputEpoch: " + inputEpoch;

        long endTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(inputEpoch);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        endTime = calendar.getTimeInMillis() - 1;

        logValue("getEndOfDayEpoch: endTime: ", endTime);
        return endTime;
    }


}
