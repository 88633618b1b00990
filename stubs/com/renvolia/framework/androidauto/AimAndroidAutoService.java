/* Stand-in for the app framework's Android Auto service: a MediaBrowserServiceCompat on the app's media session.
   It starts the framework and the app when a car first browses (requests made meanwhile wait), serves the browse
   tree from getChildren (the root is "__ROOT__"; a "loading" answer waits for executePendingOperations), takes over
   the session's commands (play from a media id, search, queue items, skips through the queue; play, pause and stop
   go to the app's MediaSessionHandler), and keeps the session's metadata and playback state with the template
   methods' now-playing text, images and custom actions. */
package com.renvolia.framework.androidauto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.media.MediaBrowserServiceCompat;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class AimAndroidAutoService<T, U extends OnDemandItem> extends MediaBrowserServiceCompat implements Observer, AudioEventListener {

    public static final String MEDIA_ID_ROOT = "__ROOT__";

    protected String configUrl;
    protected int configResId;
    protected Map<String, MediaMetadataCompat> mCurrentList;
    protected QueueHelper.QueueWrapper nowPlayingQueue = new QueueHelper.QueueWrapper();
    protected int mCurrentIndexOnQueue;

    private final List<Pair<String, Result<List<MediaBrowserCompat.MediaItem>>>> pending = new ArrayList<>();
    private boolean initialised;
    private boolean starting;

    //+ Template methods ------------------------------------------------------------------------

    public abstract boolean isAppInitialised();

    /** Starts the app once the framework is up; the app calls appInitialised() when it is ready. */
    protected abstract void initialiseApp();

    /** The children of a browse node, and whether they are still loading. */
    protected abstract Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String parentMediaId);

    protected abstract void onPageView(String parentMediaId);

    public abstract void addCustomActions(PlaybackStateCompat.Builder stateBuilder);

    protected abstract String getNowPlayingImage();

    protected abstract String getODNowPlayingImage();

    /** Title and subtitle of the live stream now, or null. */
    protected abstract Pair<String, String> getNowPlayingText();

    /** Title and subtitle of the on-demand item now, or null. */
    protected abstract Pair<String, String> getODNowPlaying();

    protected abstract void playRequestFromQueue(String musicId, QueueHelper.QueueWrapper queue, String musicType);

    protected abstract void playFromMediaId(String mediaId, Bundle extras);

    protected abstract void search(String query, Bundle extras);

    public Context getContext() {
        return this;
    }

    //+ Life cycle ------------------------------------------------------------------------------

    private MainApplication app() {
        return MainApplication.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MediaSessionHandler session = MediaSessionHandler.getInstance(app());
        setSessionToken(session.getSessionToken());
        session.setMediaSessionCallback(sessionCallback);
        app().addAudioEventListener(this);
    }

    @Override
    public void onDestroy() {
        app().removeAudioEventListener(this);
        MediaSessionHandler.getInstance(app()).setMediaSessionCallback(MediaSessionHandler.getInstance(app()));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) app().androidAutoEnabled = true;
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) app().androidAutoEnabled = false;
        return super.onUnbind(intent);
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    /** Starts the framework (config, services) with this service's config location, then the app. */
    protected void initialiseFramework() {
        app().setConfigLocation(configUrl, configResId);
        app().initFramework((status, data) -> {
            if (status == MainApplication.InitStatus.STATUS_INITIALISED) initialiseApp();
            else {
                Log.e("Android Auto: framework start-up " + status);
                starting = false;
                speak("The app is not available");
            }
        });
    }

    private void ensureInitialised() {
        if (initialised || starting) return;
        if (isAppInitialised()) {
            appInitialised();
            return;
        }
        starting = true;
        if (app().frameworkInitialised) initialiseApp();
        else initialiseFramework();
    }

    /** The app is ready: the last played item is queued and waiting browse requests are answered. */
    protected void appInitialised() {
        initialised = true;
        starting = false;
        preLoadQueue(new ArrayList<>(), "__LAST_PLAYED_STATION__");
        executePendingOperations();
    }

    public void preLoadQueue(ArrayList playingQueue, String datasetId) {
        nowPlayingQueue.setPlayingQueue(playingQueue);
        nowPlayingQueue.setMediaId(datasetId);
        mCurrentIndexOnQueue = 0;
        MediaSessionHandler.getInstance(app()).setQueue(nowPlayingQueue.getPlayingQueue());
        updateMetadata(getCurrentMetadata());
    }

    //+ Browsing --------------------------------------------------------------------------------

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!initialised) {
            result.detach();
            pending.add(new Pair<>(parentId, result));
            ensureInitialised();
            return;
        }
        onPageView(parentId);
        serve(parentId, result);
    }

    private void serve(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        Pair<Boolean, List<MediaBrowserCompat.MediaItem>> children = getChildren(parentId);
        if (children != null && Boolean.TRUE.equals(children.first)) {
            result.detach();
            pending.add(new Pair<>(parentId, result));
        } else {
            result.sendResult(items(children));
        }
    }

    /** Answers the browse requests that were waiting for the app or for a feed. */
    protected void executePendingOperations() {
        if (!initialised) return;
        List<Pair<String, Result<List<MediaBrowserCompat.MediaItem>>>> waiting = new ArrayList<>(pending);
        pending.clear();
        for (Pair<String, Result<List<MediaBrowserCompat.MediaItem>>> request : waiting) {
            Pair<Boolean, List<MediaBrowserCompat.MediaItem>> children = getChildren(request.first);
            if (children != null && Boolean.TRUE.equals(children.first)) pending.add(request);
            else request.second.sendResult(items(children));
        }
    }

    private static List<MediaBrowserCompat.MediaItem> items(Pair<Boolean, List<MediaBrowserCompat.MediaItem>> children) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if (children != null && children.second != null) {
            for (MediaBrowserCompat.MediaItem item : children.second) {
                if (item != null) items.add(item);
            }
        }
        return items;
    }

    //+ Playback --------------------------------------------------------------------------------

    protected void handlePlayLiveRequest(T item) {
        if (!app().isPlaying()) app().startStreaming();
        updateMetadata(getCurrentMetadata());
    }

    protected void handlePlayODRequest(U item) {
        if (item == null) return;
        app().startOnDemand(getOnDemandStartPosition(item));
        updateMetadata(getCurrentMetadata());
    }

    protected int getOnDemandStartPosition(U item) {
        return 0;
    }

    private void playQueueIndex(int index) {
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (index < 0 || index >= queue.size()) return;
        mCurrentIndexOnQueue = index;
        String mediaId = queue.get(index).getDescription().getMediaId();
        if (mediaId == null) return;
        int type = mediaId.lastIndexOf(MediaIDHelper.TYPE_SEPARATOR);
        String musicId = type < 0 ? mediaId : mediaId.substring(0, type);
        String musicType = type < 0 ? null : mediaId.substring(type + 1);
        playRequestFromQueue(musicId, nowPlayingQueue, musicType);
    }

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            MediaSessionHandler.getInstance(app()).onPlay();
        }

        @Override
        public void onPause() {
            MediaSessionHandler.getInstance(app()).onPause();
        }

        @Override
        public void onStop() {
            MediaSessionHandler.getInstance(app()).onStop();
        }

        @Override
        public void onSkipToNext() {
            int size = nowPlayingQueue.getPlayingQueue().size();
            if (size > 1) playQueueIndex((mCurrentIndexOnQueue + 1) % size);
            else MediaSessionHandler.getInstance(app()).onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            int size = nowPlayingQueue.getPlayingQueue().size();
            if (size > 1) playQueueIndex((mCurrentIndexOnQueue - 1 + size) % size);
            else MediaSessionHandler.getInstance(app()).onSkipToPrevious();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getQueueId() == id) playQueueIndex(i);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            playFromMediaId(mediaId, extras);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            search(query, extras);
        }

        @Override
        public void onSeekTo(long position) {
            app().seekOnDemand((int) position);
        }
    };

    //+ Session metadata and state --------------------------------------------------------------

    public void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata != null) MediaSessionHandler.getInstance(app()).setMetadata(metadata);
    }

    public MediaMetadataCompat getCurrentContentMetaData(String mediaId) {
        return mCurrentList == null || mediaId == null ? null : mCurrentList.get(mediaId);
    }

    /** The queue item playing, with the now-playing text and image of the live or on-demand player. */
    public MediaMetadataCompat getCurrentMetadata() {
        MainApplication app = app();
        boolean onDemand = app.isOnDemandPlaying() || app.isOnDemandPaused();
        MediaMetadataCompat base = null;
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (mCurrentIndexOnQueue >= 0 && mCurrentIndexOnQueue < queue.size()) {
            base = getCurrentContentMetaData(queue.get(mCurrentIndexOnQueue).getDescription().getMediaId());
        }
        Pair<String, String> text = null;
        String image = null;
        try {
            text = onDemand ? getODNowPlaying() : getNowPlayingText();
            image = onDemand ? getODNowPlayingImage() : getNowPlayingImage();
        } catch (RuntimeException e) {
            Log.d("Android Auto now playing: " + e);
        }
        if (base == null && text == null) return null;
        MediaMetadataCompat.Builder builder = base != null ? new MediaMetadataCompat.Builder(base) : new MediaMetadataCompat.Builder();
        if (text != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, text.first);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, text.first);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, text.second);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, text.second);
        }
        if (image != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, image);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, image);
        }
        if (onDemand) builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, app.getOnDemandDuration());
        return builder.build();
    }

    /** Shows (and lets the car read out) a message, as the session's error text. */
    public void speak(String text) {
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, text);
        MediaSessionHandler.getInstance(app()).setPlaybackState(state.build());
    }

    @Override
    public void audioEventReceived(AudioEvent event) {
        MainApplication app = app();
        boolean onDemand = event.type == AudioEvent.AudioType.ON_DEMAND;
        int sessionState;
        switch (event.state) {
            case PLAYING: sessionState = PlaybackStateCompat.STATE_PLAYING; break;
            case BUFFERING: sessionState = PlaybackStateCompat.STATE_BUFFERING; break;
            case PAUSED: sessionState = PlaybackStateCompat.STATE_PAUSED; break;
            case ERROR: sessionState = PlaybackStateCompat.STATE_ERROR; break;
            case STOPPED:
            case IDLE: sessionState = PlaybackStateCompat.STATE_STOPPED; break;
            default: sessionState = -1;
        }
        if (sessionState >= 0 || event.state == PlayerState.PROGRESS) {
            if (sessionState < 0) sessionState = PlaybackStateCompat.STATE_PLAYING;
            long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            if (onDemand) actions |= PlaybackStateCompat.ACTION_SEEK_TO;
            PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder()
                    .setActions(actions)
                    .setState(sessionState, onDemand ? app.getOnDemandPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f);
            ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
            if (mCurrentIndexOnQueue >= 0 && mCurrentIndexOnQueue < queue.size()) state.setActiveQueueItemId(queue.get(mCurrentIndexOnQueue).getQueueId());
            addCustomActions(state);
            MediaSessionHandler.getInstance(app).setPlaybackState(state.build());
        }
        switch (event.state) {
            case PLAYING:
            case METADATA:
            case NEXT:
            case PREVIOUS:
                updateMetadata(getCurrentMetadata());
                break;
            default:
                break;
        }
    }
}
