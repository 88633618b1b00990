package com.norrilor.serendipity.api.connectivity;

/**
 * Why a connectivity schedule could not be given.
 */
public enum ConnectivityScheduleRetrievedError {
    USER_DID_NOT_CONSENT,
    INITIALISE_NOT_CALLED
}
