package com.norrilor.serendipity.api.opportunities;

/**
 * Where a media opportunity comes from: the user's schedule, or the defaults when there is none.
 */
public enum FenvaRaOrigin {
    SCHEDULE,
    DEFAULT
}
