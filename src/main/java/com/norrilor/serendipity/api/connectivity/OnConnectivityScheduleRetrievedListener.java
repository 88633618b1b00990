package com.norrilor.serendipity.api.connectivity;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnConnectivityScheduleRetrievedListener {

    void onSuccess(ConnectivitySchedule schedule);

    void onError(ConnectivityScheduleRetrievedError error, String message);
}
