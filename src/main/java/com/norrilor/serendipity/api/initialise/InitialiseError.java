package com.norrilor.serendipity.api.initialise;

/**
 * Why initialise failed.
 */
public enum InitialiseError {
    MALFORMED_REQUEST,
    NO_INTERNET,
    API_LIMIT_REACHED,
    REGISTER_FAILED,
    USER_DID_NOT_CONSENT,
    GOOGLE_PLAY_SERVICES_UPDATE
}
