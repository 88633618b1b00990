package com.norrilor.serendipity.api.contentpreference;

/**
 * Why the content preferences could not be read.
 */
public enum ContentPreferenceGetError {
    MALFORMED_REQUEST,
    USER_DID_NOT_CONSENT,
    INITIALISE_NOT_CALLED
}
