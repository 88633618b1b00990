/*
 * Formats timestamps as short relative or calendar strings. getTimeAgo and getTimeUntil bucket the
 * distance from now into minutes, hours or days. getTimestamp picks one of the shared US-locale
 * formats by how many days and years back a date lies. setDateFormatSymbols swaps in lowercase
 * am/pm markers on the formats that show a time.
 */
package com.bratebex.listen.utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Produces human readable timestamps
 */
public class FuzzyDate {

    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * A year is a flat 365 days, so year buckets ignore leap days.
     */
    private static final long YEAR_MILLIS = 365 * DAY_MILLIS;

    /**
     * These formatters are shared statics. getTimestamp is synchronized because SimpleDateFormat
     * keeps mutable state while formatting.
     */
    private static SimpleDateFormat TODAY_FORMAT = new SimpleDateFormat("h:mma", Locale.US);
    private static SimpleDateFormat YESTERDAY_FORMAT = new SimpleDateFormat("EEE 'at' h:mma", Locale.US);
    private static SimpleDateFormat THIS_YEAR_FORMAT = new SimpleDateFormat("EEE d MMM", Locale.US);
    private static SimpleDateFormat PREVIOUS_YEAR_FORMAT = new SimpleDateFormat("d MMM yyyy", Locale.US);
    private static SimpleDateFormat LATEST_NEWS_FORMAT = new SimpleDateFormat("EEE d MMM '/' ha", Locale.US);

    public static String getTimeAgo(long timestamp) {

        // Values under 1,000,000,000,000 are read as seconds; for example, 1,600,000,000 becomes
        // 1,600,000,000,000 ms.
        if (timestamp < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            timestamp *= SECOND_MILLIS;
        }

        long now = System.currentTimeMillis();
        // Future and non-positive timestamps return null rather than a label.
        if (timestamp > now || timestamp <= 0) {
            return null;
        }

        // TODO: localize
        final long diff = now - timestamp;
        // Whole units are floored. A 90-minute difference is 5,400,000 ms, which is under a day
        // and gives 5,400,000 / 3,600,000 = 1, so "1h ago".
        if (diff < MINUTE_MILLIS) {
            return "Just now";
        } else if (diff < HOUR_MILLIS) {
            return diff / MINUTE_MILLIS + "m ago";
        } else if (diff < DAY_MILLIS) {
            return diff / HOUR_MILLIS + "h ago";
        } else {
            return diff / DAY_MILLIS + "d ago";
        }
    }

    public static void setDateFormatSymbols() {
        Locale currentLocale = Locale.getDefault();
        DateFormatSymbols symbols = new DateFormatSymbols(currentLocale);
        // Only the am/pm strings change; day and month names still follow the default locale on
        // the three formats updated here.
        symbols.setAmPmStrings(new String[] {"am", "pm"});

        TODAY_FORMAT.setDateFormatSymbols(symbols);
        YESTERDAY_FORMAT.setDateFormatSymbols(symbols);
        LATEST_NEWS_FORMAT.setDateFormatSymbols(symbols);
    }

    public synchronized static String getTimestamp(final java.util.Date dateTime) {

        // Both times are cut into whole 24-hour buckets from the epoch, so a difference of 0 means
        // the same UTC day, not the same local calendar day. A future date gives a negative
        // dayDiff and falls through to the year checks.
        int dayDiff =(int)((System.currentTimeMillis() / DAY_MILLIS) - (dateTime.getTime() / DAY_MILLIS));
        int yearDiff = (int)((System.currentTimeMillis() / YEAR_MILLIS) - (dateTime.getTime() / YEAR_MILLIS));

        if (dayDiff == 0) {
            return TODAY_FORMAT.format(dateTime) + " Today";
        } else if (dayDiff == 1) {
            return YESTERDAY_FORMAT.format(dateTime);
        } else if (yearDiff == 0) {
            return THIS_YEAR_FORMAT.format(dateTime);
        }

        return PREVIOUS_YEAR_FORMAT.format(dateTime);
    }

    public static String getTimeUntil(long timestamp) {

        if (timestamp < 1000000000000L) {
            // if timestamp given in seconds, convert to milliseconds
            timestamp *= SECOND_MILLIS;
        }

        long now = System.currentTimeMillis();
        // Past timestamps return null. So does any gap under a minute, or of four days or more,
        // below.
        if (timestamp < now || timestamp <= 0) {
            return null;
        }

        // TODO: localize
        long diff = (timestamp - now);
        long value;

        if (diff < MINUTE_MILLIS) {
            return null;
        } else if (diff < HOUR_MILLIS) {
            value = diff / MINUTE_MILLIS;
            // The singular is used only for exactly one. A gap of 2.5 hours floors to 2 and reads
            // "2 hours".
            return value == 1 ? value + " min" : value + " mins";
        } else if (diff < DAY_MILLIS) {
            value = diff / HOUR_MILLIS;
            return value == 1 ? value + " hour" : value + " hours";
        } else if (diff < 4 * DAY_MILLIS) {
            value = diff / DAY_MILLIS;
            return value == 1 ? value + " day" : value + " days";
        }

        return null;
    }
}
