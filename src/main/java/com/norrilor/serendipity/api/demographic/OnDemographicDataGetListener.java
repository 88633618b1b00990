package com.norrilor.serendipity.api.demographic;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnDemographicDataGetListener {

    void onSuccess(DemographicData demographicData);

    void onError(DemographicDataGetError error, String message);
}
