package com.norrilor.serendipity.api.contentpreference;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnContentPreferenceSetListener {

    void onSuccess();

    void onError(ContentPreferenceSetError error, String message);
}
