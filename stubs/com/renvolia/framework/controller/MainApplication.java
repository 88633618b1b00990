/* Stand-in for the app framework's application base: loads the app config (URL, else the bundled raw resource)
   and reports the start-up status, binds the streaming and on-demand services and drives them, hands their audio
   events to the app and its listeners, keeps the settings, the saved on-demand progress, the network monitor and
   the foreground state. */
package com.renvolia.framework.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.model.okhttp3.SharedSettingsManager;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainApplication extends Application implements Observer, AudioEventListener, StreamingApplication {

    public interface FrameworkInitialisedListener {
        void onFrameworkInitialised(InitStatus status, Object data);
    }

    public enum InitStatus {
        STATUS_INITIALISED, STATUS_OTA_UPDATE_AVAILABLE, STATUS_NO_NETWORK, STATUS_FORCE_UPDATE, STATUS_DISABLED, STATUS_TIMEOUT
    }

    public static MainApplication theApp;

    protected MainApplication app;
    public Handler handler;

    public Settings settings = new Settings();
    /** The app config; sections and keys as in ConfigFeed. The framework reads section "framework". */
    public ConfigFeed config = new ConfigFeed();
    public String appId;
    public String appName;
    public boolean frameworkInitialised;
    public Location currentLocation;
    public Station currentStation;
    public OnDemandItem currentOnDemand;
    /** Notifies a Boolean (true on Wi-Fi) whenever the connectivity changes. */
    public Observable monitor;
    public Analytics analytics;
    public AudioManager audioManager;

    public StreamingService.StreamingServiceBinder streamingServiceBinder;
    public OnDemandService.OnDemandServiceBinder onDemandServiceBinder;

    public Class introActivityClass;
    public boolean useNewNotificationBehaviour = true;
    public boolean showNewNotificationInForeground;
    public boolean androidAutoEnabled;

    public String chromecastApplicationId;
    public Class chromecastServiceClass;
    public JSONObject customChromecastData;

    private Class streamingServiceClass;
    private Class onDemandServiceClass;
    private Class remoteControlClass;
    private String configUrl;
    private int configResId;
    private boolean configFromResource;
    private FrameworkInitialisedListener initListener;
    private boolean streamingBound;
    private boolean onDemandBound;

    private String userAgent;
    private int aacMetadataOffsetMs;
    private int ffmpegMetadataOffsetMs;
    private int retryTimeoutMs = -1;
    private int maxRetryCount;
    private boolean highQualityOnMobileData;

    private final List<AudioEventListener> audioEventListeners = new CopyOnWriteArrayList<>();
    private OnDemandInfoManager infoManager;
    private boolean foreground;
    private int startedActivities;
    private long sessionStartMs;
    private long sessionEndMs;

    public MainApplication() {
        theApp = this;
        app = this;
        handler = new Handler(Looper.getMainLooper());
    }

    public static MainApplication getInstance() {
        return theApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appName = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
        settings.load(this, getPackageName());
        analytics = new Analytics(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        infoManager = new OnDemandInfoManager(this);
        NetworkMonitor networkMonitor = new NetworkMonitor();
        monitor = networkMonitor;
        registerReceiver(networkMonitor.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) setForeground(true);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (startedActivities > 0 && --startedActivities == 0) setForeground(false);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                refreshLocation();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public Context getContext() {
        return this;
    }

    //+ Set-up and start-up ---------------------------------------------------------------------

    public void setStreamingService(Class serviceClass) {
        streamingServiceClass = serviceClass;
    }

    public void setOnDemandService(Class serviceClass) {
        onDemandServiceClass = serviceClass;
    }

    /** The receiver that the notification buttons send their actions to. */
    public void setRemoteControl(Class receiverClass) {
        remoteControlClass = receiverClass;
    }

    public Class getRemoteControlClass() {
        return remoteControlClass;
    }

    public void setIntroActivityClass(Class activityClass) {
        introActivityClass = activityClass;
    }

    public void setConfigLocation(String url, int rawResId) {
        configUrl = url;
        configResId = rawResId;
    }

    /**
     * Binds the player services and loads the app config; the listener then gets the start-up status on the main
     * thread. Config section "framework" may hold disabled ("true"), minVersionCode, and latestVersionCode with
     * apkUrl (an update offered as JSON {"versionCode", "url"}).
     */
    public void initFramework(FrameworkInitialisedListener listener) {
        initListener = listener;
        bindServices();
        refreshLocation();
        configFromResource = false;
        config.stopFeed();
        config.deleteObserver(this);
        config.addObserver(this);
        config.setUpdateInterval(-1);
        config.setMaxLoadErrors(0);
        config.setBackgroundUpdate(true);
        config.setCache(this, true);
        config.setHTTPAuthorization(SharedSettingsManager.getInstance().getConfigUsername(), SharedSettingsManager.getInstance().getConfigPassword());
        if (configUrl != null) {
            config.setUrl(configUrl);
            config.startFeed();
        } else if (configResId != 0) {
            configFromResource = true;
            config.loadFromResource(this, configResId);
        } else {
            frameworkReady();
        }
    }

    private void configLoaded() {
        long versionCode = 0;
        try {
            versionCode = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("versionCode: " + e.getMessage());
        }
        if ("true".equalsIgnoreCase(config.getValue("framework", "disabled"))) {
            reportInit(InitStatus.STATUS_DISABLED, null);
        } else if (number(config.getValue("framework", "minVersionCode")) > versionCode) {
            reportInit(InitStatus.STATUS_FORCE_UPDATE, null);
        } else if (number(config.getValue("framework", "latestVersionCode")) > versionCode && config.hasValue("framework", "apkUrl")) {
            JSONObject update = new JSONObject();
            try {
                update.put("versionCode", number(config.getValue("framework", "latestVersionCode")));
                update.put("url", config.getValue("framework", "apkUrl"));
            } catch (Exception e) {
                Log.e("OTA: " + e.getMessage());
            }
            reportInit(InitStatus.STATUS_OTA_UPDATE_AVAILABLE, update);
        } else {
            checkChromecast();
            frameworkReady();
        }
    }

    private void frameworkReady() {
        frameworkInitialised = true;
        reportInit(InitStatus.STATUS_INITIALISED, null);
    }

    private void reportInit(InitStatus status, Object data) {
        FrameworkInitialisedListener listener = initListener;
        initListener = null;
        Log.d("Framework start-up: " + status);
        if (listener != null) listener.onFrameworkInitialised(status, data);
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The framework's own cast start-up: the cast stand-in is set up when an application id is known. */
    protected void checkChromecast() {
        if (chromecastApplicationId != null) AimChromecast.getInstance().initialise(this, chromecastApplicationId, chromecastServiceClass);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable != config || initListener == null) return;
        if (!(data instanceof Exception)) configLoaded();
        else if (!configFromResource && configResId != 0) {
            configFromResource = true;
            config.loadFromResource(this, configResId);
        } else {
            reportInit(Utils.isNetworkConnected(this) ? InitStatus.STATUS_TIMEOUT : InitStatus.STATUS_NO_NETWORK, null);
        }
    }

    private void bindServices() {
        if (streamingServiceClass != null && !streamingBound) {
            streamingBound = bindService(new Intent(this, streamingServiceClass), streamingConnection, Context.BIND_AUTO_CREATE);
        }
        if (onDemandServiceClass != null && !onDemandBound) {
            onDemandBound = bindService(new Intent(this, onDemandServiceClass), onDemandConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private final ServiceConnection streamingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof StreamingService.StreamingServiceBinder) streamingServiceBinder = (StreamingService.StreamingServiceBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            streamingServiceBinder = null;
        }
    };

    private final ServiceConnection onDemandConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof OnDemandService.OnDemandServiceBinder) onDemandServiceBinder = (OnDemandService.OnDemandServiceBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onDemandServiceBinder = null;
        }
    };

    /** Teardown: unbinds the services and leaves the framework uninitialised. */
    public void clean() {
        if (streamingBound) unbindService(streamingConnection);
        if (onDemandBound) unbindService(onDemandConnection);
        streamingBound = false;
        onDemandBound = false;
        streamingServiceBinder = null;
        onDemandServiceBinder = null;
        config.stopFeed();
        frameworkInitialised = false;
    }

    /** Stops both players, removes their notifications and cleans up. */
    public void exit() {
        stopStreaming();
        stopOnDemand();
        hideStreamingNotification();
        hideOnDemandNotification();
        clean();
    }

    /** The last known location, when the app may read it. */
    private void refreshLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (currentLocation == null || location.getTime() > currentLocation.getTime())) currentLocation = location;
            }
        } catch (SecurityException e) {
            Log.e("Location: " + e.getMessage());
        }
    }

    //+ Player settings -------------------------------------------------------------------------

    public void setMetadataOffset(int aacOffsetMs, int ffmpegOffsetMs) {
        aacMetadataOffsetMs = aacOffsetMs;
        ffmpegMetadataOffsetMs = ffmpegOffsetMs;
    }

    /** How long stream metadata waits before it is announced, for AAC streams or other ones. */
    public int getMetadataOffsetMs(boolean aac) {
        return aac ? aacMetadataOffsetMs : ffmpegMetadataOffsetMs;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /** Milliseconds between reconnection attempts of a failed stream; negative for the default. */
    public void setRetryTimeout(int ms) {
        retryTimeoutMs = ms;
    }

    public int getRetryTimeout() {
        return retryTimeoutMs;
    }

    /** Reconnection attempts of a failed stream before ERROR is reported. */
    public void setMaxRetryCount(int count) {
        maxRetryCount = count;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setUseNewNotificationBehaviour(boolean useNew) {
        useNewNotificationBehaviour = useNew;
    }

    public void setHighQualityOnMobileData(boolean hq) {
        highQualityOnMobileData = hq;
    }

    public boolean isHighQualityOnMobileData() {
        return highQualityOnMobileData;
    }

    //+ Audio events ----------------------------------------------------------------------------

    public void addAudioEventListener(AudioEventListener listener) {
        if (listener != null && !audioEventListeners.contains(listener)) audioEventListeners.add(listener);
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        audioEventListeners.remove(listener);
    }

    /** Hands a player event to the app first, then to the listeners. */
    public void dispatchAudioEvent(AudioEvent event) {
        audioEventReceived(event);
        for (AudioEventListener listener : audioEventListeners) {
            if (listener != this) listener.audioEventReceived(event);
        }
    }

    @Override
    public void audioEventReceived(AudioEvent event) {
    }

    //+ Live stream -----------------------------------------------------------------------------

    public StreamingService getStreamingService() {
        return streamingServiceBinder == null ? null : streamingServiceBinder.getStreamingService();
    }

    public void initStream(String name, String description, String hqUrl, String lqUrl, boolean hq, boolean playing) {
        initStream(new Station(name, description, hqUrl, lqUrl, null, null, null), hq, playing);
    }

    /** Sets the stream the next start plays; while playing another station with playing set, switches to it. */
    public void initStream(Station station, boolean hq, boolean playing) {
        currentStation = station;
        StreamingService service = getStreamingService();
        if (service == null) {
            Log.e("initStream: the streaming service is not bound");
            return;
        }
        service.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
        service.initStream(station, hq, playing);
    }

    @Override
    public void startStreaming() {
        StreamingService service = getStreamingService();
        if (service != null) service.startStreaming();
        else Log.e("startStreaming: the streaming service is not bound");
    }

    @Override
    public void stopStreaming() {
        StreamingService service = getStreamingService();
        if (service != null) service.stopStreaming();
    }

    @Override
    public boolean isPlaying() {
        StreamingService service = getStreamingService();
        return service != null && service.isPlaying();
    }

    //+ On demand -------------------------------------------------------------------------------

    public OnDemandService getOnDemandService() {
        return onDemandServiceBinder == null ? null : onDemandServiceBinder.getOnDemandService();
    }

    public void initOnDemand(OnDemandItem item) {
        initOnDemand(new OnDemandItem[]{item}, 0, false);
    }

    public void initOnDemand(OnDemandItem[] items, int selectedIdx, boolean playing) {
        initOnDemand(new ArrayList<>(Arrays.asList(items)), selectedIdx, playing);
    }

    /** Sets the playlist and its selected item; while another item plays with playing set, switches to it. */
    public void initOnDemand(ArrayList<OnDemandItem> items, int selectedIdx, boolean playing) {
        currentOnDemand = items.get(selectedIdx);
        if (onDemandServiceBinder == null) {
            Log.e("initOnDemand: the on-demand service is not bound");
            return;
        }
        onDemandServiceBinder.setSelectedStreamList(items, selectedIdx, playing);
        onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
    }

    /** Plays the selected item from where it was left. */
    public void startOnDemand() {
        OnDemandService service = getOnDemandService();
        if (service != null) service.resume();
    }

    public void startOnDemand(int startMs) {
        OnDemandService service = getOnDemandService();
        if (service != null) service.start(startMs);
        else Log.e("startOnDemand: the on-demand service is not bound");
    }

    public void stopOnDemand() {
        OnDemandService service = getOnDemandService();
        if (service != null) service.stop();
    }

    public void pauseResumeOnDemand() {
        OnDemandService service = getOnDemandService();
        if (service != null) service.pauseResume();
    }

    /** Playing or buffering. */
    public boolean isOnDemandPlaying() {
        OnDemandService service = getOnDemandService();
        return service != null && service.isPlaying();
    }

    public boolean isOnDemandPaused() {
        OnDemandService service = getOnDemandService();
        return service != null && service.isPaused();
    }

    public void seekOnDemand(int ms) {
        OnDemandService service = getOnDemandService();
        if (service != null) service.seek(ms);
    }

    public void nextOnDemand() {
        OnDemandService service = getOnDemandService();
        if (service != null) service.processNextRequest();
    }

    public void previousOnDemand() {
        OnDemandService service = getOnDemandService();
        if (service != null) service.processPreviousRequest();
    }

    public int getOnDemandPosition() {
        OnDemandService service = getOnDemandService();
        return service == null ? 0 : service.getPosition();
    }

    public int getOnDemandDuration() {
        OnDemandService service = getOnDemandService();
        return service == null ? 0 : service.getDuration();
    }

    public int getOnDemandPlaylistIdx() {
        OnDemandService service = getOnDemandService();
        return service == null ? 0 : service.getPlaylistIdx();
    }

    /** The saved position and duration of an item, or null. */
    public OnDemandInfo getOnDemandInfo(String id) {
        return infoManager == null ? null : infoManager.getOnDemandInfo(id);
    }

    //+ Notifications and remote control --------------------------------------------------------

    public void updateStreamingNotification(int smallIcon, String imageUrl, String title, String text) {
        StreamingService service = getStreamingService();
        if (service != null) service.setNotificationContent(smallIcon, imageUrl, title, text, null);
    }

    public void updateOnDemandNotification(int smallIcon, String imageUrl, String title, String description, String stationName) {
        OnDemandService service = getOnDemandService();
        if (service != null) service.setNotificationContent(smallIcon, imageUrl, title, description, stationName);
    }

    /** The lock-screen and notification artwork of the live stream. */
    public void updateStreamingRemoteControl(Bitmap art) {
        StreamingService service = getStreamingService();
        if (service != null) service.setArtwork(art);
    }

    public void updateStreamingRemoteControl(String imageUrl) {
        StreamingService service = getStreamingService();
        if (service != null) service.setArtworkUrl(imageUrl);
    }

    public void updateOnDemandRemoteControl(String imageUrl) {
        OnDemandService service = getOnDemandService();
        if (service != null) service.setArtworkUrl(imageUrl);
    }

    public void hideStreamingNotification() {
        StreamingService service = getStreamingService();
        if (service != null) service.hideNotification();
    }

    public void hideOnDemandNotification() {
        OnDemandService service = getOnDemandService();
        if (service != null) service.hideNotification();
    }

    public void setLiveNotificationColorized(boolean colorized, boolean applyNow) {
        StreamingService service = getStreamingService();
        if (service != null) service.setNotificationColorized(colorized, applyNow);
    }

    /** A "#RRGGBB" colour. */
    public void setLiveNotificationColor(String color) {
        StreamingService service = getStreamingService();
        if (service != null) service.setNotificationColor(color);
    }

    public void setCCNotificationColorized(boolean colorized, boolean applyNow) {
        AimChromecast.getInstance().setNotificationColorized(colorized, applyNow);
    }

    public void setCCNotificationColor(String color) {
        AimChromecast.getInstance().setNotificationColor(color);
    }

    //+ Foreground ------------------------------------------------------------------------------

    /** Called when the first activity starts (true) and when the last one stops (false). */
    public void setForeground(boolean foreground) {
        if (foreground && !this.foreground) sessionStartMs = System.currentTimeMillis();
        if (!foreground && this.foreground) sessionEndMs = System.currentTimeMillis();
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    /** The length of the current foreground session, or of the last one while in the background. */
    public long getSessionDurationSecs() {
        if (sessionStartMs == 0) return 0;
        return ((foreground ? System.currentTimeMillis() : sessionEndMs) - sessionStartMs) / 1000;
    }

    private final class NetworkMonitor extends Observable {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setChanged();
                notifyObservers(Boolean.valueOf(Utils.isNetworkWiFi(context)));
            }
        };
    }
}
