package com.norrilor.serendipity.api.demographic;

/**
 * Gender enum
 */
public enum Gender {
    FEMALE,
    MALE,
    UNKNOWN
}
