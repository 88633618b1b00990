/*
 * Application-wide controller for a station streaming app that ties feeds, live and on-demand
 * playback, notifications, Chromecast and several third-party SDKs to one shared state. Start-up
 * runs as a chain: initApp starts the global config feed, whose result in update configures
 * APIManager and starts the languages, station-list and optional token feeds. Each finished feed
 * sets a flag, and checkFeedsLoaded calls the AppInitialisedListener once all five flags are true.
 * currentStation, playlist and playlistIdx carry the playback state; the play, changeStation and
 * metadata methods change them and audioEventReceived reads them to send analytics, switch items
 * and restart polling. Login tokens, resume data and user choices persist in the inherited
 * settings store under keys such as userIdv9, xAuthorization and lastPlayedOd.
 */
package com.bratebex.listen.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.MainAggregatorActivity;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.BlocksFeed;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.Language;
import com.bratebex.listen.model.LanguagesFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.LoginMakeTokenFeed;
import com.bratebex.listen.model.LogoutFeed;
import com.bratebex.listen.model.NowPlayingFeed;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.ShowsFeed;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.UserInfoManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.ChromecastMonitor;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.MetaData;
import com.bratebex.listen.utils.SerendipityManager;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.debug.LoggingBehavior;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.norrilor.serendipity.api.Serendipity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvolia.bauernielsen.BauerNielsen;
import com.renvolia.bauernielsen.BauerNielsenProtocol;
import com.renvolia.bauernielsen.ContentMetadata;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastType;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.model.okhttp3.SharedSettingsManager;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEvent.AudioType;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.LogConfig;
import com.renvolia.framework.utils.Utils;
import com.renvolia.framework.view.TypefaceManager;

import io.fabric.sdk.android.Kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Subclasses supply the per-app config resource and URL, the app id and the service, receiver and
 * intro activity classes. Everything else runs on the single instance that getInstance returns by
 * casting the inherited theApp, so subclasses must not create a second application object of
 * another type.
 */
public abstract class ListenMainApplication extends MainApplication implements Observer, BauerNielsenProtocol {

	private static final String TAG = ListenMainApplication.class.getSimpleName();

	/**
	 * Remote global config, fetched with the shared config credentials and cached. When the fetch
	 * reports an exception, update loads GLOBAL_CONFIG_RESOURCE_ID from the bundled raw resources
	 * instead.
	 */
	protected static final String GLOBAL_CONFIG_URL = "https://config.example/startup/stationapps/global_config_9_10.xml";
	protected static final int GLOBAL_CONFIG_RESOURCE_ID = R.raw.bauer_global_config_9_10;
	/**
	 * Bundled languages file that update loads into languagesFeed when the remote languages URL
	 * fails.
	 */
	protected static final int LANGUAGES_RESOURCE_ID = R.raw.languages_9_10;

	/**
	 * Artwork size for cast items; generateChromecastSelectedStreamList rewrites the w and h query
	 * values of each cloned item's image URL to these numbers.
	 */
	public static final int CHROMECAST_IMAGE_WIDTH = 320;
	public static final int CHROMECAST_IMAGE_HEIGHT = 320;

	/**
	 * Polling periods in seconds passed to setUpdateInterval: 15 s for appStationsFeed and
	 * nowPlayingStoppedFeed, 60 s for currentStationFeed and 600 s for blocksFeed. Feeds loaded
	 * once are given -1 instead.
	 */
	public static final int STATIONS_FEED_UPDATE_INTERVAL_SECS = 15;
	public static final int NOW_PLAYING_STATION_FEED_UPDATE_INTERVAL_SECS = 60;
	public static final int BLOCKS_FEED_UPDATE_INTERVAL_SECS = 10*60;

	/**
	 * Last step of the fallback chain in getAudioPreviewLoginMessage, used only when neither the
	 * init feed nor either global config scope supplies a message.
	 */
	public static final String DEFAULT_AUDIO_PREVIEW_LOGIN_MESSAGE = "Sign in or create a free account and play full episodes";

	/**
	 * Callback for the end of start-up; checkFeedsLoaded invokes it once languages, all three
	 * station lists and any pending token refresh are done.
	 */
	public interface AppInitialisedListener {

		void onAppInitialised();
	}

	/**
	 * Opened in onCreate and closed in clean, so it must not be used after clean until onCreate
	 * runs again.
	 */
	public UserInfoManager userInfoManager;

	/**
	 * Source of almost every configurable value here; lookups use three scopes: appId,
	 * APIManager.getBaseAppId() and the shared scope "all".
	 */
	public ConfigFeed globalConfigFeed = new ConfigFeed();

	/**
	 * Holds the stations, brand and settingsItem that most playback and styling methods read; many
	 * callers dereference brandItem and settingsItem directly, so they expect this feed to have
	 * been parsed.
	 */
	public InitFeed initFeed = new InitFeed();

	public LogoutFeed logoutFeed = new LogoutFeed();

	public LanguagesFeed languagesFeed = new LanguagesFeed();

	public NowPlayingFeed nowPlayingFeed = new NowPlayingFeed();

	public ShowsFeed showsFeed = new ShowsFeed();

	public ShowsFeed brandShowsFeed = new ShowsFeed();

	public BlocksFeed blocksFeed = new BlocksFeed();

	/**
	 * Polled every 15 s; besides the station list it provides now-playing data for app stations
	 * through getNowPlayingItem and a name lookup through stationsNameMap.
	 */
	public StationListFeed appStationsFeed = new StationListFeed();

	/**
	 * Loaded once from the aggregator app-stations URL in both app modes; setCurrentStationInfo
	 * searches it for studio e-mail and playlist URLs.
	 */
	public StationListFeed allStationsFeed = new StationListFeed();

	public StationListFeed boxSetStationsFeed = new StationListFeed();

	/**
	 * Polled every 60 s while a live stream plays: started on the first live PLAYING event and
	 * stopped when on-demand playback starts. updateStreamingNotification reads the current
	 * station's entry for show image and info.
	 */
	public StationListFeed currentStationFeed = new StationListFeed();

	/**
	 * Now-playing data for a non-app station while live audio is stopped; nothing subscribes to it
	 * here, and updateStreamingNotification reads it through getItem when live playback is not
	 * running.
	 */
	public NowPlayingFeed nowPlayingStoppedFeed = new NowPlayingFeed();

	/**
	 * Audibles related to what is playing, restarted by startRelatedAudiblesFeed on each play
	 * start and stopped on stop.
	 */
	public AudiblesFeed relatedAudiblesFeed = new AudiblesFeed();

	public LoginMakeTokenFeed makeTokenFeed = new LoginMakeTokenFeed();

	/**
	 * Station for live playback and the fallback for colours, artwork and names; many methods here
	 * dereference it without a null check, so it needs to be set before a stream is started or a
	 * notification is built.
	 */
	public StationItem currentStation = null;

	public StationItem postLoginStation = null;

	/**
	 * Stations the previous/next actions cycle through, filled by
	 * updateCurrentStationBrandStations; previous/next notification buttons appear only when it
	 * holds more than one station.
	 */
	public ArrayList<StationItem> currentBrandStations = new ArrayList<>();

	/**
	 * On-demand queue; an empty playlist means the current content is the live station, a rule
	 * that getStationId, getContentMetaData, setCurrentStationInfo, startRelatedAudiblesFeed and
	 * the network monitor all rely on.
	 */
	public ArrayList<OnDemandItem> playlist = new ArrayList<>();

	/**
	 * Index of the playing item in playlist; NEXT and PREVIOUS events move it, and the on-demand
	 * event handler ignores events while it is not below playlist.size().
	 */
	public int playlistIdx = 0;

	/**
	 * Last on-demand state seen; pauseResumeOnDemand and isAudiblePlaying decide from it.
	 */
	private PlayerState currentOnDemandState = PlayerState.STOPPED;

	/**
	 * Last live state other than METADATA; audioEventReceived uses it to drop repeated BUFFERING,
	 * PLAYING, STOPPED, NEXT and PREVIOUS events.
	 */
	private PlayerState currentStreamingState = PlayerState.STOPPED;

	/**
	 * Set by the first live PLAYING event and cleared on STOPPED or IDLE, so start, stop and
	 * duration analytics go out once per session; updateStreamingNotification does nothing while
	 * it is false.
	 */
	private boolean lastEventStreamStart = false;

	/**
	 * On-demand counterpart of lastEventStreamStart, cleared by STOPPED and PAUSED.
	 */
	private boolean lastEventOnDemandStart = false;

	/**
	 * Shared by live and on-demand sessions; stop handlers subtract it from the current time to
	 * get the listened duration in milliseconds.
	 */
	private long streamStartTime = 0;

	/**
	 * Starts as the installation id and is replaced from a background thread by the platform
	 * advertising id when one is returned.
	 */
	public String androidAdvertisingID = null;

	public Settings locationSettings = new Settings();

	private AppInitialisedListener appInitialisedListener;

	/**
	 * Set by checkFeedsLoaded and cleared by clean; setForeground restarts the blocks and shows
	 * feeds only while it is true.
	 */
	public boolean appInitialised;

	/**
	 * Wi-Fi state from the last network monitor report, compared in update to detect a change
	 * between Wi-Fi and mobile data.
	 */
	private boolean currentNetworkWiFi = false;

	/**
	 * Chosen from languagesFeed with the code "en" once it loads; getLanguageString reads its
	 * strings object by reflection.
	 */
	public Language currentLanguage = null;

	private boolean languagesLoaded = false;

	private boolean allStationsLoaded = false;

	private boolean appStationsLoaded = false;

	private boolean boxSetStationsLoaded = false;

	/**
	 * Starts true so checkFeedsLoaded does not wait when no token refresh is needed; it is false
	 * only while makeTokenFeed is running.
	 */
	private boolean authTokenLoaded = true;

	private boolean promoDisplayed = false;

	private MediaPlayer audioPreviewMediaPlayer = null;

	private MediaPlayer connectionErrorMediaPlayer = null;

	private String loginRedirectUrl = null;

	/**
	 * True after an on-demand PAUSED event so that the following PLAYING does not call
	 * logStreamStart again; PLAYING, STOPPED, NEXT, PREVIOUS and ERROR clear it.
	 */
	private boolean pausedOnDemand = false;

	public boolean keepAppInitialised = false;

	/**
	 * Guards the lock-screen artwork load so it happens once per live buffering cycle; STOPPED,
	 * IDLE, NEXT and PREVIOUS clear it.
	 */
	private boolean liveNotificationUpdated = false;

	private boolean onDemandNotificationUpdated = false;

	/**
	 * Set when a NEXT or PREVIOUS event switches station; further NEXT/PREVIOUS events are ignored
	 * until the new stream reports PLAYING, which prevents rapid presses from skipping several
	 * stations.
	 */
	private boolean blockPreviousNextStationSwitch = false;

	/**
	 * Playlist index of the item whose preview ran out on a cast device, kept while the login
	 * screen is shown.
	 */
	public int pendingAudioPreviewPlaylistIdx = 0;

	/**
	 * Set by handleAudioPreviewExpired; with a cast connection, stopAudioPreviewAudioMessage stops
	 * on-demand playback only while it is true.
	 */
	public boolean pendingAudioPreviewLogin = false;

	public static final int STARTUP_LAST_PLAYED = 0;
	public static final int STARTUP_SILENT = 2;

	/**
	 * Resume positions are moved back by 15 000 ms and dropped to 0 when they fall within this
	 * margin of the end; see getStartPosition.
	 */
	public static final int END_MARKER_MSECS = 15 * 1000 /* seconds */;

	public static final int REWIND_INTERVAL_MSECS = 15 * 1000 /* seconds */;

	/**
	 * Ten hours: 10 * 60 * 60 * 1000 = 36 000 000 ms, which still fits in an int.
	 */
	public static final int DURATION_RESTART_MS = 10 * 60 * 60 * 1000;

	/**
	 * Seek step used for both rewind and forward on on-demand notifications and on the cast
	 * device.
	 */
	public static final int DURATION_30_SECS_MS = 30 * 1000;

	public static final int DURATION_5_MINS_MS = 5 * 60 * 1000;

	public static ListenMainApplication getInstance() {

		return (ListenMainApplication) theApp;
	}

	@Override
	public void onCreate() {

		// Chosen before super.onCreate and before the audio library is set, so the cast version is
		// fixed by the time the base class starts up.
		AimChromecast.castVersion = AimChromecast.CastVersionType.V3;

		super.onCreate();

		StreamingService.setAudioLibrary(AudioService.AudioLibrary.EXO);

		// Log level 0, no muted classes (null) and an empty set of muted packages.
		Log.init(ListenMainApplication.this, new LogConfig() {

			@Override
			public byte getLogLevel() {

				return 0;
			}

			@Override
			public HashSet<Class<?>> getClassesToMute() {

				return null;
			}

			@Override
			public HashSet<String> getPackagesToMute() {

				return new HashSet<>();
			}
		});

		// Kicks off the background advertising-id lookup as early as possible so the value is
		// likely ready before feeds and SDKs need it.
		setAdvertisingId();

		// The Facebook SDK is started and app activation logged only for the package names in this
		// list; other builds skip it.
		if (getPackageName().equals("com.android.abr") || getPackageName().equals("com.cyrolio.kisskube") || getPackageName().equals("com.cyrolio.key103") || getPackageName().equals("com.cyrolio.ghr") || getPackageName().equals("com.cyrolio.magicmyplayer") || getPackageName().equals("uk.co.freeradio") || getPackageName().equals("no.cyrolio.knw") || getPackageName().equals("no.cyrolio.ptf") || getPackageName().equals("no.cyrolio.ron") || getPackageName().equals("radionorge.sbs.radioplay") || getPackageName().equals("no.cyrolio.nkp") || getPackageName().equals("no.sbs.radioplay") || getPackageName().equals("no.cyrolio.rrn") || getPackageName().equals("no.cyrolio.top") || getPackageName().equals("no.cyrolio.vin")) {

			FacebookSdk.sdkInitialize(getApplicationContext());
			AppEventsLogger.activateApp(this);
		}

		// Opens the user database for the lifetime of the application; clean closes it.
		userInfoManager = UserInfoManager.getUserInfoManager(this);
		userInfoManager.openDb();

		Serendipity.with(this);
	}

	protected Kit[] getFabricKits() {

		return new Kit[0];
	}

	/**
	 * Entry point of the start-up chain: resets the progress flags, stores the listener and starts
	 * the global config feed, whose callback in update starts everything else. allStationsLoaded
	 * and boxSetStationsLoaded are not reset here, so on a repeated call they may already be true.
	 */
	public void initApp(AppInitialisedListener listener) {

		languagesLoaded = false;
		appStationsLoaded = false;
		promoDisplayed = false;

		appInitialisedListener = listener;
		// With a null listener the method stops after resetting the flags, so no feeds start and
		// checkFeedsLoaded is never reached.
		if (appInitialisedListener == null) return;

		startGlobalConfigFeed();

		locationSettings.load(this, "LocationSettings");

		// Network changes from the inherited monitor arrive in update, where a switch between
		// Wi-Fi and mobile data restarts a playing live stream.
		monitor.addObserver(this);

		ChromecastMonitor.getInstance().start();

		currentNetworkWiFi = Utils.isNetworkWiFi(this);

		// Retry settings for the base class's networking; a timeout of -1 and up to two retries.
		setRetryTimeout(-1);
		setMaxRetryCount(2);

		ListeningManager.getInstance().init();
	}

	/**
	 * Tears down what initApp and onCreate set up: stops the init and logout feeds, closes the
	 * user database, cleans up BauerNielsen and the Chromecast monitor, and marks the app
	 * uninitialised.
	 */
	@Override
	public void clean() {

		super.clean();

		Log.d("LOG clean()");

		if (initFeed != null) {

			initFeed.stopFeed();
			initFeed.deleteObservers();
			// Clearing dataParsed makes the next init feed run start from an unparsed state rather
			// than reuse the old result.
			initFeed.dataParsed = false;
		}

		if (logoutFeed != null) {

			logoutFeed.stopFeed();
			logoutFeed.deleteObservers();
		}

		userInfoManager.closeDb();

		cleanUpNielsen();

		ChromecastMonitor.getInstance().stop();

		appInitialised = false;
	}

	/**
	 * Restarts the global config fetch with this object as observer; the result and any exception
	 * come back through update.
	 */
	private void startGlobalConfigFeed() {

		Log.d("FCM startGlobalConfigFeed()");

		// Stopping first lets the method be called again without a second fetch running;
		// addObserver on a java.util.Observable ignores an observer that is already registered.
		globalConfigFeed.stopFeed();
		globalConfigFeed.addObserver(this);
		globalConfigFeed.setUpdateInterval(-1);
		globalConfigFeed.setMaxLoadErrors(0);
		globalConfigFeed.setBackgroundUpdate(true);
		globalConfigFeed.clearPostData();
		globalConfigFeed.setCache(this, true);
		globalConfigFeed.setHTTPAuthorization(SharedSettingsManager.getInstance().getConfigUsername(), SharedSettingsManager.getInstance().getConfigPassword());
		globalConfigFeed.setUrl(GLOBAL_CONFIG_URL);
		globalConfigFeed.startFeed();
	}

	public abstract int getConfigResourceId();

	public abstract String getConfigUrl();

	public abstract String getAppId();

	/**
	 * Reads its URL from the global config's shared scope, so it can only run after the global
	 * config has loaded, which is why update starts it.
	 */
	private void startLanguagesFeed() {

		languagesFeed.stopFeed();
		languagesFeed.addObserver(this);
		languagesFeed.setUpdateInterval(-1);
		languagesFeed.setMaxLoadErrors(0);
		languagesFeed.setBackgroundUpdate(true);
		languagesFeed.setCache(this, true);
		languagesFeed.setHTTPAuthorization(SharedSettingsManager.getInstance().getConfigUsername(), SharedSettingsManager.getInstance().getConfigPassword());
		languagesFeed.setUrl(globalConfigFeed.getValue("all", "languageUrl"));
		languagesFeed.startFeed();
	}

	/**
	 * Starts the init feed for the caller's observer, with the user id and any universal link id
	 * in the URL.
	 */
	public void startInitFeed(Observer observer) {

		if (initFeed == null) return;

		android.util.Log.d(TAG, "INIT startInitFeed()");

		String initUrl = APIManager.getInitUrl(currentLocation, getUserId_2(), DeepLinkManager.getInstance().getUniversalLinkId());

		initFeed.stopFeed();
		initFeed.setBackgroundUpdate(true);
		initFeed.addObserver(observer);
		initFeed.setUpdateInterval(-1);
		initFeed.setMaxLoadErrors(0);
		initFeed.clearPostData();

		// A stored user id without an unexpired token means the session cannot be used: the id is
		// deleted and the URL rebuilt without it, which logs the user out.
		if ((getUserId_2() != null) && (getAuthorizationToken() == null)) {

			android.util.Log.e(TAG, "INIT Logged in user has invalid auth token...logging out");

			settings.delete("userIdv9");
			settings.save();

			initUrl = APIManager.getInitUrl(currentLocation, null, DeepLinkManager.getInstance().getUniversalLinkId());
		}

		android.util.Log.d(TAG, "INIT initUrl: " + initUrl + ")");

		initFeed.setUrl(initUrl);
		initFeed.startFeed();
	}

	/**
	 * One-shot now-playing lookup for a URL taken from stream metadata; update detaches this
	 * observer and stops the feed after the first result, then refreshes the UI.
	 */
	public void startNowPlayingFeed(String nowPlayingUrl) {

		Log.d("NOW startNowPlayingFeed()");

		nowPlayingFeed.stopFeed();
		nowPlayingFeed.addObserver(this);
		nowPlayingFeed.setUpdateInterval(-1);
		nowPlayingFeed.setMaxLoadErrors(0);
		nowPlayingFeed.setBackgroundUpdate(true);
		nowPlayingFeed.setCache(this, false);

		Log.d("NOW url: " + nowPlayingUrl);

		nowPlayingFeed.setUrl(nowPlayingUrl);
		nowPlayingFeed.startFeed();
	}

	public void startNowPlayingStoppedFeed(String nowPlayingUrl) {

		Log.d("startNowPlayingStoppedFeed()");

		// Now-playing for app stations comes from appStationsFeed, so this feed is stopped for
		// them, and for no station (an aggregator starts with none). Other stations are polled
		// every 15 s.
		if (isCurrentStationAppStation() || nowPlayingUrl == null)
			stopNowPlayingStoppedFeed();
		else {

			nowPlayingStoppedFeed.stopFeed();
			nowPlayingStoppedFeed.setUpdateInterval(STATIONS_FEED_UPDATE_INTERVAL_SECS);
			nowPlayingStoppedFeed.setMaxLoadErrors(0);
			nowPlayingStoppedFeed.setBackgroundUpdate(true);
			nowPlayingStoppedFeed.setCache(this, false);

			Log.d("url: " + nowPlayingUrl);

			nowPlayingStoppedFeed.setUrl(nowPlayingUrl);
			nowPlayingStoppedFeed.startFeed();
		}
	}

	public void stopNowPlayingStoppedFeed() {

		Log.d("stopNowPlayingStoppedFeed()");

		nowPlayingStoppedFeed.stopFeed();
		nowPlayingStoppedFeed.deleteObservers();
	}

	/**
	 * Loads the shows list once, from the aggregator or brand URL depending on isAggregator;
	 * setForeground calls it each time the app returns to the foreground.
	 */
	public void startAppShowsFeed(Observer observer) {

		Log.d("startShowsFeed()");

		showsFeed.setUpdateInterval(-1);
		showsFeed.setMaxLoadErrors(0);
		showsFeed.setBackgroundUpdate(true);
		showsFeed.setCache(app, true);
		showsFeed.addObserver(observer);

		if (isAggregator()) {

			Log.d("showsUrl: " + APIManager.getAggregatorShowsUrl());

			showsFeed.setUrl(APIManager.getAggregatorShowsUrl());
		} else {

			Log.d("showsUrl: " + APIManager.getShowsUrl());

			showsFeed.setUrl(APIManager.getShowsUrl());
		}

		showsFeed.startFeed();
	}

	/**
	 * Builds the blocks URL from a global config template: the aggregator template gets #REGION#
	 * replaced by the region code, the brand template gets #BRAND_CODE# and #APP_ID# replaced. Any
	 * failure, such as a missing template making replace throw, is logged and leaves the feed
	 * stopped.
	 */
	public void startAppBlocksFeed(Observer observer) {

		Log.d("BLO startAppBlocksFeed()");

		try {

			blocksFeed.stopFeed();
			blocksFeed.setUpdateInterval(BLOCKS_FEED_UPDATE_INTERVAL_SECS);
			blocksFeed.setMaxLoadErrors(0);
			blocksFeed.setBackgroundUpdate(true);
			blocksFeed.addObserver(observer);

			String blocksUrl;

			if (isAggregator()) {

				blocksUrl = globalConfigFeed.getValue("all", "apmRegionBlocksUrl");
				blocksUrl = blocksUrl.replace("#REGION#", globalConfigFeed.getValue(APIManager.getBaseAppId(), "regionCode"));
			} else {

				blocksUrl = globalConfigFeed.getValue("all", "apmBrandBlocksUrl");
				blocksUrl = blocksUrl.replace("#BRAND_CODE#", initFeed.brandItem.getCode());
				blocksUrl = blocksUrl.replace("#APP_ID#", app.appId);
			}

			blocksFeed.setUrl(blocksUrl);

			Log.d("BLO appBlocksUrl: " + blocksUrl);

			blocksFeed.startFeed();

		} catch (Exception e) {

			Log.e("Exception: " + e.getMessage());

			e.printStackTrace();
		}
	}

	/**
	 * Polled every 15 s; update removes this observer after the first result, so later polls
	 * refresh the data without calling back into the start-up logic.
	 */
	private void startAppStationsFeed() {

		Log.d("startAppStationsFeed()");

		appStationsFeed.stopFeed();
		appStationsFeed.setUpdateInterval(STATIONS_FEED_UPDATE_INTERVAL_SECS);
		appStationsFeed.setMaxLoadErrors(0);
		appStationsFeed.setBackgroundUpdate(true);
		appStationsFeed.addObserver(this);

		if (isAggregator()) {

			Log.d("appStationsUrl: " + APIManager.getAggregatorAppStationsUrl());

			appStationsFeed.setUrl(APIManager.getAggregatorAppStationsUrl());
		} else {

			Log.d("appStationsUrl: " + APIManager.getAppStationsUrl());

			appStationsFeed.setUrl(APIManager.getAppStationsUrl());
		}

		appStationsFeed.startFeed();
	}

	/**
	 * Loaded once; it uses the aggregator app-stations URL in both aggregator and brand builds, so
	 * brand builds also get the full station list.
	 */
	private void startAllStationsFeed() {

		Log.d("startAllStationsFeed()");

		allStationsFeed.stopFeed();
		allStationsFeed.setUpdateInterval(-1);
		allStationsFeed.setMaxLoadErrors(0);
		allStationsFeed.addObserver(this);

		Log.d("allStationsUrl: " + APIManager.getAggregatorAppStationsUrl());

		allStationsFeed.setUrl(APIManager.getAggregatorAppStationsUrl());
		allStationsFeed.startFeed();
	}

	/**
	 * Loaded once as part of start-up; its first result sets boxSetStationsLoaded.
	 */
	private void startBoxSetStationsFeed() {

		Log.d("startBoxSetStationsFeed()");

		boxSetStationsFeed.stopFeed();
		boxSetStationsFeed.setUpdateInterval(-1);
		boxSetStationsFeed.setMaxLoadErrors(0);
		boxSetStationsFeed.addObserver(this);

		if (isAggregator()) {

			Log.d("boxSetStationsUrl: " + APIManager.getAggregatorBoxSetStationsUrl());

			boxSetStationsFeed.setUrl(APIManager.getAggregatorBoxSetStationsUrl());
		} else {

			Log.d("boxSetStationsUrl: " + APIManager.getBoxSetStationsUrl());

			boxSetStationsFeed.setUrl(APIManager.getBoxSetStationsUrl());
		}

		boxSetStationsFeed.startFeed();
	}

	/**
	 * Requires currentStation to be non-null because the URL embeds its id; called from the first
	 * live PLAYING event.
	 */
	private void startCurrentStationFeed() {

		Log.d("startCurrentStationFeed()");

		currentStationFeed.stopFeed();
		currentStationFeed.setUpdateInterval(NOW_PLAYING_STATION_FEED_UPDATE_INTERVAL_SECS);
		currentStationFeed.setMaxLoadErrors(0);
		currentStationFeed.setBackgroundUpdate(true);

		if (isAggregator()) {

			Log.d("currentStationsUrl: " + APIManager.getAggregatorCurrentStationUrl(currentStation.getId()));

			currentStationFeed.setUrl(APIManager.getAggregatorCurrentStationUrl(currentStation.getId()));
		} else {

			Log.d("currentStationsUrl: " + APIManager.getCurrentStationUrl(currentStation.getId()));

			currentStationFeed.setUrl(APIManager.getCurrentStationUrl(currentStation.getId()));
		}

		currentStationFeed.startFeed();
	}

	private void stopCurrentStationFeed() {

		Log.d("stopCurrentStationFeed()");

		currentStationFeed.stopFeed();
	}

	/**
	 * Requests a fresh authorisation token for the stored user id; update treats any notification
	 * from this feed as the end of the refresh and checks getAuthorizationToken afterwards.
	 */
	private void startMakeTokenFeed() {

		makeTokenFeed.stopFeed();
		makeTokenFeed.addObserver(this);
		makeTokenFeed.setUpdateInterval(-1);
		makeTokenFeed.setBackgroundUpdate(true);
		makeTokenFeed.setMaxLoadErrors(0);
		makeTokenFeed.setCache(this, true);
		makeTokenFeed.setHTTPAuthorization(SharedSettingsManager.getInstance().getConfigUsername(), SharedSettingsManager.getInstance().getConfigPassword());

		Log.d("AUTH makeTokenUrl: " + APIManager.getMakeTokenUrl(settings.getString("userIdv9")));

		makeTokenFeed.setUrl(APIManager.getMakeTokenUrl(settings.getString("userIdv9")));
		makeTokenFeed.startFeed();
	}

	/**
	 * Prepares live playback for currentStation: sets notification and cast buttons, builds a
	 * Station with the hero image, and colours both notifications with the station colour.
	 * currentStation must be set before this is called.
	 */
	@Override
	public void initStream(String name, String description, String hqUrl, String loUrl, boolean hq, boolean playing) {

		MediaButtonConfig mediaButtonConfig = new MediaButtonConfig();

		// With more than one brand station the notification offers Previous, Stop and Next;
		// compact index 1 shows only Stop in the collapsed view. Otherwise Stop alone sits at
		// index 0.
		if (hasCurrentStationBrandStations()) {

			mediaButtonConfig.addButton("Previous", ".action.PREVIOUS", R.drawable.notification_previous, R.layout.media_button_previous);
			mediaButtonConfig.addButton("Stop", ".action.STOP", R.drawable.notification_stop, R.layout.media_button_stop);
			mediaButtonConfig.addButton("Next", ".action.NEXT", R.drawable.notification_next, R.layout.media_button_next);

			mediaButtonConfig.setCompactViewButtonIndexes(new int[]{1});
		} else {

			mediaButtonConfig.addButton("Stop", ".action.STOP", R.drawable.notification_stop, R.layout.media_button_stop);

			mediaButtonConfig.setCompactViewButtonIndexes(new int[]{0});
		}

		streamingServiceBinder.setMediaButtons(mediaButtonConfig);

		MediaButtonConfig mediaButtonConfigChromecast = new MediaButtonConfig();

		if (hasCurrentStationBrandStations()) {

			mediaButtonConfigChromecast.addButton("Previous", ".action.PREVIOUS", R.drawable.notification_previous, R.layout.media_button_previous);
			mediaButtonConfigChromecast.addButton("Stop", ".action.STOP", R.drawable.notification_stop, R.layout.media_button_stop);
			mediaButtonConfigChromecast.addButton("Next", ".action.NEXT", R.drawable.notification_next, R.layout.media_button_next);

			mediaButtonConfigChromecast.setCompactViewButtonIndexes(new int[]{1});
		} else {

			mediaButtonConfigChromecast.addButton("Stop", ".action.STOP", R.drawable.notification_stop, R.layout.media_button_stop);

			mediaButtonConfigChromecast.setCompactViewButtonIndexes(new int[]{0});
		}

		// Close is appended after the compact indexes are set and only to the cast configuration,
		// so the phone notification has no Close button.
		mediaButtonConfigChromecast.addButton("Close", ".action.CLOSE", R.drawable.close, R.layout.media_button_close);

		AimChromecast.getInstance().setMediaButtonConfig(mediaButtonConfigChromecast);

		setUseNewNotificationBehaviour(false);

		setUserAgent(APIManager.getAppId());

		Station station = new Station(name, description, hqUrl, loUrl, currentStation.getHeroUrl(), null, null);

		initStream(station, hq, playing);

		setCCNotificationColorized(true, false);
		setCCNotificationColor(currentStation.getColor());
		setLiveNotificationColorized(true, false);
		setLiveNotificationColor(currentStation.getColor());
		updateStreamingNotification(R.drawable.status, currentStation.getLogoUrl(), currentStation.getRootAttribute("name"), currentStation.getDescription());
		AimChromecast.getInstance().updateNotification(R.drawable.status, currentStation.getLogoUrl(), currentStation.getRootAttribute("name"), currentStation.getDescription());

		setLiveCustomChromecastData();

		// Tells BauerNielsen that content is about to change; the on-demand initialisers make the
		// same call.
		BauerNielsen.getInstance(this).setWillSwitchContent(true);
	}

	/**
	 * High quality needs a logged-in user and either Wi-Fi or the hqOnMobileData setting;
	 * logged-out users always get the low-quality URL.
	 */
	public boolean isHq() {

		return (isUserLoggedIn()) && (Utils.isNetworkWiFi(this) || settings.getBoolean("hqOnMobileData"));
	}

	/**
	 * Wraps one item in an array and starts the base class's on-demand setup at index 0 without
	 * playing.
	 */
	@Override
	public void initOnDemand(OnDemandItem onDemandItem) {

		Log.d("initOnDemand ()");

		OnDemandItem[] onDemandItems = new OnDemandItem[1];
		onDemandItems[0] = onDemandItem;

		initOnDemand(onDemandItems, 0, false);

		BauerNielsen.getInstance(this).setWillSwitchContent(true);
	}

	/**
	 * Points the cast device and the local on-demand service at the same playlist and index, then
	 * sets notification buttons for the selected item. Exceptions from the setup are printed and
	 * skipped, but the button setup still runs afterwards.
	 */
	@Override
	public void initOnDemand(ArrayList<OnDemandItem> audibles, int selectedPlaylistIdx, boolean playing) {

		Log.d("initOnDemand ()");

		setCCNotificationColorized(false, false);

		// Cast notification colour comes from the current station, or from the brand when no
		// station is set.
		if (currentStation != null) setCCNotificationColor(currentStation.getColor());
		else if (initFeed.brandItem != null) setCCNotificationColor(initFeed.brandItem.getColor());

		try {

			currentOnDemand = audibles.get(selectedPlaylistIdx);

			AimChromecastType chromecast = AimChromecast.getInstance();
			// The cast device receives clones with resized artwork, while the local service keeps
			// the original items and image URLs.
			chromecast.setSelectedStreamList(generateChromecastSelectedStreamList(audibles), selectedPlaylistIdx, playing);
			if (chromecast.isConnected()) chromecast.initNotificationOnDemand(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);

			onDemandServiceBinder.setSelectedStreamList(audibles, selectedPlaylistIdx, playing);
			// The local notification is only initialised when the service is not already playing.
			if (!onDemandServiceBinder.isPlaying()) onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
		} catch (Exception e) {

			e.printStackTrace();
		}

		initOnDemandNotificationButtons((AudibleOnDemandItem) audibles.get(selectedPlaylistIdx));

		BauerNielsen.getInstance(this).setWillSwitchContent(true);
	}

	/**
	 * Clones every item so the size rewrite does not alter the items the local player and playlist
	 * hold.
	 */
	private ArrayList<OnDemandItem> generateChromecastSelectedStreamList(ArrayList<OnDemandItem> audibles) {

		ArrayList<OnDemandItem> audiblesChromecast = new ArrayList<>();

		for (OnDemandItem audible : audibles) {

			AudibleOnDemandItem audibleChromecast = (AudibleOnDemandItem) (((AudibleOnDemandItem) audible).clone());
			audibleChromecast.imageUrl = updateImageUrlSizeParams(audibleChromecast.imageUrl, CHROMECAST_IMAGE_WIDTH, CHROMECAST_IMAGE_HEIGHT);

			audiblesChromecast.add(audibleChromecast);
		}

		return audiblesChromecast;
	}

	/**
	 * Replaces the first h= and w= query values. Example: "img?w=800&h=600" becomes
	 * "img?w=800&h=320" and then "img?w=320&h=320". A value at the end of the string is matched
	 * through $; a null URL is returned as null.
	 */
	private String updateImageUrlSizeParams(String urlStr, int w, int h) {

		if (urlStr == null) return null;

		// The \b word boundary stops a match inside longer names such as "ch=", and the lazy .*?
		// ends at the next & or the end of the string, which the replacement puts back through $1.
		urlStr = urlStr.replaceFirst("\\bh=.*?(&|$)", "h=" + h + "$1");
		urlStr = urlStr.replaceFirst("\\bw=.*?(&|$)", "w=" + w + "$1");

		return urlStr;
	}

	/**
	 * Items of type "login" (the preview-expired placeholder) get only Pause and Play with Pause
	 * in the compact view; other items add 30 s rewind and forward around them, with Pause at
	 * compact index 1. The cast configuration mirrors this and appends Close.
	 */
	public void initOnDemandNotificationButtons(AudibleOnDemandItem item) {

		MediaButtonConfig mediaButtonConfig = new MediaButtonConfig();

		if (item.type.equals("login")) {

			mediaButtonConfig.addButton("Pause", ".action.PAUSE_ONDEMAND", R.drawable.notification_pause, R.layout.media_button_pause);
			mediaButtonConfig.addButton("Play", ".action.PLAY_PAUSE", R.drawable.notification_play, R.layout.media_button_play);

			mediaButtonConfig.setCompactViewButtonIndexes(new int[]{0});
		} else {

			mediaButtonConfig.addButton("Rewind", ".action.REWIND", R.drawable.notification_back_30_seconds, R.layout.media_button_previous);
			mediaButtonConfig.addButton("Pause", ".action.PAUSE_ONDEMAND", R.drawable.notification_pause, R.layout.media_button_pause);
			mediaButtonConfig.addButton("Play", ".action.PLAY_PAUSE", R.drawable.notification_play, R.layout.media_button_play);
			mediaButtonConfig.addButton("Forward", ".action.FORWARD", R.drawable.notification_skip_30_seconds, R.layout.media_button_next);

			mediaButtonConfig.setCompactViewButtonIndexes(new int[]{1});

			onDemandServiceBinder.setRewindSeekDuration(DURATION_30_SECS_MS);
			onDemandServiceBinder.setForwardSeekDuration(DURATION_30_SECS_MS);
		}

		onDemandServiceBinder.setMediaButtons(mediaButtonConfig);

		MediaButtonConfig mediaButtonConfigChromecast = new MediaButtonConfig();

		if (item.type.equals("login")) {

			mediaButtonConfigChromecast.addButton("Pause", ".action.PAUSE_ONDEMAND", R.drawable.notification_pause, R.layout.media_button_pause);
			mediaButtonConfigChromecast.addButton("Play", ".action.PLAY_PAUSE", R.drawable.notification_play, R.layout.media_button_play);

			mediaButtonConfigChromecast.setCompactViewButtonIndexes(new int[]{0});
		} else {

			mediaButtonConfigChromecast.addButton("Rewind", ".action.REWIND", R.drawable.notification_back_30_seconds, R.layout.media_button_previous);
			mediaButtonConfigChromecast.addButton("Pause", ".action.PAUSE_ONDEMAND", R.drawable.notification_pause, R.layout.media_button_pause);
			mediaButtonConfigChromecast.addButton("Play", ".action.PLAY_PAUSE", R.drawable.notification_play, R.layout.media_button_play);
			mediaButtonConfigChromecast.addButton("Forward", ".action.FORWARD", R.drawable.notification_skip_30_seconds, R.layout.media_button_next);

			mediaButtonConfigChromecast.setCompactViewButtonIndexes(new int[]{1});

			AimChromecast.getInstance().setRewindSeekDuration(DURATION_30_SECS_MS);
			AimChromecast.getInstance().setForwardSeekDuration(DURATION_30_SECS_MS);
		}

		mediaButtonConfigChromecast.addButton("Close", ".action.CLOSE", R.drawable.close, R.layout.media_button_close);

		AimChromecast.getInstance().setMediaButtonOnDemandConfig(mediaButtonConfigChromecast);
	}

	/**
	 * Only a PLAYING or PAUSED item is toggled; in any other state, such as BUFFERING or STOPPED,
	 * the request stops on-demand playback instead.
	 */
	@Override
	public void pauseResumeOnDemand() {

		if ((currentOnDemandState == PlayerState.PLAYING) || (currentOnDemandState == PlayerState.PAUSED)) super.pauseResumeOnDemand();
		else stopOnDemand();
	}

	public void setupFonts() {

		TypefaceManager.addTypeface(getApplicationContext(), "Montserrat-SemiBold.ttf");
		TypefaceManager.addTypeface(getApplicationContext(), "Montserrat-Regular.ttf");
	}

	/**
	 * Single observer callback for feeds, the network monitor and the cast device; the superclass
	 * handles the event first, then the branch is chosen by comparing the source with each feed
	 * field.
	 */
	@Override
	public void update(Observable observable, Object data) {

		super.update(observable, data);

		if (observable == globalConfigFeed) {

			Log.d("GLO observable == globalConfigFeed");

			if (data instanceof Exception) {

				Exception exception = (Exception) data;
				Log.d("GLO Exception: " + exception.getMessage());
				exception.printStackTrace();

				// A failed fetch falls back to the bundled global config.
				globalConfigFeed.loadFromResource(this, GLOBAL_CONFIG_RESOURCE_ID);
			} else {

				Log.d("GLO Loaded");

				// These lookups use the per-app scope appId, while Nielsen, Chromecast and
				// analytics switches below use the base app id scope.
				DeepLinkManager.getInstance().setDefaultAction(globalConfigFeed.getValue(appId, "deepLinkDefaultAction"));
				DeepLinkManager.getInstance().setDefaultStation(globalConfigFeed.getValue(appId, "deepLinkDefaultStation"));

				APIManager.setApiSslUrl(globalConfigFeed.getValue(appId, "listenApiSslUrl"));
				APIManager.setRegionCode(globalConfigFeed.getValue(appId, "regionCode"));
				APIManager.setAppId(appId);
				APIManager.setDeviceId(Installation.id(getApplicationContext()));

				// The four start-up feeds begin only after APIManager has its API URL, region, app
				// id and device id, which their URLs depend on.
				startLanguagesFeed();
				startAllStationsFeed();
				startAppStationsFeed();
				startBoxSetStationsFeed();

				// getAuthorizationToken returns null for an expired token, so a refresh starts
				// whenever no unexpired token is stored. While it runs, checkFeedsLoaded is held back.
				if (settings.contains("userIdv9") && (getAuthorizationToken() == null)) {

					Log.d("AUTH User logged in, but no valid token available");

					startMakeTokenFeed();

					authTokenLoaded = false;
				} else {

					Log.d("AUTH User not logged in, or valid token available");

					authTokenLoaded = true;
				}

				// Nielsen, Chromecast, analytics and Serendipity are switched on here because
				// their settings come from this config.
				if (isNielsenEnabled()) initNielsen();

				checkChromecastGlobal();

				AnalyticsManager.getInstance().setFirebaseAnalyticsEnabled(globalConfigFeed.getValue(APIManager.getBaseAppId(), "firebaseAnalyticsEnabled"));
				AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(settings.getString("userIdv9"));
				AnalyticsManager.getInstance().sendEvent("session", "session start", "", 0);

				SerendipityManager.getInstance().setEnabled(globalConfigFeed.getValue(APIManager.getBaseAppId(), "serendipityEnabled"));
			}
		} else if (observable == languagesFeed) {

			Log.d("observable == languagesFeed");

			if (data instanceof Exception) {

				Exception exception = (Exception) data;
				Log.d("GLO Exception: " + exception.getMessage());
				exception.printStackTrace();

				languagesFeed.loadFromResource(this, LANGUAGES_RESOURCE_ID);
			} else {

				Log.d("GLO Loaded");

				// Detaching after the first good load means later refreshes of the languages feed
				// do not reset currentLanguage or call checkFeedsLoaded again.
				languagesFeed.deleteObserver(this);

				// The language is always English here; the remaining languages in the feed are not
				// selected.
				currentLanguage = languagesFeed.getLanguage("en");
				languagesLoaded = true;

				checkFeedsLoaded();
			}
		} else if (observable == showsFeed) {

			Log.d("observable == showsFeed");

			// The shows and blocks starters register this object when setForeground calls them;
			// these branches only detach it after the first result.
			showsFeed.deleteObserver(this);
		} else if (observable == blocksFeed) {

			Log.d("observable == blocksFeed");

			blocksFeed.deleteObserver(this);
		} else if (observable == allStationsFeed) {

			Log.d("observable == allStationsFeed");

			// Each station list detaches after its first result, so the 15 s polling of
			// appStationsFeed does not repeat the start-up check.
			allStationsFeed.deleteObserver(this);

			allStationsLoaded = true;

			checkFeedsLoaded();
		} else if (observable == appStationsFeed) {

			Log.d("observable == appStationsFeed");

			appStationsFeed.deleteObserver(this);

			appStationsLoaded = true;

			checkFeedsLoaded();
		} else if (observable == boxSetStationsFeed) {

			Log.d("observable == boxSetStationsFeed");

			boxSetStationsFeed.deleteObserver(this);

			boxSetStationsLoaded = true;

			checkFeedsLoaded();
		} else if (observable == makeTokenFeed) {

			Log.d("AUTH observable == makeTokenFeed");

			// Whatever the token response, start-up is no longer held back; if no unexpired token
			// is stored afterwards, the user id is removed, which logs the user out.
			authTokenLoaded = true;

			if (getAuthorizationToken() == null) {

				settings.delete("userIdv9");
				settings.save();
			}

			checkFeedsLoaded();
		} else if (observable == nowPlayingFeed) {

			Log.d("NOT observable == nowPlayingFeed");

			// Stopped and detached after one result, so each metadata event yields exactly one
			// now-playing lookup.
			nowPlayingFeed.deleteObserver(this);
			nowPlayingFeed.stopFeed();

			NowPlayingItem nowPlayingItem = nowPlayingFeed.getItem();
			if (nowPlayingItem != null) Log.d("NOW nowPlayingItem: " + nowPlayingItem.toString());

			updateNowPlaying();
		} else if (observable == monitor) {

			// The monitor reports the Wi-Fi state as a Boolean; other payloads are ignored.
			if (data.getClass() == Boolean.class) {

				boolean networkWiFi = ((Boolean) data).booleanValue();

				if (networkWiFi != currentNetworkWiFi) {

					// A change between Wi-Fi and mobile data while a live stream plays restarts it
					// so isHq picks the matching quality; with an open ListenActivity the restart
					// runs on its UI thread.
					if (isPlaying()) {

						try {

							Activity activity = ListenActivity.getInstance();
							if (activity != null) {

								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {

										restartStream();
									}
								});
							} else restartStream();
						} catch (Exception e) {
						}
					}
				}

				currentNetworkWiFi = networkWiFi;
			}
		}
	}

	/**
	 * Calls the listener each time it runs with all five flags true, not just once; later calls
	 * after start-up completes, such as another token response, reach the listener again.
	 */
	private void checkFeedsLoaded() {

		if (languagesLoaded && allStationsLoaded && appStationsLoaded && boxSetStationsLoaded && authTokenLoaded) {

			appInitialisedListener.onAppInitialised();

			appInitialised = true;
		}
	}

	/**
	 * Stops and re-initialises the live stream for currentStation with the current quality choice,
	 * then starts it; exceptions are swallowed so a failed restart leaves playback stopped.
	 */
	private void restartStream() {

		try {

			stopStreaming();

			setUserAgent(APIManager.getAppId());

			boolean hq = isHq();
			Log.d("HQ/LQ: HQ: " + hq);

			initStream(currentStation.getRootAttribute("name"), currentStation.getDescription(), currentStation.getHqUrl(), currentStation.getLqUrl(), hq, true);

			startStreaming();
		} catch (Exception e) {
		}
	}

	public void setAppInitialised(boolean started) {

		this.appInitialised = started;
	}

	public boolean isAppInitialised() {

		return appInitialised;
	}

	/**
	 * Dispatches player events. On-demand events update session analytics, resume data, the
	 * playlist index and the preview limit; live events update analytics, polling feeds, artwork,
	 * station switching and metadata.
	 */
	@Override
	public void audioEventReceived(AudioEvent evt) {

		Log.d("MET audioEventReceived(" + evt.state.name() + ", " + evt.type.name() + ")");

		if (evt.type == AudioType.ON_DEMAND) {

			// Events arriving while playlistIdx is outside the playlist, for example after the
			// playlist was cleared, are ignored entirely.
			if ((playlist != null) && (playlistIdx < playlist.size())) {

				AudibleOnDemandItem item = (AudibleOnDemandItem) playlist.get(playlistIdx);

				switch (evt.state) {

					case PLAYING:

						Log.d("15M PLAYING (OD)");

						currentOnDemandState = evt.state;

						// Only the first PLAYING of a session does the start work; later PLAYING
						// events after buffering just clear pausedOnDemand.
						if (!lastEventOnDemandStart) {

							AnalyticsManager.getInstance().sendEvent("stream", "stream start", ((AudibleOnDemandItem) playlist.get(playlistIdx)).getAnalyticsId(), 0);

							lastEventOnDemandStart = true;

							streamStartTime = System.currentTimeMillis();

							startRelatedAudiblesFeed();

							// On-demand playback does not need live show data, so the 60 s
							// current-station polling stops here.
							stopCurrentStationFeed();

							registerHeadsetConnectionReceiver();

							// The item is serialised into settings so it can be offered again
							// later through retrieveLastPlayedOnDemand.
							storeLastPlayedOnDemand((AudibleOnDemandItem) playlist.get(playlistIdx));
							retrieveLastPlayedOnDemand();

							// A resume after PAUSED does not send a second listen log for the same
							// item.
							if (!pausedOnDemand) logStreamStart(false);
						}

						pausedOnDemand = false;

						break;

					case STOPPED:

						Log.d("15M STOPPED (OD)");

						currentOnDemandState = evt.state;

						onDemandNotificationUpdated = false;

						if (lastEventOnDemandStart) {

							AnalyticsManager.getInstance().sendEvent("stream", "stream stop", ((AudibleOnDemandItem) playlist.get(playlistIdx)).getAnalyticsId(), 0);
							long streamEndTime = System.currentTimeMillis();
							AnalyticsManager.getInstance().sendEvent("stream", "stream duration", ((AudibleOnDemandItem) playlist.get(playlistIdx)).getAnalyticsId(), streamEndTime - streamStartTime);
							lastEventOnDemandStart = false;

							stopRelatedAudiblesFeed();

							Log.d("PLA playlistIdx: " + playlistIdx);
							Log.d("PLA playlist.size(): " + playlist.size());

							// Stopping on the last item ends on-demand playback, so the player
							// does not stay on a finished queue.
							if (playlistIdx == playlist.size() - 1) stopOnDemand();

							// Serendipity gets the listened time in milliseconds and the item's
							// duration converted from seconds to milliseconds, e.g. a 1800 s
							// episode is reported as 1 800 000.
							SerendipityManager.getInstance().sendConsumptionEvent("ondemand", ((AudibleOnDemandItem) playlist.get(playlistIdx)).getAnalyticsId(), ((AudibleOnDemandItem) playlist.get(playlistIdx)).title, (int) (streamEndTime - streamStartTime), ((AudibleOnDemandItem) playlist.get(playlistIdx)).duration * 1000);

							unregisterHeadsetConnectionReceiver();
						}

						pausedOnDemand = false;

						break;

					case IDLE:

						onDemandNotificationUpdated = false;

						// falls through to the NEXT handling

					case NEXT:

						Log.d("15M NEXT");

						onDemandNotificationUpdated = false;

						// NEXT and PREVIOUS both take the index reported by
						// getOnDemandPlaylistIdx; an unchanged index means there is no further
						// item, so playback stops.
						int nextPlaylistIdx = getOnDemandPlaylistIdx();

						if (playlistIdx == nextPlaylistIdx) stopOnDemand();
						else {

							playlistIdx = nextPlaylistIdx;

							// The buttons are rebuilt for the new item because a login placeholder
							// and a normal item use different button sets.
							initOnDemandNotificationButtons((AudibleOnDemandItem) playlist.get(playlistIdx));
						}

						Log.d("PLA playlistIdx: " + playlistIdx);

						pausedOnDemand = false;

						break;

					case PREVIOUS:

						Log.d("15M PREVIOUS");

						onDemandNotificationUpdated = false;

						int previousPlaylistIdx = getOnDemandPlaylistIdx();

						if (playlistIdx == previousPlaylistIdx) stopOnDemand();
						else {

							playlistIdx = previousPlaylistIdx;

							initOnDemandNotificationButtons((AudibleOnDemandItem) playlist.get(playlistIdx));
						}

						Log.d("PLA playlistIdx: " + playlistIdx);

						pausedOnDemand = false;

						break;

					// Notification text and artwork are refreshed on every on-demand BUFFERING
					// event; a failure is logged under the XXX tag and otherwise ignored.
					case BUFFERING:

						Log.d("15M BUFFERING (OD)");

						currentOnDemandState = evt.state;

						try {

							updateOnDemandNotifiction(item);

						} catch (Exception e) {

							android.util.Log.e("XXX", e.getMessage());
						}

						break;

					// A pause closes the analytics session like a stop, but pausedOnDemand stays
					// true so the resume does not log a new listen.
					case PAUSED:

						Log.d("15M PAUSED (OD)");

						currentOnDemandState = evt.state;

						if (lastEventOnDemandStart) {

							AnalyticsManager.getInstance().sendEvent("stream", "stream stop", ((AudibleOnDemandItem) playlist.get(playlistIdx)).getAnalyticsId(), 0);
							long streamEndTime = System.currentTimeMillis();
							AnalyticsManager.getInstance().sendEvent("stream", "stream duration", ((AudibleOnDemandItem) playlist.get(playlistIdx)).getAnalyticsId(), streamEndTime - streamStartTime);
							lastEventOnDemandStart = false;

							SerendipityManager.getInstance().sendConsumptionEvent("ondemand", ((AudibleOnDemandItem) playlist.get(playlistIdx)).getAnalyticsId(), ((AudibleOnDemandItem) playlist.get(playlistIdx)).title, (int) (streamEndTime - streamStartTime), ((AudibleOnDemandItem) playlist.get(playlistIdx)).duration * 1000);

							unregisterHeadsetConnectionReceiver();
						}

						pausedOnDemand = true;

						break;

					// An error stops on-demand playback, hides its notification, shows the stream
					// error text and starts the spoken connection message, which in turn arms the
					// network monitor.
					case ERROR:

						Log.d("15M ERROR (OD)");

						currentOnDemandState = evt.state;

						AnalyticsManager.getInstance().sendEvent("stream", "stream error", ((AudibleOnDemandItem) playlist.get(playlistIdx)).getAnalyticsId(), 0);

						displayStreamErrorMessage();

						stopOnDemand();

						hideOnDemandNotification();

						pausedOnDemand = false;

						playConnectionErrorAudioMessage();

						break;

					// Enforces the preview limit for logged-out users: with a 60 s preview, a
					// progress report of 60 000 ms or more triggers handleAudioPreviewExpired
					// unless the item is paused.
					case PROGRESS:

						Log.d("15M PROGRESS");

						Log.d("15M progress: " + evt.data.getInt("progressMs") / 1000);

						if (isAudioPreviewEnabled()) {

							if (evt.data.getInt("progressMs") >= getAudioPreviewLengthMs())

								if (isOnDemandPaused());

								else handleAudioPreviewExpired();
						}

						break;
				}
			}
		} else if ((evt.type == AudioType.LIVE) || (evt.type == AudioType.LIVE_SEEKABLE)) {

			// Repeats of BUFFERING, PLAYING, STOPPED, NEXT and PREVIOUS are dropped; repeated
			// PAUSED, ERROR, IDLE and METADATA events still go through.
			if ((currentStreamingState == evt.state) && ((currentStreamingState == PlayerState.BUFFERING) || (currentStreamingState == PlayerState.PLAYING) || (currentStreamingState == PlayerState.STOPPED) || (currentStreamingState == PlayerState.NEXT) || (currentStreamingState == PlayerState.PREVIOUS))) return;

			// METADATA is not stored, so it cannot break the repeat check for the real playback
			// state.
			if (evt.state != PlayerState.METADATA) currentStreamingState = evt.state;

			switch (evt.state) {

				case PLAYING:

					// The new station is playing, so the next NEXT or PREVIOUS may switch again.
					blockPreviousNextStationSwitch = false;

					// While live audio plays, now-playing comes from stream metadata, so polling
					// for the stopped state ends.
					stopNowPlayingStoppedFeed();

					if (!lastEventStreamStart) {

						AnalyticsManager.getInstance().sendEvent("stream", "stream start", currentStation.getId(), 0);

						lastEventStreamStart = true;

						streamStartTime = System.currentTimeMillis();

						startRelatedAudiblesFeed();

						startCurrentStationFeed();

						registerHeadsetConnectionReceiver();

						logStreamStart(true);

						OblenoSDK.onPlay(streamingServiceBinder.getMediaUrl());
					}

					break;

				// Stopping live audio restarts stopped-state now-playing polling for the current
				// station and closes any open session with stop, duration and consumption events.
				case STOPPED:
				case IDLE:

					Log.d("CON STOPPED/IDLE (LIVE)");

					if (currentStation != null) {

						startNowPlayingStoppedFeed(APIManager.getNowPlayingUrl(currentStation));

						liveNotificationUpdated = false;

						if (lastEventStreamStart) {

							AnalyticsManager.getInstance().sendEvent("stream", "stream stop", currentStation.getId(), 0);
							long streamEndTime = System.currentTimeMillis();
							AnalyticsManager.getInstance().sendEvent("stream", "stream duration", currentStation.getId(), streamEndTime - streamStartTime);
							lastEventStreamStart = false;

							stopRelatedAudiblesFeed();

							// A live stream has no length, so the listened time is passed as both
							// the consumed and the total duration.
							SerendipityManager.getInstance().sendConsumptionEvent("live", currentStation.getId(), currentStation.getName(), (int) (streamEndTime - streamStartTime), (int) (streamEndTime - streamStartTime));

							unregisterHeadsetConnectionReceiver();

							OblenoSDK.onStop();
						}
					}

					break;

				// The station artwork for the lock screen is requested once per buffering cycle,
				// with one retry after 2 s.
				case BUFFERING:

					try {

						if (!liveNotificationUpdated) {

							liveNotificationUpdated = true;

							Log.d("lockscreenUrl:" + currentStation.getHeroUrl());

							loadStationLockScreenBitmap(true);
						}
					} catch (Exception e) {
					}

					break;

				// NEXT and PREVIOUS from the notification switch station only once until the new
				// stream reports PLAYING.
				case NEXT:

					liveNotificationUpdated = false;

					if (!blockPreviousNextStationSwitch) {

						blockPreviousNextStationSwitch = true;

						nextStation();
					}

					break;

				case PREVIOUS:

					liveNotificationUpdated = false;

					if (!blockPreviousNextStationSwitch) {

						blockPreviousNextStationSwitch = true;

						previousStation();
					}

					break;

				// Live errors stop the stream, hide its notification, show the error text and play
				// the spoken connection message, which also starts the 5 s network monitor.
				case ERROR:

					Log.d("CON ERROR (LIVE)");

					AnalyticsManager.getInstance().sendEvent("stream", "stream error", currentStation.getId(), 0);

					stopStreaming();

					hideStreamingNotification();

					displayStreamErrorMessage();

					playConnectionErrorAudioMessage();

					break;

				// Stream metadata is preferred; cast metadata is used only when the stream key is
				// absent. Any exception, including a missing key, clears now-playing and refreshes
				// the UI.
				case METADATA:

					Log.d("MET METADATA");

					try {

						Log.d("MET evt.data: " + evt.data.toString());

						if (evt.data.containsKey("metadata")) handleMetadata(MetaData.parseMetaData(evt.data.getString("metadata")));
						else if (evt.data.containsKey("metadata_chromecast")) handleMetadata(MetaData.parseChromecastMetaData(evt.data.getString("metadata_chromecast")));

						// OblenoSDK always gets the parsed stream metadata; parseOblenoMetaData
						// returns null when the "metadata" key is absent.
						OblenoSDK.onMetadata(parseOblenoMetaData(evt.data.getString("metadata")));

					} catch (Exception e) {

						nowPlayingFeed.clearItem();
						updateNowPlaying();
					}

					break;
			}
		}
	}

	/**
	 * Shows the item's own image, or the current station's hero image when it has none, on the
	 * local notification, the cast notification and the remote control; currentStation must be set
	 * for the station name.
	 */
	private void updateOnDemandNotifiction(AudibleOnDemandItem item) {

		if (item == null) return;

		onDemandNotificationUpdated = true;

		if (item.imageUrl != null) {

			updateOnDemandNotification(R.drawable.status, item.imageUrl, item.title, item.description, currentStation.getRootAttribute("name"));
			AimChromecast.getInstance().updateNotification(R.drawable.status, item.imageUrl, item.title, item.description);
			updateOnDemandRemoteControl(item.imageUrl);
		} else {

			updateOnDemandNotification(R.drawable.status, currentStation.getHeroUrl(), item.title, item.description, currentStation.getRootAttribute("name"));
			AimChromecast.getInstance().updateNotification(R.drawable.status, currentStation.getHeroUrl(), item.title, item.description);
			updateOnDemandRemoteControl(currentStation.getHeroUrl());
		}
	}

	private void handleMetadata(HashMap<String, String> metadata) {

		// Stays 0 when the duration is missing or not a number, which rules out the bonus-song
		// branch below.
		int durationMs = 0;

		try {

			durationMs = Integer.parseInt(metadata.get("durationMilliseconds"));
		} catch (Exception e) {
		}

		String insertionType = metadata.get("insertionType");
		String oblenoContext = metadata.get("oblenoContext");
		String streamUrl = metadata.get("streamUrl");
		String adId = metadata.get("adId");

		// An http streamUrl in the metadata takes precedence. Next comes a midroll ad with an id,
		// a positive duration and no oblenoContext, which triggers a bonus-song lookup. Otherwise
		// now-playing is cleared.
		if ((streamUrl != null) && (streamUrl.startsWith("http"))) {

			Log.d("MET streamUrl: " + streamUrl);

			startNowPlayingFeed(streamUrl);
		} else if ((adId != null) && (adId.length() > 0) && (durationMs > 0) && (insertionType != null) && insertionType.equals("midroll") && ((oblenoContext == null) || (oblenoContext.length() == 0))) {

			Log.d("MET bonusSongUrl: " + APIManager.getBonusSongUrl(getPackageName(), currentStation.getId(), adId));

			startNowPlayingFeed(APIManager.getBonusSongUrl(getPackageName(), currentStation.getId(), adId));
		} else {

			nowPlayingFeed.clearItem();
			updateNowPlaying();
		}
	}

	/**
	 * Moves to the station after the current one in currentBrandStations and wraps around. With
	 * [A, B, C] and C current the index goes from 2 to 0, giving A; if the current station is not
	 * in the list the loop ends at size 3 and the result is also A.
	 */
	public void nextStation() {

		Log.d("STA nextStation()");

		if (currentBrandStations.size() > 0) {

			int idx;

			for (idx = 0; idx < currentBrandStations.size(); idx++) {

				StationItem id = currentBrandStations.get(idx);
				if (currentStation.getId().equals(id.getId())) break;
			}

			if (idx < (currentBrandStations.size() - 1)) idx++;
			else idx = 0;

			changeStation(currentBrandStations.get(idx));
		}
	}

	/**
	 * Moves to the station before the current one and wraps around. With [A, B, C] and A current
	 * the index goes from 0 to 2, giving C; if the current station is not found the index is 3,
	 * which steps back to 2, giving C.
	 */
	public void previousStation() {

		Log.d("STA previousStation()");

		if (currentBrandStations.size() > 0) {

			int idx;

			for (idx = 0; idx < currentBrandStations.size(); idx++) {

				StationItem id = currentBrandStations.get(idx);
				if (currentStation.getId().equals(id.getId())) break;
			}

			if (idx > 0) idx--;
			else idx = currentBrandStations.size() - 1;

			changeStation(currentBrandStations.get(idx));
		}
	}

	public void changeStation(StationItem id) {

		changeStation(id, true);
	}

	/**
	 * With an open ListenActivity the change is handed to it; otherwise the station is looked up
	 * in the init feed by id, saved as last played, the on-demand playlist is cleared and the live
	 * stream restarted. With start false the stream is prepared but not started.
	 */
	public void changeStation(StationItem id, boolean start) {

		if (ListenActivity.getInstance() != null) ListenActivity.getInstance().changeStation(id, false);
		else {

			currentStation = initFeed.getStation(id.getId());

			nowPlayingFeed.clearItem();

			AnalyticsManager.getInstance().sendEvent("station list", "play", currentStation.getId(), 0);

			if (settings != null) {

				settings.set("lastPlayedStationId", currentStation.getId());
				// Choosing a live station discards the stored on-demand item, so "last played"
				// refers to the station from now on.
				settings.delete("lastPlayedOd");
				settings.save();
			}

			if (playlist != null) {

				playlist.clear();
				playlistIdx = 0;
			}

			if (isPlaying()) stopStreaming();

			setUserAgent(APIManager.getAppId());

			boolean hq = isHq();
			Log.d("HQ/LQ: HQ: " + hq);

			initStream(currentStation.getRootAttribute("name"), currentStation.getDescription(), currentStation.getHqUrl(), currentStation.getLqUrl(), hq, true);

			if (start) startStreaming();
		}
	}

	/**
	 * Counts down once a second. sleep(3) runs at 1 s, 2 s and 3 s with 2, 1 and 0 left, and at 4
	 * s the count reaches -1, live streaming stops, a playing on-demand item is paused and the
	 * timer is cancelled.
	 */
	protected Runnable startSleepUpdateTask = new Runnable() {

		@Override
		public void run() {

			sleepTimerSecondsRemaining--;

			if (sleepTimerSecondsRemaining >= 0) handler.postDelayed(startSleepUpdateTask, 1000);
			else {

				if (isPlaying()) stopStreaming();
				if (app.isOnDemandPlaying() && !isOnDemandPaused()) pauseResumeOnDemand();

				sleepCancel();
			}
		}
	};

	/**
	 * Seconds left on the sleep timer; sleepCancel sets it to 0.
	 */
	public int sleepTimerSecondsRemaining;

	/**
	 * Stores the count and restarts the one-second tick, replacing any timer already running.
	 */
	public void sleep(int timerSecondsRemaining) {

		sleepTimerSecondsRemaining = timerSecondsRemaining;

		setSleepTimer();
	}

	public void sleepCancel() {

		sleepTimerSecondsRemaining = 0;

		cancelSleepTimer();
	}

	/**
	 * Removing the task first makes sure only one countdown tick is ever queued.
	 */
	protected void setSleepTimer() {

		handler.removeCallbacks(startSleepUpdateTask);
		handler.postDelayed(startSleepUpdateTask, 1000);
	}

	protected void cancelSleepTimer() {

		handler.removeCallbacks(startSleepUpdateTask);
	}

	/**
	 * The installation id is set at once so a value exists straight away; the advertising id
	 * lookup runs on a new thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and must
	 * not run on the main thread.
	 */
	public void setAdvertisingId() {

		androidAdvertisingID = Installation.id(this);
		Log.e("ADID androidAdvertisingID: " + androidAdvertisingID);

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(app);
					if (adInfo != null) {

						androidAdvertisingID = adInfo.getId();
						Log.e("ADID androidAdvertisingID: " + androidAdvertisingID);
					}
				} catch (Exception e) {
				}
			}
		});

		thread.start();
	}

	/**
	 * Builds the final live URLs before the base class starts playback: OblenoSDK decoration when
	 * enabled, the init feed's stream parameters, a player token swap for Android Auto or
	 * Chromecast, and consent when the consent manager has it. Any exception skips this step, but
	 * super.startStreaming still runs with whatever stream was set before.
	 */
	@Override
	public void startStreaming() {

		try {

			String hqUrl = currentStation.getHqUrl();
			String lqUrl = currentStation.getLqUrl();

			if (obleNoEnabled()) {

				String decoratedHqUrl = OblenoSDK.decorateURL(hqUrl);
				String decoratedLqUrl = OblenoSDK.decorateURL(lqUrl);

				// A null from decorateURL keeps the undecorated URL.
				if (decoratedHqUrl != null) hqUrl = decoratedHqUrl;
				if (decoratedLqUrl != null) lqUrl = decoratedLqUrl;
			}

			// The stream parameters are appended as they are, so they must already form the start
			// of a query string that the consent parameter below can extend with &.
			String hqStream = hqUrl + initFeed.settingsItem.streamParams;
			String lqStream = lqUrl + initFeed.settingsItem.streamParams;

			// Android Auto takes precedence; the Chromecast token is only used when Auto is off
			// and a cast device is connected.
			if (androidAutoEnabled) {

				hqStream = hqStream.replace("BMUK_Android", "BMUK_AndroidAuto");
				lqStream = lqStream.replace("BMUK_Android", "BMUK_AndroidAuto");
			} else if (AimChromecast.getInstance().isConnected()) {

				hqStream = hqStream.replace("BMUK_Android", "BMUK_Chromecast");
				lqStream = lqStream.replace("BMUK_Android", "BMUK_Chromecast");
			}

			// Consent is appended only when the consent manager is enabled and returns a non-null
			// string.
			if (SourcepointManager.getInstance().isEnabled()) {

				String consent = SourcepointManager.getInstance().getConsent();

				if (consent != null) {

					hqStream = hqStream + "&aw_0_req.userConsentV2=" + consent;
					lqStream = lqStream + "&aw_0_req.userConsentV2=" + consent;

					android.util.Log.d("ADSW", " hqStream: " + hqStream + " (plus consent)");
					android.util.Log.d("ADSW", " lqStream: " + lqStream + " (plus consent)");
				}
			}

			Station station = new Station(currentStation.getRootAttribute("name"), currentStation.getDescription(), hqStream, lqStream, currentStation.getLockscreenUrl(), null, null);

			initStream(station, isHq(), true);
		} catch (Exception e) {
		}

		super.startStreaming();
	}

	@Override
	public String getNielsenAppId() {

		if (globalConfigFeed == null) return null;

		return globalConfigFeed.getValue(appId, "nielsenAppId");
	}

	@Override
	public String getSfCode() {

		if (globalConfigFeed == null) return null;

		return globalConfigFeed.getValue(appId, "nielsenSfcode");
	}

	/**
	 * Only the exact value "true" selects the debug build type; a missing config or any other
	 * value gives release.
	 */
	@Override
	public BuildType getBuildType() {

		if (globalConfigFeed == null) return BuildType.RELEASE;

		String value = globalConfigFeed.getValue(appId, "nielsenDebugMode");
		if (value == null) return BuildType.RELEASE;

		if ("true".equals(value)) return BuildType.DEBUG;
		else return BuildType.RELEASE;
	}

	/**
	 * Live content reports the current station's name; on-demand content reports the name of the
	 * station that owns the playing item. Any exception, such as an unknown station code, gives an
	 * empty string.
	 */
	@Override
	public String getStationId() {

		try {

			if (playlist.size() == 0) return currentStation.getName();
			else {

				AudibleOnDemandItem audible = (AudibleOnDemandItem) playlist.get(playlistIdx);
				StationItem station = initFeed.getStation(audible.stationCode);

				return station.getName();
			}
		} catch (Exception e) {

			return "";
		}
	}

	/**
	 * Builds live or on-demand metadata depending on whether the playlist is empty; any exception
	 * returns null.
	 */
	@Override
	public ContentMetadata getContentMetaData() {

		try {

			if (playlist.size() == 0) return getStationContentMetaData(currentStation);
			else {

				AudibleOnDemandItem audible = (AudibleOnDemandItem) playlist.get(playlistIdx);
				StationItem station = initFeed.getStation(audible.stationCode);

				return getPodcastContentMetaData(station, audible);
			}
		} catch (Exception e) {

			return null;
		}
	}

	public abstract Class getStreamingServiceClass();

	public abstract Class getOnDemandServiceClass();

	public abstract Class getStreamingIntentReceiverClass();

	public abstract Class getIntroActivityClass();

	/**
	 * On-demand metadata marks the item as a full episode with its publication date and duration,
	 * and uses the owning station for station id and sub-brand.
	 */
	private ContentMetadata getPodcastContentMetaData(StationItem station, AudibleOnDemandItem audible) {

		if (audible == null) return null;

		return new ContentMetadata.Builder().setAssetId(audible.id).setProgram(audible.show).setTitle(audible.title).setAirDate(new Date(audible.getPubDateMs())).setIsfullepisode(true).setLength(audible.duration).setStationType(ContentMetadata.StationType.OD).setStationId(getOnDemandStationId(station)).setSubBrand(getOnDemandSubBrand(station, audible)).build();
	}

	private String getOnDemandStationId(StationItem station) {

		String stationId;

		// Items without a known station report the fixed id "BauerODM".
		if (station == null) stationId = "BauerODM";
		else stationId = station.getName();

		return stationId;
	}

	private String getOnDemandSubBrand(StationItem station, AudibleOnDemandItem audible) {

		// The item's own vcid wins when set and non-empty; otherwise the fixed value "c10" is
		// used.
		if ((audible != null) && (audible.stationNielsenVcid != null) && (audible.stationNielsenVcid.length() > 0)) return audible.stationNielsenVcid;

		return "c10";
	}

	/**
	 * Live metadata uses the station name as program, title and station id and is marked as not a
	 * full episode.
	 */
	private ContentMetadata getStationContentMetaData(StationItem station) {

		if (station == null) return null;

		return new ContentMetadata.Builder().setAssetId(station.getId()).setProgram(station.getName()).setTitle(station.getName()).setIsfullepisode(false).setStationType(ContentMetadata.StationType.OTA1).setStationId(station.getName()).setSubBrand(station.getNielsenVcid()).build();
	}

	/**
	 * Looks the name up first as a field of the current language's strings object by reflection,
	 * then as an Android string resource of the same name. A null or empty result from the
	 * language, or a missing resource, gives "<Unknown>".
	 */
	public String getLanguageString(String name) {

		String languageString = null;

		try {

			if ((currentLanguage != null) && (currentLanguage.strings != null)) {

				try {

					Field field = currentLanguage.strings.getClass().getDeclaredField(name);
					languageString = (String) field.get(currentLanguage.strings);
				} catch (Exception e) {

					android.util.Log.e("LAN", "Exception: " + e.getMessage() + " [String = " + name + "]");
				}
			}

			if ((languageString == null) || languageString.isEmpty()) {

				// getIdentifier returns 0 when no resource has this name, which leads to the
				// "<Unknown>" fallback below.
				int stringId = getResources().getIdentifier(name, "string", getPackageName());

				try {

					if (stringId > 0) languageString = getString(stringId);
					else {

						android.util.Log.e("LAN", "languageString: <Unknown Text>");
						languageString = "<Unknown>";
					}
				} catch (Exception e) {

					android.util.Log.e("LAN", "languageString: <Unknown Text>");
					languageString = "<Unknown>";
				}
			}
		} catch (Exception e) {

			languageString = "<Unknown>";
		}

		return languageString;
	}

	/**
	 * Concatenates two lookups; a missing part contributes "<Unknown>" rather than an empty
	 * string.
	 */
	public String getLanguageString(String name1, String name2) {

		String languageString1 = getLanguageString(name1);
		String languageString2 = getLanguageString(name2);

		return languageString1 + languageString2;
	}

	/**
	 * With retry true a 2 s retry is armed first; the retry itself calls this with false, so there
	 * is at most one retry per request.
	 */
	private void loadStationLockScreenBitmap(boolean retry) {

		if (retry) setImageLoadRetryTimer();

		GlideApp.with(getContext()).load(currentStation.getHeroUrl()).into(target);
	}

	public Bitmap currentNowPlayingBitmap;

	/**
	 * Glide target for the lock-screen artwork; a loaded bitmap is kept in
	 * currentNowPlayingBitmap, sent to the remote control and cancels the pending retry.
	 */
	private BaseTarget target = new BaseTarget<BitmapDrawable>() {

		@Override
		public void onResourceReady(BitmapDrawable resource, Transition<? super BitmapDrawable> transition) {

			Log.d("onResourceReady()");

			currentNowPlayingBitmap = resource.getBitmap();
			updateStreamingRemoteControl(currentNowPlayingBitmap);

			cancelImageRetryLoadTimer();
		}

		@Override
		public void getSize(SizeReadyCallback cb) {

			// Requests a fixed 640 × 640 bitmap whatever the display size.
			int size = 640;

			cb.onSizeReady(size, size);
		}

		@Override
		public void removeCallback(SizeReadyCallback cb) {
		}
	};

	protected Runnable imageLoadFailedTask = new Runnable() {

		@Override
		public void run() {

			loadStationLockScreenBitmap(false);
		}
	};

	protected void setImageLoadRetryTimer() {

		handler.removeCallbacks(imageLoadFailedTask);
		handler.postDelayed(imageLoadFailedTask, 1000 * 2);
	}

	protected void cancelImageRetryLoadTimer() {

		handler.removeCallbacks(imageLoadFailedTask);
	}

	/**
	 * The consent prompt is for logged-out users who have no gdprConsent setting; logged-in users
	 * never see it.
	 */
	public boolean displayGdprConsentMessage() {

		if (isUserLoggedIn()) return false;
		else return !settings.contains("gdprConsent");
	}

	/**
	 * Logged-in users follow the init feed's setting; for others any stored gdprConsent entry
	 * counts, whatever its value.
	 */
	public boolean displayTargetedAds() {

		if (isUserLoggedIn()) return initFeed.displayTargetedAds();
		else return settings.contains("gdprConsent");
	}

	/**
	 * The else binds to the inner if, so a null currentStation leaves the list untouched, while a
	 * station of another app, or one without an app id, clears it.
	 */
	public void updateCurrentStationBrandStations() {

		if (currentStation != null) if ((currentStation.getAppId() != null) && (currentStation.getAppId().equals(appId))) currentBrandStations = initFeed.getStationsByAppId(getAppStations());
		else currentBrandStations.clear();
	}

	public boolean hasCurrentStationBrandStations() {

		return (currentBrandStations != null) && (currentBrandStations.size() > 1);
	}

	/**
	 * Builds one explicit share intent per app that handles plain-text ACTION_SEND; Facebook's app
	 * gets facebookMessage, every other app the trimmed message and the title.
	 */
	public void share(String title, String message, String facebookMessage) {

		Log.d("SHA share(" + title + ", " + message + ", " + facebookMessage + ")");

		try {

			Intent emailIntent = new Intent();
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);

			PackageManager pm = app.getPackageManager();
			List activityList = pm.queryIntentActivities(emailIntent, 0);

			List<Intent> targetedShareIntents = new ArrayList<>();

			Intent targetedShareIntent;

			for (int i = 0; i < activityList.size(); i++) {

				ResolveInfo resolveInfo = (ResolveInfo) activityList.get(i);
				String packageName = resolveInfo.activityInfo.packageName;

				targetedShareIntent = new Intent();
				targetedShareIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
				targetedShareIntent.setAction(Intent.ACTION_SEND);

				if (packageName.contains("facebook.katana")) {

					targetedShareIntent.setType("text/plain");
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, facebookMessage);

					targetedShareIntents.add(new LabeledIntent(targetedShareIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
				} else {

					targetedShareIntent.setType("text/plain");
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message.trim());
					targetedShareIntent.putExtra(Intent.EXTRA_TITLE, title);

					targetedShareIntents.add(new LabeledIntent(targetedShareIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
				}
			}

			// The first target becomes the chooser's main intent and the rest extra choices; with
			// no matching apps remove(0) throws, and the exception is logged instead of opening a
			// chooser.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getLanguageString("share_dialog_title"));
			LabeledIntent[] extraIntents = targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]);

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(chooserIntent);
		} catch (Exception e) {

			Log.d("SHA Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Left empty; cast setup runs in checkChromecastGlobal once the global config has loaded.
	 */
	@Override
	protected void checkChromecast() {
	}

	@Override
	public MainApplication getAppContext() {

		return this;
	}

	public PlayerState getCurrentOnDemandState() {

		return currentOnDemandState;
	}

	public PlayerState getCurrentStreamingState() {

		return currentStreamingState;
	}

	public int getCurrentStationBackgroundColor() {

		return currentBackgroundColor;
	}

	/**
	 * Prefers the root station name over the sub-station name.
	 */
	public String getCurrentStationName() {

		if (currentRootStationName == null) return currentStationName;
		else return currentRootStationName;
	}

	/**
	 * Falls back to the station name when no brand name has been set.
	 */
	public String getCurrentBrandName() {

		if (currentBrandName == null) return getCurrentStationName();
		else return currentBrandName;
	}

	public void setCurrentBrandName(String brandName) {

		this.currentBrandName = brandName;
	}

	public String getCurrentStationPlaylistUrl() {

		return currentStationPlaylistUrl;
	}

	public boolean hasCurrentStationPlaylistUrl() {

		// Only a value starting with http counts as a playlist URL.
		return (currentStationPlaylistUrl != null) && (currentStationPlaylistUrl.startsWith("http"));
	}

	public String getCurrentStationStudioEmail() {

		return currentStationStudioEmail;
	}

	public boolean hasCurrentStationStudioEmail() {

		return (currentStationStudioEmail != null) && (currentStationStudioEmail.length() > 0);
	}

	/**
	 * Display values cached by setCurrentStationInfo for the playing content.
	 */
	private int currentBackgroundColor;
	private String currentRootStationName;
	private String currentStationName;
	private String currentBrandName;
	private String currentStationStudioEmail;
	private String currentStationPlaylistUrl;

	/**
	 * For live content it takes the current station's colour and refreshes names, studio e-mail
	 * and playlist URL only when the station name changed or no e-mail is cached. For on-demand
	 * content it uses the item's station from the init feed, then from allStationsFeed, and
	 * otherwise the app colour with an empty name.
	 */
	public void setCurrentStationInfo() {

		if (playlist.size() == 0) {

			if (currentStation != null) {

				currentBackgroundColor = Color.parseColor(currentStation.getColor());

				if ((currentStationName == null) || (!currentStationName.equals(currentStation.getName())) || (currentStationStudioEmail == null)) {

					currentRootStationName = currentStation.getRootAttribute("name");
					currentStationName = currentStation.getName();

					StationListItem stationListItem = allStationsFeed.getStationListItemByName(currentRootStationName);

					if (stationListItem != null) {

						currentStationStudioEmail = stationListItem.getStudioEmail(currentStation.getName());
						currentStationPlaylistUrl = stationListItem.getPlaylistUrl(currentStation.getName());
					}
				}
			}
		} else {

			// On-demand content has no station playlist, so the URL is cleared first.
			currentStationPlaylistUrl = null;

			AudibleOnDemandItem audible = (AudibleOnDemandItem) playlist.get(playlistIdx);

			if (initFeed.containsStation(audible.stationCode)) {

				StationItem station = initFeed.getStation(audible.stationCode);

				currentBackgroundColor = Color.parseColor(station.getColor());
				currentStationName = station.getName();

				StationListItem stationListItem = allStationsFeed.getStationListItem(station.getId());

				if (stationListItem != null) currentStationStudioEmail = stationListItem.stationStudioEmail;
				else currentStationStudioEmail = null;
			} else if (audible.stationCode != null) {

				StationListItem stationFeedItem = allStationsFeed.getStationListItem(audible.stationCode);

				if (stationFeedItem != null) {

					currentBackgroundColor = getStationColor(stationFeedItem.stationCode);

					currentStationName = stationFeedItem.getName();
					currentStationStudioEmail = stationFeedItem.stationStudioEmail;
				} else {

					currentBackgroundColor = getAppBackgroundColor();
					currentStationName = "";
					currentStationStudioEmail = null;
				}
			} else {

				currentBackgroundColor = getAppBackgroundColor();
				currentStationName = "";
				currentStationStudioEmail = null;
			}
		}
	}

	/**
	 * Same live values as setCurrentStationInfo() but from a list item the caller supplies,
	 * without the change check; currentStation and the argument must both be non-null.
	 */
	public void setCurrentStationInfo(StationListItem stationListItem) {

		currentBackgroundColor = Color.parseColor(currentStation.getColor());
		currentRootStationName = currentStation.getRootAttribute("name");
		currentStationName = currentStation.getName();
		currentStationStudioEmail = stationListItem.getStudioEmail(currentStation.getName());
		currentStationPlaylistUrl = stationListItem.getPlaylistUrl(currentStation.getName());
	}

	/**
	 * The init feed gives the preview length in seconds, e.g. 60 gives 60 000 ms; 0 disables
	 * preview limits through isAudioPreviewEnabled.
	 */
	private int getAudioPreviewLengthMs() {

		return initFeed.settingsItem.audioPreviewLength * 1000;
	}

	/**
	 * Fallback chain: the init feed's expiry text, then the per-app config value, then the shared
	 * config value, then DEFAULT_AUDIO_PREVIEW_LOGIN_MESSAGE.
	 */
	public String getAudioPreviewLoginMessage() {

		Log.d("AUTH audioPreviewExpiryText: " + initFeed.settingsItem.audioPreviewExpiryText);

		String message;

		if (initFeed.settingsItem.audioPreviewExpiryText != null) message = initFeed.settingsItem.audioPreviewExpiryText;
		else {

			message = globalConfigFeed.getValue(appId, "audioPreviewLoginMessage");

			if (message == null) {

				message = globalConfigFeed.getValue("all", "audioPreviewLoginMessage");

				if (message == null) message = DEFAULT_AUDIO_PREVIEW_LOGIN_MESSAGE;
			}
		}

		return message;
	}

	/**
	 * Replaces whatever plays with the single login placeholder and starts it.
	 */
	public void startAudioPreviewExpiredOnDemand(AudibleOnDemandItem audible) {

		Log.d("15M startAudioPreviewExpiredOnDemand()");
		Log.d("15M audible: " + audible.toString());

		stopStreaming();
		stopOnDemand();

		initOnDemand(audible);
		startOnDemand();
	}

	/**
	 * Re-initialises the current playlist at playIdx and, when start is true, resumes from the
	 * stored position. Example: stored 100 000 ms of 300 000 ms gives 100 000 − 15 000 = 85 000,
	 * which is within 300 000 − 15 000, so playback starts at 85 000; a stored position of 15 000
	 * ms or less starts at 0.
	 */
	public void restartAudibleOnDemand(int playIdx, boolean start) {

		Log.d("15M restartAudibleOnDemand()");

		if (isPlaying()) stopStreaming();

		if (isOnDemandPlaying()) stopOnDemand();

		int startPosition = 0;

		initOnDemand(playlist, playIdx, false);

		if (start) {

			OnDemandInfo info = app.getOnDemandInfo(playlist.get(playIdx).id);

			Log.d("15M info: " + (info != null ? info.toString() : "null"));

			if (info != null) {

				int position = info.position;

				Log.d("15M startPosition: " + position);
				Log.d("15M duration: " + info.duration);

				if (position > END_MARKER_MSECS) {

					position -= END_MARKER_MSECS;

					if (position <= info.duration - END_MARKER_MSECS) startPosition = position;
				}
			}

			startOnDemand(startPosition);
		}
	}

	/**
	 * With a cast device, the expired item is swapped for a "login" placeholder that plays the
	 * preview audio URL with the original title and artwork. Without one, local playback is paused
	 * and the bundled login clip plays. In both cases the login screen opens with the preview
	 * message.
	 */
	private void handleAudioPreviewExpired() {

		Log.d("15M handleAudioPreviewExpired()");

		if (AimChromecast.getInstance().isConnected()) {

			try {

				pendingAudioPreviewPlaylistIdx = getOnDemandPlaylistIdx();

				AudibleOnDemandItem loginAudible = new AudibleOnDemandItem();
				AudibleOnDemandItem expiredAudible = (AudibleOnDemandItem) playlist.get(pendingAudioPreviewPlaylistIdx);

				// The preview audio URL comes from the shared config scope.
				String audioPreviewUrl = APIManager.getAudioPreviewUrl(globalConfigFeed.getValue("all", "audioPreviewUrl"));

				loginAudible.hqUrl = audioPreviewUrl;
				loginAudible.lqUrl = audioPreviewUrl;
				loginAudible.title = expiredAudible.title;
				loginAudible.description = expiredAudible.description;
				loginAudible.imageUrl = expiredAudible.imageUrl;
				loginAudible.mimeType = expiredAudible.mimeType;
				// The "login" type gives the placeholder the reduced Pause/Play button set in
				// initOnDemandNotificationButtons.
				loginAudible.type = "login";

				Log.d("15M audioPreviewUrl: " + loginAudible.hqUrl);

				loginAudible.chromecastCustomMetadata = new HashMap<>();
				// Throws when the expired item's station is not in the init feed; the outer catch
				// then skips the cast swap, but the login screen still opens.
				loginAudible.chromecastCustomMetadata.put("title", initFeed.getStation(expiredAudible.stationCode).getName());
				loginAudible.chromecastCustomMetadata.put("subtitle", getAudioPreviewLoginMessage());
				loginAudible.chromecastCustomMetadata.put("url", audioPreviewUrl);

				Log.d("15M chromecastCustomMetadata: " + loginAudible.chromecastCustomMetadata.toString());

				try {

					loginAudible.chromecastCustomData = new JSONObject();
					loginAudible.chromecastCustomData.put("mediaType", "login");

					Log.d("15M chromecastCustomData: " + loginAudible.chromecastCustomData.toString(2));
				} catch (Exception e) {

					Log.d("15M Exception: " + e.getMessage());
					e.printStackTrace();
				}

				startAudioPreviewExpiredOnDemand(loginAudible);
			} catch (Exception e) {

				Log.d("15M Exception: " + e.getMessage());
				e.printStackTrace();
			}
		} else {

			pauseResumeOnDemand();

			try {

				audioPreviewMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.login);
				audioPreviewMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {

						stopAudioPreviewAudioMessage();
					}
				});
				audioPreviewMediaPlayer.start();
			} catch (Exception e) {
			}
		}

		// Marks the pending login so the cast placeholder can be stopped later by
		// stopAudioPreviewAudioMessage.
		pendingAudioPreviewLogin = true;

		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fromSettings", true);
		intent.putExtra("audioPreviewIncentiveText", getAudioPreviewLoginMessage());

		startActivity(intent);
	}

	/**
	 * On a cast device it stops the placeholder only while a preview login is pending; locally it
	 * stops and releases the bundled clip player, which also runs when the clip finishes.
	 */
	public void stopAudioPreviewAudioMessage() {

		Log.d("15M stopAudioPreviewAudioMessage()");

		if (AimChromecast.getInstance().isConnected()) {

			if (pendingAudioPreviewLogin) stopOnDemand();
		} else {

			try {

				if (audioPreviewMediaPlayer != null) {

					if (audioPreviewMediaPlayer.isPlaying()) audioPreviewMediaPlayer.stop();

					audioPreviewMediaPlayer.reset();
					audioPreviewMediaPlayer.release();
				}
			} catch (Exception e) {
			}

			audioPreviewMediaPlayer = null;
		}
	}

	/**
	 * Previews are limited only when login is enabled, a positive preview length is set and no
	 * user id is stored.
	 */
	public boolean isAudioPreviewEnabled() {

		return isUserLogInEnabled() && (getAudioPreviewLengthMs() > 0) && !settings.contains("userIdv9");
	}

	/**
	 * True while the playing or buffering item's id equals the audible's id converted with
	 * String.valueOf.
	 */
	public boolean isAudiblePlaying(AudibleItem audible) {

		return ((currentOnDemandState == PlayerState.PLAYING) || (currentOnDemandState == PlayerState.BUFFERING)) && (playlist.size() > 0) && (((AudibleOnDemandItem) playlist.get(playlistIdx)).id.equals(String.valueOf(audible.getId())));
	}

	public boolean isAudiblePlaying(AudibleOnDemandItem audible) {

		return ((currentOnDemandState == PlayerState.PLAYING) || (currentOnDemandState == PlayerState.BUFFERING)) && (playlist.size() > 0) && (((AudibleOnDemandItem) playlist.get(playlistIdx)).id.equals(String.valueOf(audible.id)));
	}

	/**
	 * Selection only compares ids, so an item counts as selected even when it is paused or
	 * stopped.
	 */
	public boolean isAudibleSelected(AudibleItem audible) {

		if (playlist.size() > 0) {

			AudibleOnDemandItem audibleOnDemand = ((AudibleOnDemandItem) playlist.get(playlistIdx));
			if (audibleOnDemand != null) if (audibleOnDemand.id.equals(String.valueOf(audible.getId()))) return true;
		}

		return false;
	}

	/**
	 * Compares whole items with equals, unlike isAudibleSelected, which compares ids.
	 */
	public boolean isOnDemandSelected(AudibleOnDemandItem audibleOnDemand) {

		if (playlist.size() > 0) {

			AudibleOnDemandItem currentAudibleOnDemand = ((AudibleOnDemandItem) playlist.get(playlistIdx));
			if (currentAudibleOnDemand != null) if (currentAudibleOnDemand.equals(audibleOnDemand)) return true;
		}

		return false;
	}

	/**
	 * Opens the store app's details page for this package and falls back to the store's web page
	 * when no activity handles the market scheme.
	 */
	public void rateThisApp(Activity activity) {

		if (activity != null) {

			String appPackageName = getPackageName();

			try {

				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {

				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		}
	}

	/**
	 * A tap on the selected item while it plays toggles pause; any other valid tap stops live and
	 * on-demand playback, rebuilds the playlist from the list and starts at the stored resume
	 * position. An empty list, an index out of range or a null entry at playIdx does nothing.
	 */
	public void playAudibles(List<AudibleItem> audibles, int playIdx) {

		if (Utils.isEmpty(audibles) || (playIdx < 0) || (playIdx >= audibles.size())) return;

		AudibleItem audible = audibles.get(playIdx);
		if (audible == null) return;

		if (isPlaying()) stopStreaming();

		if (isAudibleSelected(audible) && app.isOnDemandPlaying()) pauseResumeOnDemand();
		else {

			if (isOnDemandPlaying()) stopOnDemand();

			int startPosition = getStartPosition(audible);

			playlist.clear();

			for (int i = 0; i < audibles.size(); i++) {

				AudibleItem item = audibles.get(i);
				// Null entries are skipped when the playlist is built.
				if (item != null) playlist.add(item.toAudibleOnDemandItem());
			}

			playlistIdx = playIdx;

			initOnDemand(playlist, playlistIdx, false);
			startOnDemand(startPosition);
		}
	}

	/**
	 * Single-item version of playAudibles: toggles the selected playing item, otherwise plays the
	 * audible alone from its resume position.
	 */
	public void playAudible(AudibleItem audible) {

		if (isPlaying()) stopStreaming();

		if (isAudibleSelected(audible) && app.isOnDemandPlaying()) pauseResumeOnDemand();
		else {

			if (isOnDemandPlaying()) stopOnDemand();

			startOnDemand(initAudible(audible));
		}
	}

	/**
	 * Replaces the playlist with the one audible, prepares it without playing and returns the
	 * resume position; a null audible returns 0 and changes nothing.
	 */
	public int initAudible(AudibleItem audible) {

		if (audible == null) return 0;

		playlist.clear();
		playlist.add(audible.toAudibleOnDemandItem());
		playlistIdx = 0;

		initOnDemand(playlist, 0, false);

		int startPosition = getStartPosition(audible);

		return startPosition;
	}

	/**
	 * Stored position minus the 15 s end marker. Example: 10 000 ms gives 0; 280 000 ms of a 300
	 * 000 ms item gives 265 000; 300 000 ms gives 285 000, which is not above the 285 000 limit
	 * and so is kept. Missing info or any exception gives 0.
	 */
	private int getStartPosition(AudibleItem audible) {

		int startPosition = 0;

		try {

			OnDemandInfo info = app.getOnDemandInfo(String.valueOf(audible.getId()));
			if (info != null) {

				startPosition = info.position;

				if (startPosition > END_MARKER_MSECS) startPosition -= END_MARKER_MSECS;
				else startPosition = 0;

				if (startPosition > info.duration - END_MARKER_MSECS) startPosition = 0;
			}
		} catch (Exception e) {
		}

		return startPosition;
	}

	/**
	 * Same flow as playAudible for an item that is already an AudibleOnDemandItem, with selection
	 * checked by equals.
	 */
	public void playAudibleOnDemand(AudibleOnDemandItem audible) {

		Log.d("AUT playAudibleOnDemand()");
		Log.d("AUT audible: " + audible.toString());

		if (isPlaying()) stopStreaming();

		if (isOnDemandSelected(audible) && app.isOnDemandPlaying()) pauseResumeOnDemand();
		else {

			if (isOnDemandPlaying()) stopOnDemand();

			startOnDemand(initAudibleOnDemand(audible));
		}
	}

	/**
	 * Replaces the playlist with this item, prepares it without playing and returns its resume
	 * position, computed like getStartPosition.
	 */
	public int initAudibleOnDemand(AudibleOnDemandItem audible) {

		if (audible == null) return 0;

		playlist.clear();
		playlist.add(audible);
		playlistIdx = 0;

		initOnDemand(playlist, 0, false);

		int startPosition = 0;

		try {

			OnDemandInfo info = app.getOnDemandInfo(audible.id);

			Log.d("AUT info: " + (info != null ? info.toString() : "null"));

			if (info != null) {

				startPosition = info.position;

				Log.d("AUT startPosition: " + startPosition);
				Log.d("AUT duration: " + info.duration);

				if (startPosition > END_MARKER_MSECS) startPosition -= END_MARKER_MSECS;
				else startPosition = 0;

				if (startPosition > info.duration - END_MARKER_MSECS) startPosition = 0;
			}
		} catch (Exception e) {
		}

		return startPosition;
	}

	/**
	 * A stored user id is the sole login test used here; token validity is checked separately by
	 * getAuthorizationToken.
	 */
	public boolean isUserLoggedIn() {

		return settings.contains("userIdv9");
	}

	public String getUserId_2() {

		return settings.getString("userIdv9");
	}

	/**
	 * Any login type other than DISABLED enables login; isUserLogInRequired needs exactly ENABLED.
	 */
	public boolean isUserLogInEnabled() {

		return initFeed.settingsItem.appLoginType != SettingsItem.AppLoginType.DISABLED;
	}

	public boolean isUserLogInRequired() {

		return initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED;
	}

	/**
	 * Counts only the sticky broadcast delivered on registration, so one headphones event is sent
	 * per session when headphones are already plugged in (state 1).
	 */
	public class HeadsetConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (isInitialStickyBroadcast()) {

				if (intent.hasExtra("state")) {

					int state = intent.getIntExtra("state", 0);
					if (state == 1) AnalyticsManager.getInstance().sendEvent("hardware", "headphones", "detected", 0);
				}
			}
		}
	}

	public HeadsetConnectionReceiver headsetConnectionReceiver = new HeadsetConnectionReceiver();

	/**
	 * Registered on each session start and unregistered on stop or pause; unregistering a receiver
	 * that is not registered throws IllegalArgumentException, which these try blocks absorb.
	 */
	public void registerHeadsetConnectionReceiver() {

		try {

			registerReceiver(headsetConnectionReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		} catch (Exception e) {
		}
	}

	public void unregisterHeadsetConnectionReceiver() {

		try {

			unregisterReceiver(headsetConnectionReceiver);
		} catch (Exception e) {
		}
	}

	private String lastTalkbackText = null;

	/**
	 * An announcement is skipped when the last announced text starts with the new one; after
	 * "Playing Radio X", a request for "Playing" is not spoken. The text is sent only while
	 * accessibility is enabled.
	 */
	public void sendAccessibilityEvent(String talkbackText) {

		Log.d("TAL sendAccessibilityEvent(" + talkbackText + ")");

		if ((lastTalkbackText == null) || (!lastTalkbackText.startsWith(talkbackText))) {

			lastTalkbackText = talkbackText;

			AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
			if (accessibilityManager.isEnabled()) {

				AccessibilityEvent event = AccessibilityEvent.obtain();
				event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
				event.setClassName(getClass().getName());
				event.setPackageName(getPackageName());
				event.getText().add(talkbackText);
				accessibilityManager.sendAccessibilityEvent(event);
			}
		}
	}

	/**
	 * Stores the item as Java serialisation encoded in Base64 under lastPlayedOd; changeStation
	 * deletes this key. Failures are printed and leave the previous value.
	 */
	public void storeLastPlayedOnDemand(AudibleOnDemandItem audible) {

		Log.d("AUT storeLastPlayedOnDemand()");

		try {

			Log.d("AUT onDemandItem: " + audible.toString());

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(audible);
			objectOutputStream.flush();

			String base64 = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));

			settings.set("lastPlayedOd", base64);
			settings.save();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reverses storeLastPlayedOnDemand; returns null when nothing is stored or decoding and
	 * deserialising fail.
	 */
	public AudibleOnDemandItem retrieveLastPlayedOnDemand() {

		Log.d("AUT retrieveLastPlayedOnDemand()");

		try {

			String base64 = settings.getString("lastPlayedOd");
			if (base64 != null) {

				byte[] bytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
				ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
				AudibleOnDemandItem audible = (AudibleOnDemandItem) objectInputStream.readObject();

				Log.d("AUT onDemandItem: " + audible.toString());

				return audible;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * An app station has this app's app id; now-playing for it comes from appStationsFeed instead
	 * of separate polling.
	 */
	public boolean isCurrentStationAppStation() {

		Log.d("isCurrentStationAppStation()");

		return (currentStation != null) && (currentStation.getAppId() != null) && (currentStation.getAppId().equals(appId));
	}

	public boolean isPromoDisplayed() {

		return promoDisplayed;
	}

	public void setPromoDisplayed(boolean displayed) {

		this.promoDisplayed = displayed;
	}

	/**
	 * Picks the URL from the playing content: listen-again audibles for a live app station, the
	 * item's type and type id for on-demand content. A live station from another app gets no URL,
	 * so the feed is only cleared.
	 */
	public void startRelatedAudiblesFeed() {

		android.util.Log.d("AUD", "startRelatedAudiblesFeed()");

		String url = null;

		if (playlist.size() == 0) {

			if (isCurrentStationAppStation()) url = APIManager.getListenAgainAudiblesUrl();
		} else {

			AudibleOnDemandItem audibleOnDemand = (AudibleOnDemandItem) playlist.get(playlistIdx);

			url = APIManager.getAudiblesUrl(audibleOnDemand.type, audibleOnDemand.typeId);

			// The item's show is looked up by name in showsFeed and may be null when the shows
			// feed has no match.
			ShowItem show = showsFeed.getShowItemByName(audibleOnDemand.show);

			relatedAudiblesFeed.setShow(show);
		}

		relatedAudiblesFeed.setLoaded(false);
		relatedAudiblesFeed.stopFeed();
		relatedAudiblesFeed.clear();

		if (url != null) {

			relatedAudiblesFeed.setUpdateInterval(-1);
			relatedAudiblesFeed.setMaxLoadErrors(0);
			relatedAudiblesFeed.setUrl(url);
			relatedAudiblesFeed.startFeed();
			relatedAudiblesFeed.addObserver(this);
		}
	}

	public void stopRelatedAudiblesFeed() {

		android.util.Log.d("AUD", "stopRelatedAudiblesFeed()");

		relatedAudiblesFeed.setLoaded(false);
		relatedAudiblesFeed.stopFeed();
		relatedAudiblesFeed.deleteObserver(this);
	}

	/**
	 * An open ListenActivity refreshes its own views; otherwise only the streaming notification is
	 * updated. HomeFragment is refreshed when present.
	 */
	private void updateNowPlaying() {

		Log.d("NOT updateNowPlaying()");

		try {

			if (ListenActivity.getInstance() != null) ListenActivity.getInstance().updateNowPlaying();
			else updateStreamingNotification();

			if (HomeFragment.getInstance() != null) HomeFragment.getInstance().updateNowPlayingStation();
		} catch (Exception e) {

			Log.e("NOT Exception: " + e.getMessage());

			e.printStackTrace();
		}
	}

	/**
	 * Image URL and time of the last pushed live notification, used to skip unchanged images and
	 * to limit updates to one per 2 s.
	 */
	public String latestNotificationImageUrl = null;

	public long latestNotificationTimeMs = 0;

	/**
	 * Only acts during a live session. Updates within 2 s of the last one are deferred by 1 s;
	 * e.g. a call 500 ms after an update reschedules itself and runs again at 1500 ms, still
	 * inside the window, so it reschedules once more.
	 */
	public void updateStreamingNotification() {

		if (lastEventStreamStart) {

			if ((latestNotificationTimeMs != 0) && (System.currentTimeMillis() <= latestNotificationTimeMs + 2000)) setNotificationDelayTimer();
			else {

				latestNotificationTimeMs = System.currentTimeMillis();

				cancelNotificationDelayTimer();

				String stationName = currentStation.getRootAttribute("name");
				String showImageUrl;
				String showInfo;

				// Sources in order: song data from now-playing, show data from the station list,
				// then the station's hero image and description.
				NowPlayingItem activeNowPlaying = nowPlayingFeed.getItem();
				StationListItem stationListItem = currentStationFeed.getStationListItem(currentStation.getId());

				// App stations use the 15 s appStationsFeed entry instead of the current station
				// feed.
				if (isCurrentStationAppStation()) stationListItem = appStationsFeed.getStationListItem(currentStation.getId());

				// When live audio is not playing, metadata-based now-playing is replaced by the
				// app stations feed or the stopped-state feed.
				if (!app.isPlaying()) {

					if (isCurrentStationAppStation()) activeNowPlaying = appStationsFeed.getNowPlayingItem(currentStation.getId());
					else activeNowPlaying = nowPlayingStoppedFeed.getItem();
				}

				if (activeNowPlaying != null) {

					if (activeNowPlaying.eventImageUrlSmall != null) showImageUrl = activeNowPlaying.eventImageUrlSmall;
					else showImageUrl = currentStation.getHeroUrl();

					if ((activeNowPlaying.eventSongArtist != null) && (activeNowPlaying.eventSongTitle != null)) {

						stationName = activeNowPlaying.eventSongTitle;
						showInfo = activeNowPlaying.eventSongArtist;
					} else showInfo = currentStation.getDescription();
				} else if (stationListItem != null) {

					if (stationListItem.getShowImageUrl() != null) showImageUrl = stationListItem.getShowImageUrl();
					else showImageUrl = currentStation.getHeroUrl();

					showInfo = stationListItem.getShowInfo();
				} else {

					showImageUrl = currentStation.getHeroUrl();
					showInfo = currentStation.getDescription();
				}

				// The notifications, cast device and remote control are only pushed when the image
				// URL differs from the last one, so a title change with the same image does not
				// update them.
				if ((latestNotificationImageUrl == null) || (!latestNotificationImageUrl.equals(showImageUrl))) {

					latestNotificationImageUrl = showImageUrl;

					setCCNotificationColorized(true, false);
					setCCNotificationColor(currentStation.getColor());
					setLiveNotificationColorized(true, false);
					setLiveNotificationColor(currentStation.getColor());
					updateStreamingNotification(R.drawable.status, showImageUrl, stationName, showInfo);
					AimChromecast.getInstance().updateNotification(R.drawable.status, showImageUrl, stationName, showInfo);
					updateStreamingRemoteControl(showImageUrl);
				}
			}
		}
	}

	protected Runnable notificationDelayUpdateTask = new Runnable() {

		@Override
		public void run() {

			updateStreamingNotification();
		}
	};

	protected void setNotificationDelayTimer() {

		handler.removeCallbacks(notificationDelayUpdateTask);
		handler.postDelayed(notificationDelayUpdateTask, 1000);
	}

	protected void cancelNotificationDelayTimer() {

		handler.removeCallbacks(notificationDelayUpdateTask);
	}

	/**
	 * Shown only through an open ListenActivity; without one, no message appears.
	 */
	private void displayStreamErrorMessage() {

		Log.d("NET displayStreamErrorMessage()");

		try {

			if (ListenActivity.getInstance() != null) ListenActivity.getInstance().displayMessage(getLanguageString("stream_error"));
		} catch (Exception e) {

			Log.e("NET Exception: " + e.getMessage());

			e.printStackTrace();
		}
	}

	public String getNielsenOptOutUrl() {

		return BauerNielsen.getInstance(this).getOptOutUrl();
	}

	public String getStationHeroUrl(String stationCode) {

		StationItem station = initFeed.getStation(stationCode);
		if (station != null) return station.getHeroUrl();

		return null;
	}

	/**
	 * Sets up OblenoSDK error logging, the consent value and the install and player ids; does
	 * nothing unless both ids are set, and init failures are logged.
	 */
	public void initObleNo() {

		if (!obleNoEnabled()) return;

		OblenoSDK.addLoggingBehavior(LoggingBehavior.ERRORS);
		OblenoSDK.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);

		OblenoSDKConfig config = new OblenoSDKConfig();

		// With the consent manager on, any stored consent string counts as granted. Otherwise the
		// init feed's oblenoGdpr flag decides.
		if (SourcepointManager.getInstance().isEnabled()) config.gdprConsentValue = SourcepointManager.getInstance().getConsent() != null ? OblenoSDKConfig.GDPRConsent.GRANTED : OblenoSDKConfig.GDPRConsent.DENIED;
		else config.gdprConsentValue = isGDPR() ? OblenoSDKConfig.GDPRConsent.GRANTED : OblenoSDKConfig.GDPRConsent.DENIED;

		try {

			OblenoSDK.init(this, initFeed.settingsItem.oblenoInstallId, initFeed.settingsItem.oblenoPlayerId, null, config);
		} catch (Exception e) {

			android.util.Log.e("ADSW", "Exception: " + e.getMessage());
		}
	}

	/**
	 * Both SDK ids must be set; startStreaming and initObleNo check this.
	 */
	private boolean obleNoEnabled() {

		return (initFeed.settingsItem.oblenoPlayerId != null) && (initFeed.settingsItem.oblenoInstallId != null);
	}

	/**
	 * Reads oblenoGdpr from the init feed; false when the feed or its settings are null.
	 */
	private boolean isGDPR() {

		if ((initFeed != null) && (initFeed.settingsItem != null)) return initFeed.settingsItem.oblenoGdpr;

		return false;
	}

	/**
	 * Listener that only logs null ad events.
	 */
	OblenoAdEvent.AdEventListener adEventListener = new OblenoAdEvent.AdEventListener() {

		@Override
		public void onAdEvent(OblenoAdEvent oblenoAdEvent) {

			if (oblenoAdEvent == null) {

				android.util.Log.e("ADSW", " oblenoAdEvent == null");
			}
		}
	};

	/**
	 * Splits on ; and keeps parts of the form key='value' with a letters-only key;
	 * "title='Song';artist='Band';x" yields two items and drops x. Values cannot contain a single
	 * quote, and a ; inside a value splits it.
	 */
	protected List<MetadataItem> parseOblenoMetaData(String metaData) {

		if (metaData == null) return null;

		List<MetadataItem> metadata = new ArrayList<MetadataItem>();

		try {

			String strings[] = metaData.split(";");
			Pattern pattern = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");

			for (int i = 0; i < strings.length; ++i) {

				String prop = strings[i];
				Matcher matcher = pattern.matcher(prop);

				if (matcher.find()) {

					String key = matcher.group(1);
					String value = matcher.group(2);

					metadata.add(new MetadataItem(key, value));
				}
			}
		} catch (Exception e) {

			android.util.Log.e("ADSW", " Exception: " + e.getMessage());
			android.util.Log.e("ADSW", " metadata: " + metaData);
			e.printStackTrace();
		}

		return metadata;
	}

	/**
	 * Appends "..." after cutting, so truncate("abcdef", 3) gives "abc..." of length 6; a null
	 * string throws.
	 */
	public static String truncate(String string, int length) {

		if (string.length() > length) return string.substring(0, length) + "...";
		else return string;
	}

	/**
	 * Acts on real transitions only: coming to the foreground sends a session start and, once
	 * initialised, reloads blocks and shows; going to the background sends the session duration in
	 * milliseconds.
	 */
	@Override
	public void setForeground(boolean foreground) {

		boolean oldForeground = isForeground();

		super.setForeground(foreground);

		if (foreground && !oldForeground) {

			if (analytics != null) AnalyticsManager.getInstance().sendEvent("session", "session start", "", 0);

			if (appInitialised) {

				try {

					startAppBlocksFeed(this);
					startAppShowsFeed(this);
				} catch (Exception e) {
				}
			}
		} else if (!foreground && oldForeground) {

			AnalyticsManager.getInstance().sendEvent("session", "session duration", "", getSessionDurationSecs() * 1000);
		}
	}

	/**
	 * Expiry values are Unix seconds compared with System.currentTimeMillis() / 1000. An
	 * "Authorization/Failed" warning or an expiry already past deletes both stored values; e.g.
	 * expiry 1000 with a current time of 2000 s deletes them. Otherwise non-null tokens and
	 * positive expiries are stored.
	 */
	public void setAuthorizationInfo(String xAuthorization, String xWarning, long xAuthorizationExpiry) {

		Log.d("AUTH setAuthorizationInfo()");
		Log.d("AUTH xAuthorization: " + (xAuthorization != null ? "<hidden>" : "null"));
		Log.d("AUTH xWarning: " + xWarning);
		Log.d("AUTH xAuthorizationExpiry: " + xAuthorizationExpiry);

		if ((xWarning != null) && xWarning.equals("Authorization/Failed")) {

			settings.delete("xAuthorization");
			settings.delete("xAuthorizationExpiry");
		} else if ((xAuthorizationExpiry > 0) && (xAuthorizationExpiry < System.currentTimeMillis() / 1000)) {

			settings.delete("xAuthorization");
			settings.delete("xAuthorizationExpiry");
		} else {

			if (xAuthorization != null) settings.set("xAuthorization", xAuthorization);
			if (xAuthorizationExpiry > 0) settings.set("xAuthorizationExpiry", xAuthorizationExpiry);
		}

		settings.save();
	}

	/**
	 * Returns the stored token only when both keys exist and the expiry is still in the future; an
	 * expired token gives null, which start-up treats as needing a refresh.
	 */
	public String getAuthorizationToken() {

		if (settings.contains("xAuthorization") && settings.contains("xAuthorizationExpiry") && (settings.getLong("xAuthorizationExpiry") > System.currentTimeMillis() / 1000)) return settings.getString("xAuthorization");

		return null;
	}

	/**
	 * Checks presence only, so it is true for an expired token too.
	 */
	public boolean hasAuthorizationToken() {

		return settings.contains("xAuthorization") && settings.contains("xAuthorizationExpiry");
	}

	public String getLoginRedirectUrl() {

		return loginRedirectUrl;
	}

	public void setLoginRedirectUrl(String redirectUrl) {

		this.loginRedirectUrl = redirectUrl;
	}

	public boolean isAggregator() {

		//Use init feed to determine if aggregator (if available)
		if (initFeed != null && initFeed.settingsItem != null) {

			return (initFeed.settingsItem.appType != null) && (initFeed.settingsItem.appType.equals("aggregator"));
		} else if (globalConfigFeed != null) { //Use global config otherwise

			String isAggregator = globalConfigFeed.getValue(APIManager.getBaseAppId(), "isAggregator");

			return (isAggregator != null) && (isAggregator.equals("true"));
		} else return false;
	}

	/**
	 * The main activity depends on isAggregator, so its result can change once the init feed's
	 * settings arrive.
	 */
	public Class getMainActivityClass() {

		return isAggregator() ? MainAggregatorActivity.class : MainActivity.class;
	}

	public ArrayList<StationListItem> getAppStations() {

		return appStationsFeed.getStations();
	}

	/**
	 * Featured stations from the init feed mapped to app station list items by root name; stations
	 * without a match are dropped.
	 */
	public ArrayList<StationListItem> getFeaturedStations() {

		ArrayList<StationItem> featuredInitStations = getFeaturedInitStations();
		ArrayList<StationListItem> featuredAppStations = new ArrayList<>();

		for (StationItem initStation : featuredInitStations) {

			StationListItem appStation = appStationsFeed.stationsNameMap.get(initStation.getRootAttribute("name"));
			if (appStation != null) featuredAppStations.add(appStation);
		}

		return featuredAppStations;
	}

	/**
	 * Maps each app station list item to its init feed station by code; the list can contain null
	 * for codes the init feed does not know.
	 */
	public ArrayList<StationItem> getAppInitStations() {

		ArrayList<StationListItem> appStationListItems = getAppStations();
		ArrayList<StationItem> appInitStationItems = new ArrayList<>();

		for (StationListItem appStationListItem : appStationListItems)
			appInitStationItems.add(initFeed.getStation(appStationListItem.stationCode));

		return appInitStationItems;
	}

	public ArrayList<StationItem> getFeaturedInitStations() {

		ArrayList<StationItem> featuredInitStations = new ArrayList<>();

		for (StationItem initStation : initFeed.stationItems)
			if (initStation.isFeatured()) featuredInitStations.add(initStation);

		return featuredInitStations;
	}

	/**
	 * Brand value first, then the current station, then the first init feed station; the same
	 * order applies to header logo, privacy and terms URLs.
	 */
	public String getSplashLogoUrl() {

		if (initFeed.brandItem.getSplashLogoImageUrl() != null) return initFeed.brandItem.getSplashLogoImageUrl();
		else if (currentStation != null) return currentStation.getSplashLogoUrl();
		else return initFeed.stationItems.get(0).getSplashLogoUrl();
	}

	public String getHeaderLogoUrl() {

		if (initFeed.brandItem.getWhiteLogoImageUrl() != null) return initFeed.brandItem.getWhiteLogoImageUrl();
		else if (currentStation != null) return currentStation.getHeaderLogoUrl();
		else return initFeed.stationItems.get(0).getHeaderLogoUrl();
	}

	public String getPrivacyUrl() {

		if (initFeed.brandItem.getPrivacyUrl() != null) return initFeed.brandItem.getPrivacyUrl();
		else if (currentStation != null) return currentStation.getPrivacyUrl();
		else return initFeed.stationItems.get(0).getPrivacyUrl();
	}

	public String getTermsUrl() {

		if (initFeed.brandItem.getTermsUrl() != null) return initFeed.brandItem.getTermsUrl();
		else if (currentStation != null) return currentStation.getTermsUrl();
		else return initFeed.stationItems.get(0).getTermsUrl();
	}

	/**
	 * The brand name falls back to the global config's brandName in the base app scope.
	 */
	public String getBrandName() {

		if (initFeed.brandItem.getName() != null) return initFeed.brandItem.getName();
		else return globalConfigFeed.getValue(APIManager.getBaseAppId(), "brandName");
	}

	/**
	 * An unparseable brand colour falls back to the primary colour resource.
	 */
	public int getAppColor() {

		if (initFeed.brandItem.getColor() != null) {

			try {

				return Color.parseColor(initFeed.brandItem.getColor());
			} catch (Exception e) {

				return getResources().getColor(R.color.primary);
			}
		} else return getResources().getColor(R.color.primary);
	}

	/**
	 * Darkens the current station's colour by scaling its HSV value by 0.8, e.g. 1.0 becomes 0.8;
	 * the brand colour only decides whether this runs, and any failure gives the primaryDark
	 * resource.
	 */
	public int getAppColorDark() {

		if (initFeed.brandItem.getColor() != null) {

			try {

				float[] hsvColor = new float[3];
				Color.colorToHSV(Color.parseColor(currentStation.getColor()), hsvColor);

				hsvColor[2] *= 0.8f; // value component

				return Color.HSVToColor(hsvColor);
			} catch (Exception e) {

				return getResources().getColor(R.color.primaryDark);
			}
		} else return getResources().getColor(R.color.primaryDark);
	}

	public int getAppBackgroundColor() {

		if (initFeed.brandItem.getColor() != null) {

			try {

				return Color.parseColor(initFeed.brandItem.getColor());
			} catch (Exception e) {

				return getResources().getColor(R.color.background);
			}
		} else return getResources().getColor(R.color.background);
	}

	/**
	 * Without a current station the first init feed station's colour is used.
	 */
	public int getCurrentStationColor() {

		if (currentStation != null) return Color.parseColor(currentStation.getColor());
		else return Color.parseColor(initFeed.stationItems.get(0).getColor());
	}

	/**
	 * Unknown station codes fall back to the app colour.
	 */
	public int getStationColor(String stationCode) {

		StationItem stationItem = initFeed.getStation(stationCode);
		if (stationItem != null) return Color.parseColor(stationItem.getColor());
		else return getAppColor();
	}

	public String getStationHeaderLogoUrl(String stationCode) {

		StationItem stationItem = initFeed.getStation(stationCode);

		if ((stationItem != null) && (stationItem.getHeaderLogoUrl() != null)) return stationItem.getHeaderLogoUrl();
		else return initFeed.stationItems.get(0).getHeaderLogoUrl();
	}

	public String getStationListenBarLogoUrl(String stationCode) {

		StationItem stationItem = initFeed.getStation(stationCode);

		if ((stationItem != null) && (stationItem.getLogoUrl() != null)) return stationItem.getLogoUrl();
		else return initFeed.stationItems.get(0).getLogoUrl();
	}

	/**
	 * Only the exact value "true" in the per-app config turns Nielsen on.
	 */
	public boolean isNielsenEnabled() {

		return (globalConfigFeed.getValue(appId, "nielsenEnable") != null) && (globalConfigFeed.getValue(appId, "nielsenEnable").equals("true"));
	}

	private void initNielsen() {

		BauerNielsen.getInstance(this).init();
	}

	private void cleanUpNielsen() {

		BauerNielsen.getInstance(this).cleanUp();
	}

	/**
	 * Sends a fire-and-forget listen log request: asset id "aod" for on-demand or the station id
	 * for live, with quality true on Wi-Fi and otherwise the hqOnMobileData setting. The response
	 * is only logged, and failures are ignored.
	 */
	private void logStreamStart(boolean live) {

		try {

			boolean wifi = Utils.isNetworkWiFi(this);
			boolean hq = wifi ? wifi : settings.getBoolean("hqOnMobileData");
			String assetId = !live ? "aod" : currentStation.getAttribute("id");
			String listenUrl = APIManager.getListenUrl(assetId, hq, wifi, getUserId_2());

			Request request = new Request.Builder().url(listenUrl).build();
			Feed.getOkHttpClient().newCall(request).enqueue(new Callback() {

				@Override
				public void onResponse(Call call, Response response) throws IOException {

					android.util.Log.d("LOG", "LOG response: " + response.toString());
				}

				@Override
				public void onFailure(Call call, IOException e) {

				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the bundled connection clip and starts the 5 s network monitor; when the clip
	 * finishes, its player is released.
	 */
	public void playConnectionErrorAudioMessage() {

		Log.d("CON playConnectionErrorAudioMessage()");

		try {

			connectionErrorMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.connection);
			connectionErrorMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					stopConnectionErrorAudioMessage();
				}
			});
			connectionErrorMediaPlayer.start();

			setNetworkMonitorTimer();
		} catch (Exception e) {
		}
	}

	public void stopConnectionErrorAudioMessage() {

		Log.d("CON stopConnectionErrorAudioMessage()");

		try {

			if (connectionErrorMediaPlayer != null) {

				if (connectionErrorMediaPlayer.isPlaying()) connectionErrorMediaPlayer.stop();

				connectionErrorMediaPlayer.reset();
				connectionErrorMediaPlayer.release();
			}
		} catch (Exception e) {
		}

		connectionErrorMediaPlayer = null;
	}

	private void setNetworkMonitorTimer() {

		Log.d("CON setNetworkMonitorTimer()");

		handler.removeCallbacks(networkMonitorTask);
		handler.postDelayed(networkMonitorTask, NETWORK_MONITOR_UPDATE_TIME_MS);
	}

	public void cancelNetworkMonitorTimer() {

		Log.d("CON cancelNetworkMonitorTimer()");

		handler.removeCallbacks(networkMonitorTask);
	}

	/**
	 * Last connectivity reading of the network monitor; starts true.
	 */
	private boolean networkConnected = true;

	private static final int NETWORK_MONITOR_UPDATE_TIME_MS = 5 * 1000;

	/**
	 * Checks every 5 s. It resumes playback only when it sees a disconnected reading followed by a
	 * connected one, e.g. false then true; while the network stays up from the first check, it
	 * keeps rescheduling itself. On-demand resumes when the playlist has items, otherwise live
	 * streaming restarts.
	 */
	private Runnable networkMonitorTask = new Runnable() {

		@Override
		public void run() {

			Log.d("CON networkMonitorTask()");

			try {

				boolean networkAvailable = Utils.isNetworkConnected(app);

				if (networkAvailable && !networkConnected) {

					Log.d("CON The network is back");

					cancelNetworkMonitorTimer();
					stopConnectionErrorAudioMessage();

					if (playlist.size() > 0) startOnDemand();
					else startStreaming();
				} else {

					setNetworkMonitorTimer();
				}

				networkConnected = networkAvailable;
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads the cast application id and enable flag from the global config's base app scope; when
	 * enabled, it initialises the cast library on the main thread and registers this object for
	 * its audio events and observer updates.
	 */
	protected void checkChromecastGlobal() {

		Log.d("CC checkChromecastGlobal()");

		try {

			Log.d("CC chromecastEnabled: " + globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastEnabled"));

			chromecastApplicationId = globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastApplicationId");

			Log.d("CC chromecastApplicationId: " + chromecastApplicationId);

			if ((globalConfigFeed != null) && globalConfigFeed.hasValue(APIManager.getBaseAppId(), "chromecastEnabled") && (globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastEnabled").equalsIgnoreCase("true"))) {

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {

						try {

							android.util.Log.d("IMD", "CC AimChromecast: " + AimChromecast.getInstance().getClass().getSimpleName());

							AimChromecast.getInstance().setNamespace("urn:x-cast:com.bauerradio.cast.metadata");
							AimChromecast.getInstance().initialise(getInstance(), chromecastApplicationId, chromecastServiceClass);
							AimChromecast.getInstance().addAudioEventListener(getInstance());
							AimChromecast.getInstance().addObserver(getInstance());
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Exception e) {

			Log.e("CC Exception: " + e.getMessage());

			e.printStackTrace();
		}
	}

	/**
	 * Custom cast data for live playback: media type "stream" and the current station's id; JSON
	 * errors are ignored.
	 */
	private void setLiveCustomChromecastData() {

		Log.d("CC setLiveCustomChromecastData()");

		customChromecastData = new JSONObject();

		try {

			customChromecastData.put("mediaType", "stream");
			customChromecastData.put("mediaId", currentStation.getId());
		} catch (Exception e) {
		}
	}
}
