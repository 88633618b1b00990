package com.norrilor.serendipity.api.demographic;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnDemographicDataSetListener {

    void onSuccess();

    void onError(DemographicDataSetError error, String message);
}
