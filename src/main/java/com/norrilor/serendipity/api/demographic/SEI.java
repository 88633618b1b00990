package com.norrilor.serendipity.api.demographic;

/**
 * Socio Economic Indicator enum
 */
public enum SEI {
    A,
    B,
    C1,
    C2,
    D,
    E,
    /**
     * UNKNOWN is last here, unlike in LSI. Reordering the constants changes every ordinal.
     */
    UNKNOWN
}
