package com.norrilor.serendipity.api.connectivity;

/**
 * Day of a connectivity schedule; names as DateUtils.getDayName gives them, upper-cased.
 */
public enum ConnectivityScheduleDay {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}
