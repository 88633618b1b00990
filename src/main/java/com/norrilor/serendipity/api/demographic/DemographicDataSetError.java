package com.norrilor.serendipity.api.demographic;

/**
 * Why the demographic data could not be stored.
 */
public enum DemographicDataSetError {
    MALFORMED_REQUEST,
    USER_DID_NOT_CONSENT,
    INITIALISE_NOT_CALLED
}
