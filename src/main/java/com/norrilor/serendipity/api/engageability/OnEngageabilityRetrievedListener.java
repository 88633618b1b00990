package com.norrilor.serendipity.api.engageability;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnEngageabilityRetrievedListener {

    void onSuccess(Engageability engageability);

    void onError(EngageabilityGetError error, String message);
}
