/* Stand-in for the app framework's shared settings: the user name and password sent as HTTP basic auth with the
   config feeds. They are kept in the SharedPreferences file "shared_settings" (keys configUsername and
   configPassword); with none set, no Authorization header is sent. */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvolia.framework.controller.MainApplication;

public class SharedSettingsManager {

    private static SharedSettingsManager instance;

    public static synchronized SharedSettingsManager getInstance() {
        if (instance == null) instance = new SharedSettingsManager();
        return instance;
    }

    private SharedPreferences preferences() {
        return MainApplication.getInstance().getSharedPreferences("shared_settings", Context.MODE_PRIVATE);
    }

    public String getConfigUsername() {
        return preferences().getString("configUsername", null);
    }

    public String getConfigPassword() {
        return preferences().getString("configPassword", null);
    }
}
