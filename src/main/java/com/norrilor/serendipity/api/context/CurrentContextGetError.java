package com.norrilor.serendipity.api.context;

/**
 * Why the current context could not be given.
 */
public enum CurrentContextGetError {
    USER_DID_NOT_CONSENT,
    INITIALISE_NOT_CALLED
}
