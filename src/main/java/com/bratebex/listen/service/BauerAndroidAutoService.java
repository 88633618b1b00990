/*
 * Serves a car media browser tree and its playback for live stations and on-demand audio, on top
 * of the framework's AimAndroidAutoService base. getChildren builds browse nodes from the
 * application's init feed, shows feed, bookmarks and two lazily loaded feeds. While doing so it
 * records each playable item's metadata in a per-category map keyed as "id|type". playFromMediaId
 * later picks that map by the browse category in the requested media ID, turns it into the session
 * queue and hands off to live or on-demand playback. Feeds report back through update(), which
 * resumes pending browse requests or, once the init feed is parsed, restores the current station
 * and language and marks the app initialised.
 */
package com.bratebex.listen.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.bratebex.listen.androidautoutils.BauerMetaDataHelper;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.UserInfoManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.androidauto.AimAndroidAutoService;
import com.renvolia.framework.androidauto.MediaIDHelper;
import com.renvolia.framework.androidauto.MetaDataHelper;
import com.renvolia.framework.androidauto.QueueHelper;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

/**
 * Binds the base service to StationItem for live content and OnDemandItem for on-demand content;
 * initialiseApp passes this instance to initApp, and onAppInitialised then starts the init feed
 * with it.
 */
public class BauerAndroidAutoService extends AimAndroidAutoService<StationItem, OnDemandItem>
        implements ListenMainApplication.AppInitialisedListener {

    /**
     * Root of every analytics page path; getHomeAnalyticPath joins it with File.separator, giving
     * "android auto/home" where the separator is "/".
     */
    private static final String ANALYTIC_PATH_PREFIX = "android auto";
    private final static String TAG = "BauerAndroidAutoService";

    private UserInfoManager userInfoManager;
    private ListenMainApplication listenApp;

    /**
     * Image URLs returned to the base for the lock screen; each play handler sets one of the pair
     * and clears the other.
     */
    private String nowPlayingLiveImageUrl;
    private String nowPlayingOnDemandImageUrl;

    // media metadata items to hold all the top level data
    private HashMap<String, MediaMetadataCompat> topLevelStationMediaItems;
    /**
     * Each category map is rebuilt whenever its browse list is produced, and playFromMediaId reads
     * it back to rebuild the queue for that category, so it holds only the most recently browsed
     * list.
     */
    private HashMap<String, MediaMetadataCompat> listenLaterMediaItems;
    private HashMap<String, MediaMetadataCompat> audiblesMediaItems;
    private HashMap<String, MediaMetadataCompat> locationMediaItems;
    private HashMap<String, MediaMetadataCompat> allStationMediaItems;

    /**
     * Single-entry maps filled by preLoadQueue; playFromMediaId turns lastPlayedStationMediaItem
     * into the queue for the "__LAST_PLAYED_STATION__" root.
     */
    private HashMap<String, MediaMetadataCompat> lastPlayedStationMediaItem;
    private HashMap<String, MediaMetadataCompat> lastPlayedODMediaItem;

    /**
     * Backs the More Stations node; it is loaded on the first browse of that node and reused
     * afterwards once its loaded flag is set.
     */
    private StationListFeed allStationsFeed = new StationListFeed();

    /**
     * One feed per show id, kept across browses so a show whose feed has loaded is served from
     * memory; getAudibleItemById looks items up here by the show id embedded in the media ID.
     */
    private HashMap<String, AudiblesFeed> audiblesFeeds = new LinkedHashMap<>();
    private int mState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached application singleton; most methods return early when it is null.
        listenApp = ListenMainApplication.getInstance();
        userInfoManager = UserInfoManager.getUserInfoManager(this);
    }

    @Override
    protected void initialiseFramework() {
        // The streaming, on-demand and remote-control classes and the config source are copied
        // into the framework before super.initialiseFramework runs, so the base sees configUrl and
        // configResId already set.
        if (listenApp == null) return;
        listenApp.setStreamingService(listenApp.getStreamingServiceClass());
        listenApp.setOnDemandService(listenApp.getOnDemandServiceClass());
        listenApp.setRemoteControl(listenApp.getStreamingIntentReceiverClass());
        listenApp.appId = listenApp.getAppId();
        listenApp.setIntroActivityClass(listenApp.getIntroActivityClass());
        listenApp.setupFonts();
        configUrl = listenApp.getConfigUrl();
        configResId = listenApp.getConfigResourceId();
        super.initialiseFramework();
    }

    @Override
    public boolean isAppInitialised() {
        // Browsing needs both the app's own initialisation and a fully parsed init feed, because
        // getChildren reads stations from initFeed.
        return listenApp != null && listenApp.appInitialised && initFeedParsed();
    }

    private boolean initFeedParsed() {
        return listenApp.initFeed != null && listenApp.initFeed.dataParsed;
    }

    @Override
    protected void initialiseApp(){
        if (listenApp == null) return;
        listenApp.initApp(this);
    }

    @Override
    public void onAppInitialised() {
        if (listenApp == null) return;
        listenApp.startInitFeed(this);
    }

    @Override
    public void preLoadQueue(ArrayList playingQueue, String datasetId) {
        // Restores the last played content as a one-item queue: an unexpired last on-demand item
        // is preferred when the user is logged in or login is disabled; otherwise the current
        // station is used. When neither applies, the incoming queue is passed to the base
        // unchanged.
        Log.d("Android Auto : RestoreLastPlayed");
        AnalyticsManager.getInstance().sendEvent("drawer", "routes", "Android Auto", 0L);

        if (listenApp == null) return;

        AudibleOnDemandItem odItem = listenApp.retrieveLastPlayedOnDemand();

        if (odItem != null && !odItem.isExpired() && (listenApp.isUserLoggedIn() || !listenApp.isUserLogInEnabled())){
            MediaMetadataCompat odItemMedia = BauerMetaDataHelper.createMediaMetaData(odItem); //build a metadata item from the last played ondemand item here.
            lastPlayedODMediaItem = new LinkedHashMap<>();
            // The key "id|type" has the shape MediaIDHelper splits into music ID and music type,
            // so the same entry can be located again by playFromMediaId.
            lastPlayedODMediaItem.put(odItem.id + "|" + MetaDataHelper.MUSIC_TYPE_OD, odItemMedia);
            //add the mediaitem to current list and current playlist

            ArrayList<MediaMetadataCompat> mediaItems = new ArrayList<>();
            mediaItems.add(odItemMedia);
            playingQueue = new ArrayList<>(QueueHelper.convertToQueue(mediaItems));
            mCurrentList = lastPlayedODMediaItem;
            nowPlayingOnDemandImageUrl = odItem.imageUrl;

            // The app playlist is replaced by just this item at index 0, matching the single-entry
            // queue built above.
            listenApp.playlist.clear();
            listenApp.playlist.add(odItem);
            listenApp.playlistIdx = 0;
            listenApp.initOnDemand(listenApp.playlist, 0, false);
        }
        else if (listenApp.currentStation != null) {
            MediaMetadataCompat stationItemMedia = BauerMetaDataHelper.createMediaMetaData(listenApp.currentStation); //build a metadata item from the last played station here.
            lastPlayedStationMediaItem = new LinkedHashMap<>();
            lastPlayedStationMediaItem.put(listenApp.currentStation.getId() + "|" + MetaDataHelper.MUSIC_TYPE_LIVE, stationItemMedia);

            //add the mediaitem to current list and current playlist
            ArrayList<MediaMetadataCompat> mediaItems = new ArrayList<>();
            mediaItems.add(stationItemMedia);
            playingQueue = new ArrayList<>(QueueHelper.convertToQueue(mediaItems));

            // Publishes the base's current nowPlayingQueue to the media session; the single-item
            // queue built above reaches the base only through super.preLoadQueue at the end.
            MediaSessionHandler.getInstance(MainApplication.getInstance()).setQueue(nowPlayingQueue.getPlayingQueue());
            mCurrentList = lastPlayedStationMediaItem;

            nowPlayingLiveImageUrl = listenApp.currentStation.getLockscreenUrl();

            // set up the stream of the last played station
            boolean highQualityEnabled = listenApp.isHq();
            listenApp.initStream(listenApp.currentStation.getName(), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), highQualityEnabled, true);
        }
        // Both branches register under the last-played-station dataset ID, which
        // playRequestFromQueue treats like a top-level station.
        super.preLoadQueue(playingQueue, "__LAST_PLAYED_STATION__");
    }

    /**
     * Returns a pair of (loading, items). Loading is true when a feed had to be started; the list
     * is then empty, and update() later calls executePendingOperations so the base can ask again.
     * Parent IDs are either fixed roots or "root|id" pairs split on the pipe.
     */
    @Override
    protected Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String parentMediaId) {
        // true while the children are still being loaded by a feed
        boolean loading = false;
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        ArrayList<StationItem> stations;

        if ("__ROOT__".equals(parentMediaId)) {
            Log.d("OnLoadChildren.ROOT");

            if (listenApp != null) {

                // Aggregator and single-app builds differ in station source, button labels, and
                // whether the shows entry depends on podcasts or on any shows.
                if (listenApp.isAggregator()) {

                    stations = null;
                    if (listenApp.initFeed != null)
                        stations = listenApp.getFeaturedInitStations();

                    if (!Utils.isEmpty(stations)){
                        //update metadata items map
                        topLevelStationMediaItems = new LinkedHashMap<>();
                        for (StationItem station : stations) {
                            // A station whose location is not yet set becomes a browsable
                            // "__HOME__|rootId" folder listing its locations; any other station is
                            // directly playable.
                            if (station != null && !station.isLocationSet()) {
                                mediaItems.add(generateBrowsableMediaItem("__HOME__" + "|" + station.getRootAttribute("id"), station.getName(), null));
                            }
                            else
                                mediaItems.add(getStationMediaItem(station));
                        }
                    }
                    // More Stations is always appended, even when the init feed has no featured
                    // stations.
                    mediaItems.add(generateBrowsableMediaItem("__MORE_STATIONS__", listenApp.getLanguageString("home_all_stations_button"), "/drawable/more_stations"));

                    // Shows and listen-later entries appear only for logged-in users or when login
                    // is turned off.
                    if (listenApp.isUserLoggedIn() || !listenApp.isUserLogInEnabled()) {
                        if (hasPodcasts())
                            mediaItems.add(generateBrowsableMediaItem("__SHOWS__", listenApp.getLanguageString("podcasts_all_podcasts_header"), "/drawable/shows_menu"));

                        if (hasListenLaterItems())
                            mediaItems.add(generateBrowsableMediaItem("__LISTEN_LATER__", listenApp.getLanguageString("later_header"), "/drawable/later_menu"));
                    }
                }
                else
                {
                    // Same layout as the aggregator branch, but with the app's own init stations
                    // and labels.
                    stations = null;
                    if (listenApp.initFeed != null)
                        stations = listenApp.getAppInitStations();

                    if (!Utils.isEmpty(stations)){
                        //update metadata items map
                        topLevelStationMediaItems = new LinkedHashMap<>();
                        for (StationItem station : stations) {
                            if (station != null && !station.isLocationSet()) {
                                mediaItems.add(generateBrowsableMediaItem("__HOME__" + "|" + station.getRootAttribute("id"), station.getName(), null));
                            }
                            else
                                mediaItems.add(getStationMediaItem(station));
                        }
                    }
                    mediaItems.add(generateBrowsableMediaItem("__MORE_STATIONS__", listenApp.getLanguageString("more_stations_header"), "/drawable/more_stations"));

                    if (listenApp.isUserLoggedIn() || !listenApp.isUserLogInEnabled()) {
                        if (hasShows())
                            mediaItems.add(generateBrowsableMediaItem("__SHOWS__", listenApp.getLanguageString("main_navbar_shows"), "/drawable/shows_menu"));

                        if (hasListenLaterItems())
                            mediaItems.add(generateBrowsableMediaItem("__LISTEN_LATER__", listenApp.getLanguageString("later_header"), "/drawable/later_menu"));
                    }
                }
            }
        }
        else if (parentMediaId.contains("__HOME__"))
        {
            if (listenApp != null && listenApp.initFeed != null){
                // split takes a regex, so the pipe is escaped; "__HOME__|42" yields ["__HOME__",
                // "42"] and the root station with id "42" is looked up.
                String[] rootParts = parentMediaId.split("\\|");

                if (!Utils.isEmpty(rootParts) && rootParts.length == 2) {
                    StationItem station = listenApp.initFeed.getRootStation(rootParts[1]);
                    mediaItems.addAll(getLocations(station));
                }
            }
        }
        else if ("__SHOWS__".equals(parentMediaId)) {
            mediaItems.addAll(getShowItems());
        }

        else if (parentMediaId.contains("__SHOWS__")) {
            String[] rootParts = parentMediaId.split("\\|");
            if (Utils.isEmpty(rootParts) || rootParts.length != 2) {
                return new Pair<>(loading, mediaItems);
            }
            ShowItem show = getShowById(rootParts[1]);
            if (show == null) {
                mediaItems.addAll(new ArrayList<MediaBrowserCompat.MediaItem>());
                return new Pair<>(loading, mediaItems);
            }

            // First visit to a show starts its feed and reports loading; once update() runs the
            // pending request again, the loaded feed supplies the items.
            if (!haveLoadedAudibles(show)) {
                startAudiblesFeed(show);
                loading = true;
            }
            else
                mediaItems.addAll(getAudibles(show));
        }
        else if ("__LISTEN_LATER__".equals(parentMediaId)) {
            mediaItems.addAll(getListenLaterItems());
        }
        else if ("__MORE_STATIONS__".equals(parentMediaId)) {
            // Same lazy pattern as shows: the first browse starts the feed, and a later call after
            // update() lists the stations.
            if (!allStationsFeed.loaded) {
                startAllStationsFeed();
                loading = true;
            }
            else
                mediaItems.addAll(getMoreStations());
        }

        return new Pair<>(loading, mediaItems);
    }

    @Override
    protected void onPageView(String parentMediaId) {
        if ("__ROOT__".equals(parentMediaId)) {
            AnalyticsManager.getInstance().sendPageView(getHomeAnalyticPath());
        }
        else if (parentMediaId.contains("__HOME__")) {
            String[] rootParts = parentMediaId.split("\\|");
            if (!Utils.isEmpty(rootParts) && rootParts.length == 2) {
                AnalyticsManager.getInstance().sendPageView(getHomeAnalyticPath() + File.separator + rootParts[1]);
            }

        }
        else if ("__SHOWS__".equals(parentMediaId)) {
            AnalyticsManager.getInstance().sendPageView(getShowsAnalyticPath());
        }
        else if (parentMediaId.contains("__SHOWS__")) {
            String[] rootParts = parentMediaId.split("\\|");
            if (Utils.isEmpty(rootParts) || rootParts.length != 2) {
                return;
            }
            ShowItem show = getShowById(rootParts[1]);
            if (show != null)
                AnalyticsManager.getInstance().sendPageView(getShowsAnalyticPath() + File.separator + show.title);
        }
        else if ("__LISTEN_LATER__".equals(parentMediaId)) {
            AnalyticsManager.getInstance().sendPageView(getListenLateranalyticPath());
        }
        else if ("__MORE_STATIONS__".equals(parentMediaId)) {
            AnalyticsManager.getInstance().sendPageView(getMoreStationAnalyticPath());
        }
    }

    /**
     * Child paths of the home path, such as "android auto/home/more stations" where the separator
     * is "/".
     */
    private String getMoreStationAnalyticPath() {
        return getHomeAnalyticPath() + File.separator + "more stations";
    }

    private String getListenLateranalyticPath() {
        return getHomeAnalyticPath() + File.separator + "listen later";
    }

    private String getShowsAnalyticPath() {
        return getHomeAnalyticPath() + File.separator + "shows";
    }

    private String getHomeAnalyticPath() {
        return ANALYTIC_PATH_PREFIX + File.separator + "home";
    }

    /**
     * Methods to check if we have shows/podcasts/listenLater items
     */
    private boolean hasShows(){
        // Used by the single-app root, where any show in the shows feed enables the shows entry.
        if (listenApp == null) return false;

        return !Utils.isEmpty(listenApp.showsFeed.shows);
    }

    private boolean hasPodcasts() {
        // Used by the aggregator root instead of hasShows.
        if (listenApp == null) return false;

        return listenApp.showsFeed.hasPodcasts();
    }

    /**
     * Expects "itemId&showId", the music-ID form written by getAudibles; "7&3" returns item 7 from
     * the feed of show 3, and any other shape or an unknown show gives null.
     */
    private AudibleItem getAudibleItemById(String musicFullId) {
        if (listenApp == null || Utils.isEmpty(musicFullId)) return null;

        String[] ids = musicFullId.split("&");
        if (Utils.isEmpty(ids) || ids.length != 2) return null;

        String itemId = ids[0];
        String parentId = ids[1];

        AudiblesFeed feed = audiblesFeeds.get(parentId);
        if (feed == null) return null;

        return feed.getAudibleById(itemId);
    }

    private StationItem getStationById(String musicId) {
        // Looks the ID up in the whole init feed, so it serves both top-level and last-played
        // stations.
        if (listenApp == null || listenApp.initFeed == null) return null;

        return listenApp.initFeed.getStation(musicId);
    }

    private List<MediaBrowserCompat.MediaItem> getAudibles(ShowItem show) {
        if (show == null || show.id == null) return new ArrayList<>();

        AudiblesFeed feed = audiblesFeeds.get(show.id);
        if (feed == null || Utils.isEmpty(feed.allAudibles)) return new ArrayList<>();

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        List<AudibleItem> audibleItems = feed.allAudibles;
        // Replaced on every show browse, so the audibles queue only ever holds the most recently
        // opened show.
        audiblesMediaItems = new LinkedHashMap<>();

        for (AudibleItem item : audibleItems) {
            MediaMetadataCompat trackMusic = BauerMetaDataHelper.createMediaMetaData(item, show);
            // The key "item&show|type" makes the extracted music ID "item&show", which
            // getAudibleItemById splits back apart.
            audiblesMediaItems.put(item.id+"&"+show.id + "|" + MetaDataHelper.MUSIC_TYPE_OD, trackMusic);
            mediaItems.add(MetaDataHelper.createPlayableItem(trackMusic, "__AUDIBLES__"));
        }
        return mediaItems;
    }

    private List<MediaBrowserCompat.MediaItem> getShowItems() {
        if (listenApp == null ||  listenApp.showsFeed == null || Utils.isEmpty(listenApp.showsFeed.shows)) return new ArrayList<>();

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // In the aggregator build, only shows that have a podcast channel are listed; otherwise
        // every show is listed.
        if (listenApp.isAggregator()) {
            for (int i = 0; i < listenApp.showsFeed.shows.size(); i++) {
                ShowItem item = listenApp.showsFeed.shows.get(i);
                if (item.podcastChannel != null)
                    mediaItems.add(generateBrowsableMediaItem("__SHOWS__" + "|" + item.getId(), item.title, "/drawable/shows_menu"));
            }
        }
        else {
            for (int i = 0; i < listenApp.showsFeed.shows.size(); i++) {
                ShowItem item = listenApp.showsFeed.shows.get(i);
                mediaItems.add(generateBrowsableMediaItem("__SHOWS__" + "|" + item.getId(), item.title, "/drawable/shows_menu"));
            }
        }
        return mediaItems;
    }

    private ShowItem getShowById(String id) {
        if (listenApp == null ||  listenApp.showsFeed == null || Utils.isEmpty(id))
            return null;

        return listenApp.showsFeed.getShowItem(id);
    }

    private boolean hasListenLaterItems(){
        // Gates the root entry on bookmarks alone, while getListenLaterItems additionally requires
        // the shows feed's listenAgain list to be non-empty.
        if (listenApp != null && listenApp.userInfoManager != null) {
            return !Utils.isEmpty(ListeningManager.getInstance().getBookmarkAudibles());
        }
        return false;
    }

    private AudibleOnDemandItem getListenLaterItemById(String value) {
        // Returns the bookmarked item for the extracted music ID, under the same checks as
        // getListenLaterItems.
        if (listenApp == null || listenApp.userInfoManager == null || Utils.isEmpty(listenApp.showsFeed.listenAgain))
            return null;

        return ListeningManager.getInstance().getBookmarkAudible(value);
    }

    private List<MediaBrowserCompat.MediaItem> getListenLaterItems() {
        if (listenApp == null || listenApp.userInfoManager == null || Utils.isEmpty(listenApp.showsFeed.listenAgain)) return new ArrayList<>();

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        List<AudibleOnDemandItem> listenAgainItems = ListeningManager.getInstance().getBookmarkAudibles();
        // Rebuilt from the current bookmarks each time, so the playable queue follows bookmark
        // changes.
        listenLaterMediaItems = new LinkedHashMap<>();

        for (AudibleOnDemandItem listenAgainItem : listenAgainItems) {
            MediaMetadataCompat item = BauerMetaDataHelper.createMediaMetaData(listenAgainItem);
            listenLaterMediaItems.put(listenAgainItem.id + "|" + MetaDataHelper.MUSIC_TYPE_OD, item);
            mediaItems.add(MetaDataHelper.createPlayableItem(item, "__LISTEN_LATER__"));
        }
        return mediaItems;
    }

    private List<MediaBrowserCompat.MediaItem> getMoreStations() {
        if (allStationsFeed == null || Utils.isEmpty(allStationsFeed.stations)) return new ArrayList<>();

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        allStationMediaItems = new LinkedHashMap<>();

        for (StationListItem s : allStationsFeed.stations) {
            // Each list entry is matched by name to a root station in the init feed; as at the
            // root, stations without a location set become "__HOME__" folders.
            StationItem station = listenApp.initFeed.getRootStationByName(s.stationName);
            if (station != null && !station.isLocationSet()) {
                mediaItems.add(generateBrowsableMediaItem("__HOME__" + "|" + station.getRootAttribute("id"), station.getName(), null));
            }
            else
                mediaItems.add(getAllStationMediaItem(station));
        }
        return mediaItems;
    }

    private StationListItem getMoreStationById(String musicId) {
        if (allStationsFeed == null || Utils.isEmpty(allStationsFeed.stations))
            return null;

        // Resolves the extracted music ID against the More Stations list; playRequestFromQueue
        // then maps the entry back to a root station by name.
        return allStationsFeed.getStationListItem(musicId);
    }

    private List<MediaBrowserCompat.MediaItem> getLocations(StationItem root) {
        if (root == null) return new ArrayList<>();

        List locations = root.getLocations();
        if (Utils.isEmpty(locations)) return new ArrayList<>();

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        locationMediaItems = new LinkedHashMap<>();

        // Each location map is wrapped in a fresh StationItem so the metadata helper can treat it
        // like a station.
        for (Map l : (List<Map>)locations) {
            if (l == null) continue;
            StationItem item = new StationItem();
            item.add(l);

            MediaMetadataCompat trackMusic = BauerMetaDataHelper.createMediaMetaData(item, root.getRootAttribute("id"));

            // The key "stationId&rootId|type" carries the root along, so the "__LOCATIONS__" play
            // branch can save the chosen location against that root.
            locationMediaItems.put(item.getId()+"&"+root.getRootAttribute("id") + "|" + MetaDataHelper.MUSIC_TYPE_LIVE, trackMusic);
            mediaItems.add(MetaDataHelper.createPlayableItem(trackMusic, "__LOCATIONS__"));
        }
        return mediaItems;
    }

    private MediaBrowserCompat.MediaItem getStationMediaItem(StationItem item) {
        if (item == null) return null;

        MediaMetadataCompat stationMusic = BauerMetaDataHelper.createMediaMetaData(item);
        // Writes into topLevelStationMediaItems, which the root branch of getChildren must have
        // created first.
        topLevelStationMediaItems.put(item.getId() + "|" + MetaDataHelper.MUSIC_TYPE_LIVE, stationMusic);
        MediaBrowserCompat.MediaItem mediaItem = MetaDataHelper.createPlayableItem(stationMusic, "___STATION__");
        return mediaItem;
    }

    private MediaBrowserCompat.MediaItem getAllStationMediaItem(StationItem item) {
        if (item == null) return null;

        MediaMetadataCompat stationMusic = BauerMetaDataHelper.createMediaMetaData(item);
        // Writes into allStationMediaItems, created at the top of getMoreStations.
        allStationMediaItems.put(item.getId() + "|" + MetaDataHelper.MUSIC_TYPE_LIVE, stationMusic);
        MediaBrowserCompat.MediaItem mediaItem = MetaDataHelper.createPlayableItem(stationMusic, "__ALL_STATION__");
        return mediaItem;
    }

    private MediaBrowserCompat.MediaItem generateBrowsableMediaItem(String mediaId, String title, String iconUrl) {

        MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder().
                        setMediaId(mediaId).
                        setTitle(title).
                        setIconUri(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + iconUrl)).build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

        return mediaItem;
    }

    /**
     * No custom playback actions are added to the session state.
     */
    @Override
    public void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {
    }

    @Override
    protected String getNowPlayingImage() {
        return nowPlayingLiveImageUrl;
    }

    @Override
    protected String getODNowPlayingImage() {
        return nowPlayingOnDemandImageUrl;
    }

    /**
     * Returns (station name, subtitle). The now-playing feed's track info is preferred; otherwise
     * the station list feed's show info is used, and the station description stands in when either
     * text is null. Returns null when neither feed has an entry.
     */
    @Override
    protected Pair<String, String> getNowPlayingText() {
        if (listenApp == null) return null;

        NowPlayingItem nowPlayingItem = null;
        if (listenApp.nowPlayingFeed != null)
            nowPlayingItem = listenApp.nowPlayingFeed.getItem();

        StationListItem stationListItem = null;
        if (listenApp.currentStationFeed != null)
            stationListItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());

        if(nowPlayingItem != null) {
            //get  name and now playing info here.
            String nowPlaying = nowPlayingItem.getTrackInfo();
            String stationName = ((MainApplication) this.listenApp).currentStation.getValue("name");
            return new Pair<String, String>(stationName, (nowPlaying == null) ? listenApp.currentStation.getDescription() : nowPlaying);
        } else if (stationListItem != null) {
            //get  name and now playing info here.
            String nowPlaying = stationListItem.getShowInfo();
            String stationName = ((MainApplication) this.listenApp).currentStation.getValue("name");
            return new Pair<String, String>(stationName, (nowPlaying == null) ? listenApp.currentStation.getDescription() : nowPlaying);
        }
        else return null;
    }

    @Override
    protected Pair<String, String> getODNowPlaying() {
        // The current queue position selects the metadata whose title is shown, paired with the
        // description of the current on-demand item.
        MediaSessionCompat.QueueItem queueItem = (MediaSessionCompat.QueueItem) nowPlayingQueue.getPlayingQueue().get(mCurrentIndexOnQueue);
        String mediaId = queueItem.getDescription().getMediaId();
        MediaMetadataCompat metaData = getCurrentContentMetaData(mediaId);

        if(listenApp.currentOnDemand != null) {
            return new Pair<>(metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE), listenApp.currentOnDemand.description);
        }
        else
            return null;
    }

    /**
     * Dispatches on the dataset ID of this.nowPlayingQueue, set earlier by playFromMediaId or
     * preLoadQueue, rather than on the passed queue or music type.
     */
    @Override
    protected void playRequestFromQueue(String mediaIdExtracted, QueueHelper.QueueWrapper nowPlayingQueue, String musicType) {
        if (mediaIdExtracted == null)
            return;

        if ("___STATION__".equals(this.nowPlayingQueue.getMediaId()) || "__LAST_PLAYED_STATION__".equals(this.nowPlayingQueue.getMediaId())) {
            StationItem station = getStationById(mediaIdExtracted);
            handlePlayLiveRequest(station);
        }
        else if ("__AUDIBLES__".equals(this.nowPlayingQueue.getMediaId())) {
            AudibleItem audibleItem = getAudibleItemById(mediaIdExtracted);
            handlePlayODRequest(audibleItem);
        }
        else if ("__ALL_STATION__".equals(this.nowPlayingQueue.getMediaId())) {

            StationListItem stationListItem = getMoreStationById(mediaIdExtracted);
            StationItem station = listenApp.initFeed.getRootStationByName(stationListItem.stationName);
            handlePlayLiveRequest(station);
        }
        else if ("__LOCATIONS__".equals(this.nowPlayingQueue.getMediaId())) {
            // The music ID here is "stationId&rootId", as keyed in getLocations.
            String[] rootParts = mediaIdExtracted.split("&");
            if (Utils.isEmpty(rootParts) || rootParts.length != 2) return;

            String stationId = rootParts[0];
            String rootId = rootParts[1];

            // update location station
            listenApp.locationSettings.set(rootId, stationId);
            listenApp.locationSettings.save();
            listenApp.currentStation = listenApp.initFeed.getRootStation(rootId);
            listenApp.currentStation.setCurrentStation(stationId);

            // Recording the station and deleting "lastPlayedOd" makes the next restore start from
            // this station rather than an older on-demand item.
            listenApp.settings.set("lastPlayedStationId", listenApp.currentStation.getId());
            listenApp.settings.delete("lastPlayedOd");
            listenApp.settings.save();

            handlePlayLiveRequest(listenApp.currentStation);

        }
        else if ("__LISTEN_LATER__".equals(this.nowPlayingQueue.getMediaId())) {
            AudibleOnDemandItem item = getListenLaterItemById(mediaIdExtracted);
            handlePlayODRequest(item);
        }
    }

    @Override
    protected void playFromMediaId(String mediaId, Bundle extras) {
        Log.d("playFromMediaId mediaId: " + mediaId + "  extras= " + extras);


        // a paused state is reset to stopped
        if (mState == PlaybackStateCompat.STATE_PAUSED) {
            mState = PlaybackStateCompat.STATE_STOPPED;
        }

        ArrayList<MediaSessionCompat.QueueItem> queue;

        // The media ID is split into its browse category, music ID and music type; requests whose
        // category has fewer than two parts are ignored.
        String[] rootParts = MediaIDHelper.extractBrowseCategoryFromMediaID(mediaId);
        String mediaIdExtracted = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        String musicType =  MediaIDHelper.extractMusicTypeFromMediaID(mediaId);

        //reset the list and the queue with the contexts of the current media item
        if (rootParts.length >= 2) {
            String root = rootParts[0];
            // Each category re-creates the queue from the map filled when that list was last
            // browsed, and tags the queue with the category so playRequestFromQueue knows how to
            // resolve the ID.
            if ("__LAST_PLAYED_STATION__".equals(root)) {
                mCurrentList = lastPlayedStationMediaItem;
                nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(lastPlayedStationMediaItem.values())));
                nowPlayingQueue.setMediaId("__LAST_PLAYED_STATION__");
            }
            else if ("___STATION__".equals(root)) {
                mCurrentList = topLevelStationMediaItems;
                nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(topLevelStationMediaItems.values())));
                nowPlayingQueue.setMediaId("___STATION__");
            }
            else if ("__ALL_STATION__".equals(root)) {
                mCurrentList = allStationMediaItems;
                nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(allStationMediaItems.values())));
                nowPlayingQueue.setMediaId("__ALL_STATION__");
            }
            else if ("__LISTEN_LATER__".equals(root)) {
                mCurrentList = listenLaterMediaItems;
                nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(listenLaterMediaItems.values())));
                nowPlayingQueue.setMediaId("__LISTEN_LATER__");
            }
            else if ("__ALL_STATIONS__".equals(root)) {
                mCurrentList = allStationMediaItems;
                nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(allStationMediaItems.values())));
                nowPlayingQueue.setMediaId("__ALL_STATIONS__");
            }
            else if ("__LOCATIONS__".equals(root)) {
                mCurrentList = locationMediaItems;
                nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(locationMediaItems.values())));
                nowPlayingQueue.setMediaId("__LOCATIONS__");
            }
            else if ("__AUDIBLES__".equals(root)) {
                mCurrentList = audiblesMediaItems;
                nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(audiblesMediaItems.values())));
                nowPlayingQueue.setMediaId("__AUDIBLES__");
            }

            queue = nowPlayingQueue.getPlayingQueue();

            //set media session queue
            if (queue == null || queue.isEmpty()) return;


            MediaSessionHandler.getInstance(MainApplication.getInstance()).setQueue(queue);
            // The position is found by the rejoined "musicId|type" key, the same form used as
            // metadata map keys.
            mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(queue, mediaIdExtracted+"|"+musicType);
            playRequestFromQueue(mediaIdExtracted, nowPlayingQueue, musicType);

        }

    }



    @Override
    protected void handlePlayLiveRequest(StationItem item) {
        // Both players are stopped and the current on-demand item is cleared before changeStation,
        // so only the new stream plays and the on-demand image is dropped.
        if (item == null) return;

        nowPlayingOnDemandImageUrl = null;
        nowPlayingLiveImageUrl = item.getLockscreenUrl();


        listenApp.stopOnDemand();
        listenApp.stopStreaming();
        listenApp.currentOnDemand = null;
        listenApp.changeStation(item, false);

        super.handlePlayLiveRequest(item);
    }

    private void handlePlayODRequest(AudibleOnDemandItem item) {
        // initAudibleOnDemand prepares listenApp.currentOnDemand, which is then passed on; unlike
        // the AudibleItem path, the image URLs are left unchanged here.
        listenApp.initAudibleOnDemand(item);
        handlePlayODRequest(listenApp.currentOnDemand);

    }

    private void handlePlayODRequest(AudibleItem item) {
        if (item == null) return;

        // Switches the lock-screen image to the wide image of the audible before preparing it as
        // the current on-demand item.
        nowPlayingLiveImageUrl = null;
        nowPlayingOnDemandImageUrl = item.getImageWideUrl();

        listenApp.initAudible(item);
        handlePlayODRequest(listenApp.currentOnDemand);
    }

    @Override
    protected void handlePlayODRequest(OnDemandItem item) {
        // Stops live and on-demand playback before the base starts the new on-demand item.
        listenApp.stopOnDemand();
        listenApp.stopStreaming();
        super.handlePlayODRequest(item);
    }

    /**
     * Resumes 15000 before the saved position; positions of 15000 or less restart at 0. With
     * position 60000 and duration 120000 playback starts at 45000, and a rewound value beyond
     * duration minus 15000 also restarts at 0.
     */
    @Override
    protected int getOnDemandStartPosition(OnDemandItem item) {
        if (listenApp == null) return 0;

        int startPosition = 0;

        if (item != null) {
            OnDemandInfo info = listenApp.getOnDemandInfo(item.id);
            Log.d("AUT info: " + (info != null ? info.toString() : "null"));

            if (info != null) {
                startPosition = info.position;

                Log.d("AUT startPosition: " + startPosition);
                Log.d("AUT duration: " + info.duration);

                if (startPosition > 15000) {
                    startPosition -= 15000;
                    if (startPosition > (info.duration - 15000))
                        startPosition = 0;
                } else {
                    startPosition = 0;
                }
            }
        }
        return startPosition;
    }

    private void startAllStationsFeed() {
        Log.d("startFeed()");

        // The feed is stopped before being reconfigured, and this service is registered so
        // update() hears when the list arrives.
        allStationsFeed.stopFeed();
        allStationsFeed.setUpdateInterval(-1);
        allStationsFeed.setMaxLoadErrors(0);
        allStationsFeed.addObserver(this);
        allStationsFeed.setBackgroundUpdate(true);

        // The aggregator build requests the aggregator variant of the all-stations URL.
        if (listenApp.isAggregator())
        {
            allStationsFeed.setUrl(APIManager.getAggregatorAllStationsAndRelatedUrl());
            Log.d( "moreStationsUrl: " + APIManager.getAggregatorAllStationsAndRelatedUrl());

        }
        else
        {
            allStationsFeed.setUrl(APIManager.getAllStationsAndRelatedUrl());
            Log.d( "moreStationsUrl: " + APIManager.getAllStationsAndRelatedUrl());

        }

        allStationsFeed.startFeed();

    }

    private boolean haveLoadedAudibles(ShowItem show) {
        // True only once this show's feed exists and has finished loading.
        if (show != null && show.id != null) {
            AudiblesFeed feed = audiblesFeeds.get(show.id);
            if (feed != null && feed.loaded) {
                return true;
            }
        }
        return false;
    }

    private void startAudiblesFeed(ShowItem show) {
        Log.d("ANI startFeed()");

        if (show != null && show.id != null) {
            // A feed is created once per show id and reused on later calls; each start registers
            // this service again, because update() removes it after each result.
            AudiblesFeed feed = audiblesFeeds.get(show.id);
            if (feed == null) {
                feed = new AudiblesFeed();
                audiblesFeeds.put(show.id, feed);
            }

            feed.setShow(show);
            feed.stopFeed();
            feed.setUpdateInterval(-1);
            feed.setMaxLoadErrors(0);
            feed.addObserver(this);
            feed.setBackgroundUpdate(true);

            feed.setUrl(APIManager.getAudiblesUrl(show));
            Log.d( "audiblesUrl: " + APIManager.getAudiblesUrl(show));

            feed.startFeed();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // While a client is bound, changes in the now-playing and current-station feeds reach
        // update() and refresh the session metadata; onUnbind removes the same registrations.
        if (listenApp != null) {
            if(listenApp.currentStationFeed != null) listenApp.currentStationFeed.addObserver(this);
            if(listenApp.nowPlayingFeed != null) listenApp.nowPlayingFeed.addObserver(this);
        }
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (listenApp != null) {
            if(listenApp.currentStationFeed != null) listenApp.currentStationFeed.deleteObserver(this);
            if(listenApp.nowPlayingFeed != null) listenApp.nowPlayingFeed.deleteObserver(this);
        }
        return super.onUnbind(intent);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The base update always runs first; the rest is skipped until the init feed exists.
        super.update(observable, data);

        if (listenApp == null || listenApp.initFeed == null) return;

        // Station list and audibles results are handled once: the observer is removed and deferred
        // browse requests are replayed, so getChildren now finds loaded data.
        if (observable instanceof StationListFeed) { //all_stations
            observable.deleteObserver(this);
            executePendingOperations();
            return;
        }
        else if (observable instanceof AudiblesFeed) { // audibles feed
            observable.deleteObserver(this);
            executePendingOperations();
            return;
        }
        else if (observable == listenApp.nowPlayingFeed || observable == listenApp.currentStationFeed) { //update now playing metadata
            updateMetadata(getCurrentMetadata());
            return;
        }

        // The app is initialised only after a successful parse of the init feed.
        if (listenApp.initFeed.dataParsed && !listenApp.initFeed.error) {


            Log.d(("Android Auto LNK appId: " + listenApp.getAppId()));
            Log.d(("Android Auto LNK listenApp.settings.contains(\"lastPlayedStationId\"): " + listenApp.settings.contains("lastPlayedStationId")));
            // The last played station is restored from settings; failing that, the default station
            // from the global config is used.
            if (listenApp.settings.contains("lastPlayedStationId")) {
                Log.d(("Android Auto LNK lastPlayedStationId: " + listenApp.settings.getString("lastPlayedStationId")));
                listenApp.currentStation = listenApp.initFeed.getStation(listenApp.settings.getString("lastPlayedStationId"));
            }
            else {
                Log.d(("Android Auto LNK deepLinkDefaultStation: " + listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")));
                listenApp.currentStation = listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
            }

            // set the app language
            if (listenApp.initFeed.settingsItem.appLanguage != null) {
                listenApp.currentLanguage = listenApp.languagesFeed.getLanguage(listenApp.initFeed.settingsItem.appLanguage);
            }

            // Marks the base as initialised after the current station and language are set, so
            // later requests see them.
            appInitialised();

            listenApp.initObleNo();

        }


    }

    @Override
    protected void search(String query, Bundle extras) {

        // A blank query is answered by speech; otherwise the best-scoring station is resolved to
        // its root by name and played live.
        if (query == null || query.isEmpty()) {
            speak("No results found");
        } else {
            List<StationItem> searchedForStation = searchForStation(query);
            if (searchedForStation.size() > 0) {
                handlePlayLiveRequest(listenApp.initFeed.getRootStationByName(searchedForStation.get(0).getName()));
            } else {
                speak("No results found for " + query);
            }
        }
    }

    /**
     * @return stations matching the spoken search term, best match first
     */
    private ArrayList<StationItem> searchForStation(String search) {
        String name;

        List<Pair<Integer, StationItem>>wrapper = new ArrayList<>();
        ArrayList<StationItem> sortedStations = new ArrayList<>();

        if (TextUtils.isEmpty(search)) {
            return sortedStations;
        }

        // The query is split on runs of whitespace for the per-token scoring below.
        String[] tokens = search.split("\\s+");

        for (StationItem station : listenApp.initFeed.stationItems) {
            name = station.getName();
            // Station names lose everything except ASCII letters, digits and spaces before
            // matching; the query itself is not stripped.
            name = (name != null) ? name.replaceAll("[^A-Za-z0-9 ]", "").trim() : name;

            int score = 0;

            // Scoring: 200 for a case-insensitive full match or 100 for a substring match, then
            // per token 10 for a case-sensitive exact match or 5 for a case-insensitive substring.
            // Query "city rock" against "City Rock!" scores 200+5+5 = 210, and against "Rock"
            // scores 5.
            if (name != null && name.equalsIgnoreCase(search)) {
                score += 200;
            }
            else if (name != null && name.toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault()))) {
                score += 100;
            }

            for (String token:tokens) {
                if (name != null && name.equals(token)) {
                    score += 10;
                }
                else if (name != null && name.toLowerCase(Locale.getDefault()).contains(token.toLowerCase(Locale.getDefault()))) {
                    score += 5;
                }
            }
            // Stations scoring zero are left out, so an unmatched query returns an empty list.
            if (score > 0) {
                wrapper.add(new Pair<>(score, station));
            }
        }
        // Collections.sort is stable, so stations with equal scores keep their init-feed order.
        Collections.sort(wrapper, comparator);
        for (Pair<Integer, StationItem> item:wrapper) {
            sortedStations.add(item.second);
        }

        return sortedStations;
    }

    // orders by score, highest first
    private Comparator<Pair<Integer,StationItem>> comparator = new Comparator<Pair<Integer, StationItem>>() {
        @Override
        public int compare(Pair<Integer, StationItem> stationItemPair, Pair<Integer, StationItem> t1) {
            // Comparing t1 to the first argument reverses natural Integer order, putting the
            // highest score first.
            return t1.first.compareTo(stationItemPair.first);
        }
    };

    @Override
    public Context getContext() {
        // The service itself is the Context handed to the base.
        return this;
    }


}
