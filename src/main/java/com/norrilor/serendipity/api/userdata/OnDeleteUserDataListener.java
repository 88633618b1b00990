package com.norrilor.serendipity.api.userdata;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnDeleteUserDataListener {

    void onSuccess();

    void onError(DeleteUserDataError error, String message);
}
