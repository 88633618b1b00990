package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;

/**
 * Saves the user's settings (settings/save/...); the request is what counts. Observers get the
 * parsed XML answer, or the Exception.
 */
public class SettingsFeed extends Feed {
}
