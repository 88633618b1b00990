package com.norrilor.serendipity.api.opportunities;

/**
 * Why the media opportunities could not be given.
 */
public enum FenvaRaError {
    USER_DID_NOT_CONSENT,
    INITIALISE_NOT_CALLED
}
