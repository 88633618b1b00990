/*
 * Lazily created singleton that forwards analytics events and screen views to Firebase Analytics.
 * Sending stays off until setFirebaseAnalyticsEnabled receives "true"; before that every send
 * method only writes to the log. Events are named after their action, with the category, label and
 * value sent as bundle parameters, and screen views need the main activity to be alive. The nested
 * classes hold the string constants callers pass in: event actions, categories and labels, bundle
 * keys, and screen path pieces. getInstance also copies the application's Analytics object into
 * the singleton when it first creates it.
 */
package com.bratebex.listen.utils;

import android.os.Bundle;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renvolia.framework.analytics.Analytics;

public class AnalyticsManager {
    private static final String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * Stays null until analytics is enabled; every send method checks it first, so a null value
     * turns sends into log-only calls.
     */
    private FirebaseAnalytics firebaseAnalytics;

    private Analytics analytics;
    private static AnalyticsManager instance = null;

    protected AnalyticsManager(){}

    /**
     * The instance is built on the first call and reused afterwards, so the Analytics object is
     * read from the application only once.
     */
    public static AnalyticsManager getInstance(){
        if(instance == null) {
            instance = new AnalyticsManager();
            instance.analytics = ListenMainApplication.getInstance().analytics;
        }
        return instance;
    }

    // Firebase Analytics
    public void setFirebaseAnalyticsEnabled(String firebaseAnalyticsEnabled) {
        Log.d(TAG, "FA firebaseAnalyticsEnabled: " + firebaseAnalyticsEnabled);

        // Only a case-insensitive "true" enables sending; null or any other value leaves the
        // current state unchanged, so once enabled, sending is not turned off here.
        if (firebaseAnalyticsEnabled != null && firebaseAnalyticsEnabled.equalsIgnoreCase("true")) {
            instance.firebaseAnalytics = FirebaseAnalytics.getInstance(ListenMainApplication.getInstance().getApplicationContext());
        }
    }

    public void setFirebaseAnalyticsUserId(String username) {
        Log.d(TAG, "FA setFirebaseAnalyticsUserId(" + username + ")");

        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserId(username);
        }
    }

    public void sendEvent(String category, String action, String label, long value) {
        Log.d(TAG, "sendEvent(" + category + ", " + action + ", " + label + ", " + value + ")");

        if (firebaseAnalytics != null) {
            // Event names are the action with spaces changed to underscores, so "stream start" is
            // logged as "stream_start".
            String eventName = action.replace(" ", "_");

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalyticsParam.CATEGORY, category);
            bundle.putString(FirebaseAnalyticsParam.LABEL, label);
            bundle.putLong(FirebaseAnalyticsParam.VALUE, value);

            // We don't want to send session start or duration as firebase handle this as default.
            if (action.equals(Action.SESSION_START) || action.equals(Action.SESSION_DURATION)) {
                Log.e(TAG, "FA Blocking " + eventName + " as this is handled by default in Firebase Analytics");
            } else {
                Log.d(TAG, "FA " + eventName + " " + bundle.toString());
                firebaseAnalytics.logEvent(eventName, bundle);
            }
        }
    }

    public void sendPageView(String screenName) {
        // setCurrentScreen needs an Activity, so nothing is sent while the main activity instance
        // is absent.
        if (firebaseAnalytics != null && MainActivity.getMainActivityInstance() != null) {
            Log.d(TAG, "FA setCurrentScreen(" + MainActivity.getMainActivityInstance().getClass().getSimpleName() + ", " + screenName + ")");
            firebaseAnalytics.setCurrentScreen(MainActivity.getMainActivityInstance(), screenName, null);
        }
    }

    public void sendPageView(String page, String section) {
        // Page and section are joined with a trailing slash, so "/home/" and "stations" give
        // "/home/stations/".
        sendPageView(new StringBuilder(page).append(section).append("/").toString());
    }

    public void sendPageView(String page, String section, String id) {
        // Adds the id as a further segment, so "/brand/", "abc" and "12" give "/brand/abc/12/".
        sendPageView(new StringBuilder(page).append(section).append("/").append(id).append("/").toString());
    }

    // <editor-fold desc="Constants">
    public static class Action {
        public static final String AUTO_START = "auto start";
        public static final String CAR_MODE = "car mode";
        public static final String CAST = "cast";
        public static final String CLOSE = "close";
        public static final String DELETE = "delete";
        public static final String DRAWER = "drawer";
        public static final String FORGOT_PASSWORD = "forgot password";
        public static final String HEADPHONES = "headphones";
        public static final String HQ_AUDIO = "hq audio";
        public static final String LATER = "later";
        public static final String LOGGED_IN = "logged in";
        public static final String MESSAGE_STUDIO = "message studio";
        public static final String OPEN = "open";
        public static final String PLAY = "play";
        public static final String PLAYLIST = "playlist";
        public static final String REGION_SELECTION = "region selection";
        public static final String REGISTERED = "registered";
        public static final String REORDER = "reorder";
        public static final String ROUTES = "routes";
        public static final String SESSION_DURATION = "session duration";
        public static final String SESSION_START = "session start";
        public static final String SHARE = "share";
        public static final String SKIPPED = "skipped";
        public static final String SLEEP_TIMER = "sleep timer";
        public static final String STREAM_DURATION = "stream duration";
        public static final String STREAM_ERROR = "stream error";
        public static final String STREAM_START = "stream start";
        public static final String STREAM_STOP = "stream stop";
        public static final String TAB = "tab";
        public static final String TIMEOUT = "timeout";

        /**
         * The protected constructor keeps these constant holders from being created outside the
         * package or subclasses.
         */
        protected Action(){}
    }

    public static class Category {
        public static final String ADVERT = "advert";
        public static final String BOX_SET = "box set";
        public static final String DRAWER = "drawer";
        public static final String FEED = "feed";
        public static final String HARDWARE = "hardware";
        public static final String LISTEN_AGAIN = "listen again";
        public static final String LOGIN = "login";
        public static final String MENU = "menu";
        public static final String PODCAST = "podcast";
        public static final String QUEUE = "queue";
        public static final String SESSION = "session";
        public static final String SETTINGS = "settings";
        public static final String STATION_LIST = "station list";
        public static final String STREAM = "stream";

        protected Category(){}
    }

    /**
     * Bundle keys under which sendEvent stores the category, label and value of each event.
     */
    public static class FirebaseAnalyticsParam {

        public static final String CATEGORY = "category";
        public static final String LABEL = "label";
        public static final String VALUE = "value";

        protected FirebaseAnalyticsParam(){}
    }

    public static class Label {
        public static final String ANDROID_AUTO = "Android Auto";
        public static final String CLOSE = "close";
        public static final String DETECTED = "detected";
        public static final String HOME = "home";
        public static final String INSTREAM = "instream";
        public static final String INTERSTITIAL = "interstitial";
        public static final String LATER = "later";
        public static final String OFF = "off";
        public static final String ON = "on";
        public static final String OPEN = "open";
        public static final String PLAY_ALL = "play all";
        public static final String PODCASTS = "podcasts";
        public static final String SETTINGS = "settings";
        public static final String SHOWS = "shows";

        protected Label(){}
    }

    /**
     * Page pieces for sendPageView; most start and end with a slash so they can be joined
     * directly, BRAND_SHOWS has none, and WEB ends with "?url=" so a URL can be appended.
     */
    public static class ScreenUrl {
        public static final String BOX_SET = "/boxset/";
        public static final String BRAND = "/brand/";
        public static final String BRAND_SHOWS = "shows";
        public static final String CAR_MODE = "/carmode/";
        public static final String DRAWER = "/drawer/";
        public static final String HOME_STATIONS = "/home/stations/";
        public static final String HOME = "/home/";
        public static final String INSTREAM = "/instream/";
        public static final String INTERSTITIAL = "/interstitial/";
        public static final String LISTEN_AGAIN = "/listenagain/";
        public static final String LOGIN_CONSENT = "/login/register/consent/";
        public static final String LOGIN_FORGOT_PASSWORD = "/login/password/forgot/";
        public static final String LOGIN_PASSWORD = "/login/password/";
        public static final String LOGIN_REGISTER = "/login/register/";
        public static final String LOGIN = "/login/";
        public static final String PODCAST = "/podcast/";
        public static final String QUEUE = "/queue/";
        public static final String SETTINGS = "/settings/";
        public static final String SHOWS = "/shows/";
        public static final String SLEEP_TIMER = "/sleeptimer/";
        public static final String WEB = "/web/?url=";

        protected ScreenUrl(){}
    }
    // </editor-fold>
}
