/*
 * Lists the lifestyle indicator values, one of which is UNKNOWN.
 */
package com.norrilor.serendipity.api.demographic;

/**
 * Lifestyle Indicator enum
 */
public enum LSI {
    UNKNOWN,
    COMMUTER,
    STAY_HOME_PARENT,
    SHIFT_WORKER,
    STUDENT
}
