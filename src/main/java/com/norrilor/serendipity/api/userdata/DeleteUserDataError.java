package com.norrilor.serendipity.api.userdata;

/**
 * Why the user's data could not be deleted.
 */
public enum DeleteUserDataError {
    MALFORMED_REQUEST,
    INITIALISE_NOT_CALLED,
    NETWORK_ERROR
}
