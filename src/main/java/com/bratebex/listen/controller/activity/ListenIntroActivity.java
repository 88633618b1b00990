/*
 * Runs app startup from a launch screen: it records any deep link from the launching intent, then
 * drives a chain of asynchronous steps before handing off to a login or main activity. Framework
 * init reports back through onFrameworkInitialised, app init through onAppInitialised, and feed
 * results through update, and each callback starts the next step. The order is framework, app,
 * metadata offsets, location permission, init feed, then the blocks and shows feeds together. When
 * both of those feeds have reported, checkFeedsLoaded picks the current station, may show an
 * interstitial ad, and calls onInitialised, which routes to the next screen. Two handler timers
 * bound the wait, and the startupFailed and adDisplayed flags let only the first failure screen,
 * or the first ad outcome, move things on.
 */
package com.bratebex.listen.controller.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.utils.Utils;

import java.util.Observable;

import org.json.JSONObject;

/**
 * Registered as the listener for framework init, app init and message dialogs; the getter hooks
 * below feed setupFramework, and a subclass can override them to supply its own classes, URLs and
 * ids.
 */
public class ListenIntroActivity extends FrameworkActivity implements MainApplication.FrameworkInitialisedListener, MessageDialogFragment.MessageDialogListener, ListenMainApplication.AppInitialisedListener {

    private static final String TAG = "ListenIntroActivity";

    /**
     * Fallback limit for init feed attempts when the global config has no parseable
     * initRetryCount; retryInitFeed shows how the count is applied.
     */
    private static final int DEFAULT_MAX_INIT_RETRY_COUNT = 3;

    /**
     * Application singleton, set in onCreate from ListenMainApplication.getInstance(); most steps
     * here read feeds and settings through it.
     */
    protected ListenMainApplication listenApp;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code fall through the switch and are ignored.
     */
    private final static int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1000;

    private static final int LOCATION_CHECK_TIMEOUT_MSEC = 5000;

    /**
     * How long loadInterstitialAd waits for the ad to load or fail before cancelAdCheckTask moves
     * startup on without it.
     */
    private final static int AD_CHECK_TIMEOUT_MSEC = 10000;
    /**
     * Multiplied by 1000L in setInitTimer to give a 60000 ms delay; the long literal keeps the
     * product in long arithmetic.
     */
    private final static int INIT_TIMEOUT_SECS = 60;

    /**
     * Created anew on each loadInterstitialAd run that has an ad id; its listener calls show()
     * once the ad has loaded.
     */
    private PublisherInterstitialAd mPublisherInterstitialAd;

    /**
     * Hook read by setupFramework; it and the others down to getDefaultConfigRes return null here,
     * or 0 for the config resource id, until a subclass overrides them.
     */
    public Class getStreamingService() {
        return null;
    }

    public Class getOnDemandService() {
        return null;
    }

    public String getConfigUrl() {
        return null;
    }

    public Class getIntroActivity() {
        return null;
    }

    public Class getStreamingIntentReceiver() {
        return null;
    }

    public Class getOnDemandIntentReceiver() {
        return null;
    }

    public String getAppId() {
        return null;
    }

    public int getDefaultConfigRes() {
        return 0;
    }

    /**
     * Finishes this screen when the clear-stack broadcast arrives; it is registered at the end of
     * onCreate and unregistered in onDestroy, and the two calls must stay paired because
     * unregistering a receiver that was never registered throws.
     */
    BroadcastReceiver clearActivityStackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ListenIntroActivity.this.finish();
        }
    };

    /**
     * Reached from onAppInitialised: it reads two integer delays from the misc section of the
     * config, passes them to setMetadataOffset, then starts the location check that leads to the
     * init feed. Nothing happens if either application reference is null.
     */
    protected void startMainActivity() {
        Log.d(TAG, "startMainActivity()");
        if (listenApp != null && app != null) {
            try {
                int aacDecoderMetadataDelay = Integer.parseInt(app.config.getValue("misc", "aacDecoderMetadataDelay"));
                int ffmpegDecoderMetadataDelay = Integer.parseInt(app.config.getValue("misc", "ffmpegDecoderMetadataDelay"));
                app.setMetadataOffset(aacDecoderMetadataDelay, ffmpegDecoderMetadataDelay);
            } catch (Exception e) {
                // Any failure, such as a missing value or non-numeric text making parseInt throw,
                // sets both offsets to 10000 together, even when only one of the two values was
                // bad.
                app.setMetadataOffset(10000, 10000);
            }

            checkLocationPermission();
        }
    }

    /**
     * One-shot guard for the ad path: whichever of load failure, ad close or the ad timeout sets
     * it first calls onInitialised, and the later ones do nothing.
     */
    private boolean adDisplayed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "DEEP onCreate ()");
        super.onCreate(savedInstanceState);

        listenApp = ListenMainApplication.getInstance();

        Intent intent = getIntent();
        if (intent.getData() != null) {
            Log.d(TAG, "DEEP Starting from intent (" + intent.getData().toString() + ")");
            String scheme = intent.getData().getScheme();
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                DeepLinkManager.getInstance().setUniversalLinkId(getIntent().getData().getPath());
            } else {
                DeepLinkManager.getInstance().setLink(getIntent().getData());
            }
        } else if (intent.hasExtra("url") || intent.hasExtra("app_url")) {      // Check for deeplink in intent (Notification)
            Log.d(TAG, "DEEP Starting from intent (Notification)");
            // Notification launch: "url" is preferred, and "app_url" is read only when "url" is
            // absent.
            String url = intent.getStringExtra("url");
            if (url == null) {
                url = intent.getStringExtra("app_url");
            }
            Log.d(TAG, "DEEP url: " + url);
            DeepLinkManager.getInstance().setLink(Uri.parse(url));
        } else {
            Log.d(TAG, "DEEP else");
        }

        Log.d(TAG, "DEEP listenApp.frameworkInitialised: " + listenApp.frameworkInitialised);

        // When the framework was already initialised, the whole startup chain is skipped and the
        // intro layout is never set; startListening goes straight to login or the main screen.
        if (listenApp.frameworkInitialised) {
            startListening();
        } else {
            // Without a network connection neither the framework nor the feeds are started, and
            // NoInternetActivity is shown instead.
            if (Utils.isNetworkConnected(this)) {
                setContentView(R.layout.activity_intro);

                TextView txtVersion = findViewById(R.id.txtVersion);
                txtVersion.setText("");
                // setupFramework starts asynchronous init whose result arrives in
                // onFrameworkInitialised; migrateUserId runs right after it and does not wait for
                // that result.
                setupFramework();
                migrateUserId();
            } else {
                startNoInternetActivity();
            }
        }

        // register to receive the "clear activity" stack broadcast
        IntentFilter filter = new IntentFilter();
        // Registered on every path, including the no-network and already-initialised ones, so
        // onDestroy can always unregister it.
        filter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
        registerReceiver(clearActivityStackReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister "clear activity" stack broadcast receiver
        unregisterReceiver(clearActivityStackReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //+ ----------------------------------------------------------------------------------------
    // Handle location permission (Android 6+)
    //+ ----------------------------------------------------------------------------------------

    private boolean permissionChecked = true;

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult()");
        // Set before the branch so the init timer, which keeps re-arming while this is false, can
        // fail startup again once the dialog has been answered.
        permissionChecked = true;
        switch (requestCode) {
            // Granted: checkLocationPermission runs again, now sees the grant and goes on to
            // onLocationPermissionChecked. Denied or cancelled, when the arrays are empty, startup
            // continues without location. Both paths end up starting the init feed.
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    checkLocationPermission();
                } else {
                    // permission denied, carry on without it
                    onLocationPermissionChecked();
                }
                return;
            }
        }
    }

    //+ ----------------------------------------------------------------------------------------
    // MainApplication.FrameworkInitialisedListener
    //+ ----------------------------------------------------------------------------------------

    @Override
    public void onFrameworkInitialised(MainApplication.InitStatus status, Object data) {
        // Only STATUS_INITIALISED moves startup forward; it arms the 60 s init timeout before app
        // init, so a stall anywhere from here to the feeds ends on the no-data screen. The other
        // listed statuses show a dialog or download an update, and unlisted ones are ignored.
        switch (status) {
            case STATUS_INITIALISED:
                setInitTimer();
                listenApp.initApp(this);
                break;
            case STATUS_OTA_UPDATE_AVAILABLE:
                // data is cast to JSONObject only for this status; the other statuses ignore it.
                downloadUpdatedApk((JSONObject) data);
                break;
            case STATUS_NO_NETWORK:
                showNetworkErrorDialog();
                break;
            case STATUS_FORCE_UPDATE:
                showForceUpdateDialog();
                break;
            case STATUS_DISABLED:
                showDisabledDialog();
                break;
            case STATUS_TIMEOUT:
                showTimeoutDialog();
                break;

        }
    }

    //+ ----------------------------------------------------------------------------------------
    // ListenMainApplication.AppInitialisedListener
    //+ ----------------------------------------------------------------------------------------

    @Override
    public void onAppInitialised() {
        // App init is done; startMainActivity continues with metadata offsets and the location
        // check rather than opening the main screen directly.
        startMainActivity();
    }

    private void setupFonts() {
        if (this.listenApp == null) {
            return;
        }

        this.listenApp.setupFonts();
    }

    protected void setupFramework() {
        // Copies the hook values into the application before initFramework runs, so it has the
        // services, remote control receiver, app id, intro class and config location to work with.
        listenApp.setStreamingService(getStreamingService());
        listenApp.setOnDemandService(getOnDemandService());
        listenApp.setRemoteControl(getStreamingIntentReceiver());
        listenApp.appId = getAppId();
        listenApp.setIntroActivityClass(getIntroActivity());
        listenApp.setConfigLocation(getConfigUrl(), getDefaultConfigRes());

        this.setupFonts();

        // Passes this as the FrameworkInitialisedListener; the outcome comes back in
        // onFrameworkInitialised.
        listenApp.initFramework(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // For the init feed, deleteObservers removes every observer, so each report is handled
        // once and a retry must register again, which retryInitFeed does by passing this to
        // startInitFeed. An Exception payload is retried; parsed data without error starts the
        // blocks and shows feeds together, and anything else ends on the no-data screen.
        super.update(observable, data);

        // handle feeds and update UI from main thread
        if (observable == listenApp.initFeed) { // my init feed has been updated
            Log.d(TAG, "observable == listenApp.initFeed");
            listenApp.initFeed.deleteObservers();
            if (data instanceof Exception) {
                retryInitFeed();
            } else {
                if (listenApp.initFeed.dataParsed && !listenApp.initFeed.error) {
                    listenApp.startAppBlocksFeed(this);
                    listenApp.startAppShowsFeed(this);
                } else {
                    stopInitTimer();
                    startNoDataActivity();
                }
            }
        } else if (observable == listenApp.blocksFeed) {
            Log.d(TAG, "observable == listenApp.blocksFeed");
            // Blocks and shows only detach this observer and set their own flag; whichever reports
            // second triggers the rest of startup in checkFeedsLoaded.
            listenApp.blocksFeed.deleteObserver(this);
            blocksLoaded = true;
            checkFeedsLoaded();
        } else if (observable == listenApp.showsFeed) {
            Log.d(TAG, "observable == listenApp.showsFeed");
            listenApp.showsFeed.deleteObserver(this);
            showsLoaded = true;
            checkFeedsLoaded();
        }
    }

    /**
     * Set by update as each feed reports; checkFeedsLoaded goes on only once both are true, in
     * either order.
     */
    private boolean blocksLoaded = false;
    private boolean showsLoaded = false;

    private void checkFeedsLoaded() {
        // Station choice: a saved lastPlayedStationId wins, aggregator apps get no initial
        // station, and otherwise the deepLinkDefaultStation value from the global config for the
        // base app id is looked up in the init feed.
        if (blocksLoaded && showsLoaded) {
            listenApp.setAppInitialised(true);

            // Set currentStation
            Log.d(TAG, "LNK appId: " + getAppId());
            Log.d(TAG, "LNK listenApp.settings.contains(\"lastPlayedStationId\"): " + listenApp.settings.contains("lastPlayedStationId"));
            if (listenApp.settings.contains("lastPlayedStationId")) {
                Log.d(TAG, "LNK lastPlayedStationId: " + listenApp.settings.getString("lastPlayedStationId"));
                listenApp.currentStation = listenApp.initFeed.getStation(listenApp.settings.getString("lastPlayedStationId"));
            } else if (listenApp.isAggregator()) {
                Log.d(TAG, "LNK Don't set initial station for aggregator apps");
            } else {
                Log.d(TAG, "LNK deepLinkDefaultStation: " + listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
                listenApp.currentStation = listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
            }

            // Feeds are in, so the 60 s timeout is cancelled before the possibly slow ad step;
            // from here the ad timer bounds the wait.
            stopInitTimer();

            // Check for deferred deep link
            Log.d(TAG, "LNK Check for a deferred deep link");
            Log.d(TAG, "LNK DeepLinkManager.getInstance().hasLink(): " + DeepLinkManager.getInstance().hasLink());
            Log.d(TAG, "LNK listenApp.initFeed.settingsItem.deeplink: " + listenApp.initFeed.settingsItem.deeplink);
            // The deferred link from the init feed settings is used only when no link came from
            // the launch intent, so a link set in onCreate always wins; a parse failure here is
            // swallowed.
            if (!DeepLinkManager.getInstance().hasLink() && listenApp.initFeed.settingsItem.deeplink != null) {
                try {
                    DeepLinkManager.getInstance().setLink(Uri.parse(listenApp.initFeed.settingsItem.deeplink));
                } catch (Exception e) {
                }
            }

            // With no appLanguage in the settings, currentLanguage is left as it was.
            if (listenApp.initFeed.settingsItem.appLanguage != null) {
                listenApp.currentLanguage = listenApp.languagesFeed.getLanguage(listenApp.initFeed.settingsItem.appLanguage);
            }

            // Load interstitial ad before main activity
            if (listenApp.settings.contains("firstRun") && listenApp.initFeed.adCallItem != null && listenApp.initFeed.adCallItem.appAndroidInterstitialAdId != null && !DeepLinkManager.getInstance().hasLink()) {
                // The ad is tried only when the firstRun setting is present, an interstitial ad id
                // exists and no deep link is pending, so a deep-linked launch never waits on an
                // ad; otherwise onInitialised runs at once.
                loadInterstitialAd();
            } else {
                onInitialised();
            }

            // Runs after the chosen branch has been started, not after it finishes, so on the ad
            // path it does not wait for the ad; it reads gdprConsent from the settings.
            SerendipityManager.getInstance().initialise(app.settings.getBoolean("gdprConsent"));

            listenApp.initObleNo();
        }
    }

    //+ ----------------------------------------------------------------------------------------
    // Init feed retries
    //+ ----------------------------------------------------------------------------------------

    private int initRetryCount = 0;

    /**
     * With the default limit of 3, the first failure makes the count 1 and retries, the second
     * makes it 2 and retries, and the third makes it 3 and shows the no-data screen, so the feed
     * is requested three times in all. A missing or non-numeric initRetryCount in the global
     * config keeps the default.
     */
    private void retryInitFeed() {
        Log.d(TAG, "INIT retryInitFeed()");
        // increment the retry count
        initRetryCount += 1;
        Log.d(TAG, "INIT initRetryCount:" + initRetryCount);

        int maxRetryCount = DEFAULT_MAX_INIT_RETRY_COUNT;
        try {
            maxRetryCount = Integer.parseInt(listenApp.globalConfigFeed.getValue("all", "initRetryCount"));
        } catch (Exception e) {
        }

        Log.d(TAG, "INIT maxRetryCount:" + maxRetryCount);
        // check to see if we have retried more than the maximum number of retries
        if (initRetryCount < maxRetryCount) {
            // Schedule the retry operation in a background thread that doesn't lock up the app
            // while we wait
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The 2 s wait happens on a new thread so the UI thread is not blocked;
                    // startInitFeed is then called from that thread with this as observer, which
                    // registers again for the feed result.
                    try {
                        // Wait 2 seconds before retrying
                        Thread.sleep(2000L);
                    } catch (Exception e) {
                    }

                    // Request the init feed again now that we have waited
                    if (listenApp != null) {
                        listenApp.startInitFeed(ListenIntroActivity.this);
                    }
                }
            }).start();

        } else {
            // we've tried the maximum number of times so let the user know its an no data situation
            startNoDataActivity();
        }
    }

    /**
     * Called once per startup: either directly from checkFeedsLoaded or once from the ad path
     * through adDisplayed. It opens the user db and refreshes brand stations, ignoring errors,
     * before routing.
     */
    public void onInitialised() {
        listenApp.userInfoManager.openDb();

        try {
            listenApp.updateCurrentStationBrandStations();
        } catch (Exception ignore) {
        }

        if (thisActivity != null) {
            // Routing order: login when it is required and the user is logged out; login on a
            // firstRun launch when it is enabled, the user is logged out and no deep link is
            // pending; otherwise startListening. A null thisActivity skips routing entirely.
            if (listenApp.isUserLogInRequired() && !listenApp.isUserLoggedIn()) {
                startNextActivity(new Intent(thisActivity, LoginActivity.class));
            } else if (app.settings.contains("firstRun") && !listenApp.isUserLoggedIn() && listenApp.isUserLogInEnabled() && !DeepLinkManager.getInstance().hasLink()) {
                startNextActivity(new Intent(thisActivity, LoginActivity.class));
            } else {
                // The autoplay default is written only when absent, so a stored value is kept:
                // feed autoplay false gives 2, true gives 0, and no settings item gives 0.
                if (!listenApp.settings.contains("autoplay")) {
                    if (listenApp.initFeed.settingsItem != null) {
                        if (!listenApp.initFeed.settingsItem.autoplay) {
                            app.settings.set("autoplay", 2);
                        } else {
                            app.settings.set("autoplay", 0);
                        }
                    } else {
                        app.settings.set("autoplay", 0);
                    }
                }

                // Saved on this path even when autoplay was already present.
                app.settings.save();

                startListening();
            }
        }
    }

    /**
     * Shared end point for onCreate's already-initialised path and for onInitialised, which is why
     * the login-required check appears again here.
     */
    private void startListening() {
        com.renvolia.framework.utils.Log.d("startListening()");

        // Store the current user ID under userIdv9
        app.settings.set("userIdv9", listenApp.getUserId_2());
        // userIdv9 is overwritten with getUserId_2 on every start, replacing any value
        // migrateUserId copied earlier.
        app.settings.save();

        if (listenApp.isUserLogInRequired() && !listenApp.isUserLoggedIn()) {
            startNextActivity(new Intent(thisActivity, LoginActivity.class));
        } else {
            Intent i = new Intent(thisActivity, listenApp.getMainActivityClass());

            // Launch extras, such as the notification url or app_url, are forwarded so the main
            // activity receives the same extras.
            if (getIntent().getExtras() != null) {
                i.putExtras(getIntent().getExtras());
            }

            startNextActivity(i);
        }
    }

    //+ ----------------------------------------------------------------------------------------
    // #ADBANNER
    //+ ----------------------------------------------------------------------------------------

    private void loadInterstitialAd() {
        Log.d("TAR", "loadInterstitialAd()");

        // Arms the 10 s fallback before the load starts, so a load that never reports still
        // reaches onInitialised.
        setAdCheckTimer();

        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "ADS listenApp.initFeed.adCallItem.appAndroidInterstitialAdId: " + listenApp.initFeed.adCallItem.appAndroidInterstitialAdId);
                // Checked again inside the Runnable; with no ad id onInitialised is called
                // straight away.
                if (listenApp.initFeed.adCallItem != null && listenApp.initFeed.adCallItem.appAndroidInterstitialAdId != null) {
                    mPublisherInterstitialAd = new PublisherInterstitialAd(ListenIntroActivity.this);

                    String adUnitId = listenApp.initFeed.adCallItem.appAndroidInterstitialAdId;
                    Log.d(TAG, "ADS adUnitId: " + adUnitId);
                    mPublisherInterstitialAd.setAdUnitId(adUnitId);

                    mPublisherInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();

                            Log.d(TAG, "ADS onAdLoaded()");
                            AnalyticsManager.getInstance().sendPageView("/interstitial/");
                            // Loaded in time: the fallback timer is cancelled and the ad shown,
                            // and startup then waits for onAdClosed. If the timeout already fired,
                            // adDisplayed is true and the close moves nothing on.
                            cancelAdCheckTimer();
                            mPublisherInterstitialAd.show();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            Log.d(TAG, "ADS onAdFailedToLoad(" + errorCode + ")");
                            cancelAdCheckTimer();
                            if (!adDisplayed) {
                                adDisplayed = true;
                                onInitialised();
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();

                            Log.d(TAG, "ADS onAdClosed()");
                            // The adDisplayed check stops a second onInitialised when the timeout
                            // or a load failure got there first; the close event is sent only when
                            // this close is the one that moves startup on.
                            if (!adDisplayed) {
                                AnalyticsManager.getInstance().sendEvent("advert", "close", "interstitial", 0L);
                                adDisplayed = true;
                                onInitialised();
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }
                    });

                    PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                    // When targeted ads are not allowed, the adapter extras bundle carries npa=1,
                    // the AdMob flag for non-personalised ads.
                    if(!listenApp.displayTargetedAds()) {
                        final Bundle extras = new Bundle();
                        extras.putString("npa", "1");

                        Log.d("TAR", "extras.putString(\"npa\", \"1\");");

                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }

                    mPublisherInterstitialAd.loadAd(builder.build());
                } else {
                    Log.d(TAG, "ADS No interstitial ad ID");
                    adDisplayed = true;
                    onInitialised();
                }
            }
        });
    }

    /**
     * Posted by setAdCheckTimer: after 10 s without an answer it moves startup on, unless a
     * listener callback already did.
     */
    private Runnable cancelAdCheckTask = new Runnable() {
        public void run() {
            Log.d(TAG, "ADS cancelAdCheckTask()");
            if (!adDisplayed) {
                adDisplayed = true;
                onInitialised();
            }
        }
    };

    protected void setAdCheckTimer() {
        Log.d(TAG, "ADS setAdCheckTimer()");
        if (handler != null) {
            // Removing first keeps a single pending timeout; with a null handler no timeout is
            // armed at all.
            handler.removeCallbacks(cancelAdCheckTask);
            handler.postDelayed(cancelAdCheckTask, AD_CHECK_TIMEOUT_MSEC);
        }
    }

    protected void cancelAdCheckTimer() {
        Log.d(TAG, "ADS cancelAdCheckTimer()");
        if (handler != null) {
            handler.removeCallbacks(cancelAdCheckTask);
        }
    }

    /**
     * firstRun launches check ACCESS_FINE_LOCATION: a grant continues at once, and on API 23 or
     * later a missing grant opens the request dialog and clears permissionChecked until
     * onRequestPermissionsResult answers. Older API levels and launches without firstRun skip the
     * request, and every branch except the dialog calls onLocationPermissionChecked directly.
     */
    public void checkLocationPermission() {
        Log.d(TAG, "LOC checkLocationPermission()");
        Log.d(TAG, "LOC firstRun: " + app.settings.contains("firstRun"));
        if (app.settings.contains("firstRun")) {
            // Runtime permission requests need API 23 (Marshmallow) or later
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                permissionChecked = true;
                onLocationPermissionChecked();
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    permissionChecked = false;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
                } else {
                    permissionChecked = true;
                    onLocationPermissionChecked();
                }
            }
        } else {
            permissionChecked = true;
            onLocationPermissionChecked();
        }
    }

    public void onLocationPermissionChecked() {
        Log.d(TAG, "LOC onLocationPermissionChecked()");
        // An exception from startInitFeed is only logged; the init timer armed in
        // onFrameworkInitialised is then what ends startup on the no-data screen.
        try {
            if (listenApp != null) {
                listenApp.startInitFeed(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    //+ ----------------------------------------------------------------------------------------
    // Init timeout
    //+ ----------------------------------------------------------------------------------------

    private Runnable onInitTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "onInitTimerTask()");
            // Keep waiting while the location permission dialog is still open
            if (permissionChecked) {
                startNoDataActivity();
            } else {
                setInitTimer();
            }
        }
    };

    protected void setInitTimer() {
        Log.d(TAG, "setInitTimer()");
        if (handler != null) {
            handler.removeCallbacks(onInitTimerTask);
            // 60 * 1000L gives 60000 ms; removing first keeps one pending timeout, so calling this
            // again restarts the full wait.
            handler.postDelayed(onInitTimerTask, INIT_TIMEOUT_SECS * 1000L);
        }
    }

    protected void stopInitTimer() {
        Log.d(TAG, "stopInitTimer()");
        if (handler != null) {
            handler.removeCallbacks(onInitTimerTask);
        }
    }

    //+ ----------------------------------------------------------------------------------------
    // Next activity
    //+ ----------------------------------------------------------------------------------------

    private boolean startupFailed = false;

    /**
     * startupFailed is shared by both failure screens and startNextActivity: the first failure
     * stops the init feed, detaches its observers and starts its screen, and every later failure
     * or normal hand-off is only logged.
     */
    private void startNoInternetActivity() {
        Log.d(TAG, "INIT startNoInternetActivity()");
        if (!startupFailed) {
            startupFailed = true;
            if (listenApp != null && listenApp.initFeed != null) {
                listenApp.initFeed.stopFeed();
                listenApp.initFeed.deleteObservers();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ListenIntroActivity.this, NoInternetActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            Log.e(TAG, "INIT startupFailed = true");
        }
    }

    private void startNoDataActivity() {
        Log.d(TAG, "INIT startNoDataActivity()");
        if (!startupFailed) {
            startupFailed = true;
            if (listenApp != null && listenApp.initFeed != null) {
                listenApp.initFeed.stopFeed();
                listenApp.initFeed.deleteObservers();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ListenIntroActivity.this, NoDataActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            Log.e(TAG, "INIT startupFailed = true");
        }
    }

    /**
     * Normal hand-off to login or the main screen; it does nothing but log once a failure screen
     * has started.
     */
    private void startNextActivity(Intent intent) {
        Log.d(TAG, "INIT startNextActivity()");
        if (!startupFailed) {
            startActivity(intent);
        } else {
            Log.e(TAG, "INIT startupFailed = true");
        }
    }

    // Copy an old integer user ID into the string userIdv9 setting
    private void migrateUserId() {
        // Only an old integer userId is copied, as its decimal string, so 42 becomes "42".
        if (app.settings.contains("userId")) {
            int userId = app.settings.getInt("userId");
            app.settings.set("userIdv9", String.valueOf(userId));
            app.settings.save();
        }
    }

    //+ ----------------------------------------------------------------------------------------
    // Accept hardware key (menu) events
    //+ ----------------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed by returning true, so the superclass never handles it on this
        // screen; all other keys go to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //+ ----------------------------------------------------------------------------------------
    // Deep Linking
    //+ ----------------------------------------------------------------------------------------

    private static final Uri TEST_DEEP_LINK_BASE = Uri.parse("kisapp://");
    /**
     * Sample links in custom schemes: onCreate passes such a non-http(s) URI whole to
     * DeepLinkManager.setLink, and the web form carries its target address percent-encoded in the
     * url query parameter.
     */
    private static final Uri TEST_DEEP_LINK_LEGACY = Uri.parse("kisapp://ki2");
    private static final Uri TEST_DEEP_RADIO = Uri.parse("kisapp://radio/ki1/play");

    // Main nav menu
    private static final Uri TEST_DEEP_LINK_HOME = Uri.parse("kisapp://home");
    private static final Uri TEST_DEEP_LINK_SHOWS = Uri.parse("kisapp://shows");
    private static final Uri TEST_DEEP_LINK_QUEUE = Uri.parse("kisapp://queue");
    private static final Uri TEST_DEEP_LINK_SETTINGS = Uri.parse("kisapp://settings");

    // In app web view (url to open needs to url encoded)
    private static final Uri TEST_DEEP_LINK_WEB = Uri.parse("kisapp://web?url=https%3A%2F%2Fwww.radio.example%2Fkiss%2F");

    // Show pages
    private static final Uri TEST_DEEP_BOX_SET = Uri.parse("kisapp://boxset/kfe");
    private static final Uri TEST_DEEP_PODCAST = Uri.parse("kisapp://podcast/kiss-squad-goals");
    private static final Uri TEST_DEEP_LISTENAGAIN_EPISODE = Uri.parse("kisapp://listenagain/2805/37095378/play/"); // Kiss Breakfast
    private static final Uri TEST_DEEP_BOX_SET_EPISODE = Uri.parse("kisapp://boxset/kfe/315927/play/");  // Kiss FM Exclusive

    // Aggregator
    private static final Uri TEST_DEEP_AGG_ALL_PODCASTS = Uri.parse("rpdapp://podcast/");
    /**
     * Aggregator samples in a second custom scheme, covering list, brand, station and podcast
     * episode forms; the last one uses the first scheme with a radio path.
     */
    private static final Uri TEST_DEEP_AGG_ALL_STATIONS = Uri.parse("rpdapp://radio/");
    private static final Uri TEST_DEEP_AGG_BRAND = Uri.parse("rpdapp://brand/DK_NOVA/");
    private static final Uri TEST_DEEP_AGG_BRAND_SHOWS = Uri.parse("rpdapp://brand/DK_NOVA/shows/");
    private static final Uri TEST_DEEP_AGG_STATION = Uri.parse("rpdapp://the"); // The Rocket
    private static final Uri TEST_DEEP_AGG_PODCAST_PLAY = Uri.parse("rpdapp://podcast/sex-om-dagen/9973182/play/");
    private static final Uri TEST_AGG_DEEP_RADIO = Uri.parse("kisapp://radio/nov/play");
}
