package com.norrilor.serendipity.api.initialise;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnInitialiseListener {

    void onSuccess();

    void onError(InitialiseError error, String message);
}
