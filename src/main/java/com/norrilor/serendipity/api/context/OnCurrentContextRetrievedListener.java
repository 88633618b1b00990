package com.norrilor.serendipity.api.context;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnCurrentContextRetrievedListener {

    void onSuccess(CurrentContext currentContext);

    void onError(CurrentContextGetError error, String message);
}
