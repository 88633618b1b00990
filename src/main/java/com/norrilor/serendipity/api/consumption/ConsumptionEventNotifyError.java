package com.norrilor.serendipity.api.consumption;

/**
 * Why a consumption event was not stored.
 */
public enum ConsumptionEventNotifyError {
    USER_DID_NOT_CONSENT,
    INITIALISE_NOT_CALLED
}
