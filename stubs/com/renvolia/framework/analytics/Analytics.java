/* Stand-in for the app framework's analytics hub. The app sends its events through its own AnalyticsManager;
   this only stands for the framework's session, which exists once the application is created. */
package com.renvolia.framework.analytics;

import android.content.Context;

public class Analytics {

    private final Context context;

    public Analytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
