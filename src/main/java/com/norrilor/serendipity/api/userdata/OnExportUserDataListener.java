package com.norrilor.serendipity.api.userdata;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnExportUserDataListener {

    void onSuccess(String exportId);

    void onError(ExportUserDataError error, String message);
}
