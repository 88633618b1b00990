package com.norrilor.serendipity.api.engageability;

/**
 * Why the engageability could not be given.
 */
public enum EngageabilityGetError {
    USER_DID_NOT_CONSENT,
    INITIALISE_NOT_CALLED
}
