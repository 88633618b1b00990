package com.norrilor.serendipity.api.contentpreference;

import org.json.JSONArray;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnContentPreferenceGetListener {

    void onSuccess(JSONArray contentPreferences);

    void onError(ContentPreferenceGetError error, String message);
}
