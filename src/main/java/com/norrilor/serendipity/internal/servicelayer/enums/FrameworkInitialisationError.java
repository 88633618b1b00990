package com.norrilor.serendipity.internal.servicelayer.enums;

/**
 * Why framework initialisation failed. SerendipityClient maps these by ordinal: 4 is the missing
 * connection and 6 the API limit (a 418 answer to registration); every other one is a failed
 * registration.
 */
public enum FrameworkInitialisationError {
    REGISTER_FAIL,
    AUTHENTICATION_FAIL,
    GET_CONFIG_FAIL,
    MALFORMED_REQUEST,
    NO_CONNECTION,
    USER_DID_NOT_CONSENT,
    TEAPOT
}
