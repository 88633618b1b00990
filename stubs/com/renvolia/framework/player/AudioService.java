/* Stand-in for the app framework's player service base: plays through android.media.MediaPlayer (under
   Robolectric its shadow is the device), sends the player's AudioEvents to the application, keeps the media
   session's playback state and metadata, shows the media notification built from a MediaButtonConfig (in the
   foreground while playing), and stops on headphone unplug. */
package com.renvolia.framework.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum AudioLibrary {
        EXO, MEDIA_PLAYER
    }

    private static final String CHANNEL_ID = "playback";

    protected MainApplication app;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected MediaPlayer player;
    protected boolean prepared;
    protected PlayerState state = PlayerState.STOPPED;
    private int startPositionMs;

    private MediaButtonConfig mediaButtons = new MediaButtonConfig();
    private Class<?> introActivity;
    private String appName;
    private boolean showPausedInForeground;
    private boolean notificationShown;
    private boolean inForeground;
    private int smallIcon;
    private String title;
    private String text;
    private String subText;
    private String artworkUrl;
    private Bitmap artwork;
    private Integer color;
    private boolean colorized;
    private boolean noisyRegistered;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) onBecomingNoisy();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    protected abstract AudioEvent.AudioType getAudioType();

    protected abstract int getNotificationId();

    /** The headphones were unplugged while playing. */
    protected abstract void onBecomingNoisy();

    /** The data sent with every event of this player. */
    protected Bundle eventData() {
        return new Bundle();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = MainApplication.getInstance();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String name = app != null && app.appName != null ? app.appName : getPackageName();
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        hideNotification();
        super.onDestroy();
    }

    //+ Player ----------------------------------------------------------------------------------

    /** Starts playing url from startMs: BUFFERING now, PLAYING once prepared. */
    protected void play(String url, int startMs) {
        releasePlayer();
        if (url == null) {
            failed("no URL");
            return;
        }
        startPositionMs = Math.max(startMs, 0);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        notificationShown = true;
        changeState(PlayerState.BUFFERING);
        try {
            Map<String, String> headers = new HashMap<>();
            if (app.getUserAgent() != null) headers.put("User-Agent", app.getUserAgent());
            player.setDataSource(this, Uri.parse(url), headers);
            player.prepareAsync();
        } catch (Exception e) {
            failed(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        prepared = true;
        if (startPositionMs > 0) mp.seekTo(startPositionMs);
        mp.start();
        changeState(PlayerState.PLAYING);
        onStarted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) failed("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    /** Called once playback has started. */
    protected void onStarted() {
    }

    /** The player failed: reports ERROR. */
    protected void failed(String reason) {
        Log.e(getClass().getSimpleName() + ": " + reason);
        releasePlayer();
        changeState(PlayerState.ERROR);
    }

    protected void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException e) {
                Log.e("release: " + e.getMessage());
            }
        }
        player = null;
        prepared = false;
    }

    protected int currentPositionMs() {
        try {
            return player != null && prepared ? player.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /** Moves to a player state and tells the app, the media session and the notification. */
    protected void changeState(PlayerState newState) {
        state = newState;
        boolean playing = newState == PlayerState.PLAYING || newState == PlayerState.BUFFERING;
        if (playing && !noisyRegistered) {
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyRegistered = true;
        } else if (!playing && noisyRegistered) {
            unregisterReceiver(noisyReceiver);
            noisyRegistered = false;
        }
        updatePlaybackState();
        updateNotification();
        send(newState);
    }

    protected void send(PlayerState event) {
        send(event, eventData());
    }

    protected void send(PlayerState event, Bundle data) {
        if (app != null) app.dispatchAudioEvent(new AudioEvent(event, getAudioType(), data));
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING || state == PlayerState.BUFFERING;
    }

    public boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    //+ Media session ---------------------------------------------------------------------------

    private void updatePlaybackState() {
        int sessionState;
        switch (state) {
            case PLAYING: sessionState = PlaybackStateCompat.STATE_PLAYING; break;
            case BUFFERING: sessionState = PlaybackStateCompat.STATE_BUFFERING; break;
            case PAUSED: sessionState = PlaybackStateCompat.STATE_PAUSED; break;
            case ERROR: sessionState = PlaybackStateCompat.STATE_ERROR; break;
            default: sessionState = PlaybackStateCompat.STATE_STOPPED;
        }
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (getAudioType() == AudioEvent.AudioType.ON_DEMAND) actions |= PlaybackStateCompat.ACTION_SEEK_TO;
        MediaSessionHandler session = MediaSessionHandler.getInstance(app);
        session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions).setState(sessionState, currentPositionMs(), 1f).build());
        if (isPlaying()) session.setActive();
    }

    private void updateSessionMetadata() {
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, text)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subText);
        if (artwork != null) metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
        if (artworkUrl != null) metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artworkUrl);
        if (player != null && prepared && getAudioType() == AudioEvent.AudioType.ON_DEMAND) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
        }
        MediaSessionHandler.getInstance(app).setMetadata(metadata.build());
    }

    //+ Notification ----------------------------------------------------------------------------

    public void setMediaButtons(MediaButtonConfig config) {
        mediaButtons = config == null ? new MediaButtonConfig() : config;
        updateNotification();
    }

    /** The notification opens introActivity; new behaviour with showInForeground keeps it in the foreground while paused. */
    public void initNotification(Class introActivity, String appName, Bitmap defaultArtwork, boolean useNewBehaviour, boolean showInForeground) {
        this.introActivity = introActivity;
        this.appName = appName;
        if (defaultArtwork != null && artwork == null) artwork = defaultArtwork;
        this.showPausedInForeground = useNewBehaviour && showInForeground;
    }

    public void setNotificationContent(int smallIcon, String imageUrl, String title, String text, String subText) {
        this.smallIcon = smallIcon;
        this.title = title;
        this.text = text;
        this.subText = subText;
        setArtworkUrl(imageUrl);
        updateSessionMetadata();
        updateNotification();
    }

    public void setNotificationColor(String color) {
        try {
            this.color = color == null ? null : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Log.e("Notification colour: " + color);
        }
    }

    public void setNotificationColorized(boolean colorized, boolean applyNow) {
        this.colorized = colorized;
        if (applyNow) updateNotification();
    }

    public void setArtwork(Bitmap bitmap) {
        artwork = bitmap;
        updateSessionMetadata();
        updateNotification();
    }

    /** Loads the artwork from a URL, unless it is the one already shown. */
    public void setArtworkUrl(final String url) {
        if (url == null || url.equals(artworkUrl)) return;
        artworkUrl = url;
        new Thread(() -> {
            try (Response response = Feed.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) return;
                byte[] bytes = response.body().bytes();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) handler.post(() -> {
                    if (url.equals(artworkUrl)) setArtwork(bitmap);
                });
            } catch (Exception e) {
                Log.e("Artwork " + url + ": " + e);
            }
        }, "artwork").start();
    }

    public void hideNotification() {
        notificationShown = false;
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
            stopSelf();
        }
        NotificationManagerCompat.from(this).cancel(getNotificationId());
    }

    /** Play and pause actions are shown only in the state where they apply. */
    private boolean shown(MediaButtonConfig.Button button) {
        if (button.action.endsWith(".action.PAUSE_ONDEMAND")) return isPlaying();
        if (button.action.endsWith(".action.PLAY_PAUSE")) return !isPlaying();
        return true;
    }

    protected void updateNotification() {
        if (!notificationShown) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(smallIcon != 0 ? smallIcon : android.R.drawable.ic_media_play)
                .setContentTitle(title != null ? title : appName)
                .setContentText(text)
                .setSubText(subText)
                .setLargeIcon(artwork)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent());
        if (color != null) builder.setColor(color).setColorized(colorized);
        List<MediaButtonConfig.Button> buttons = new ArrayList<>();
        for (MediaButtonConfig.Button button : mediaButtons.getButtons()) {
            if (shown(button)) buttons.add(button);
        }
        for (int i = 0; i < buttons.size(); i++) {
            MediaButtonConfig.Button button = buttons.get(i);
            builder.addAction(button.drawableRes, button.label, buttonIntent(button.action, i));
        }
        List<Integer> compact = new ArrayList<>();
        for (int index : mediaButtons.getCompactViewButtonIndexes()) {
            if (index >= 0 && index < buttons.size() && compact.size() < 3) compact.add(index);
        }
        int[] compactIndexes = new int[compact.size()];
        for (int i = 0; i < compactIndexes.length; i++) compactIndexes[i] = compact.get(i);
        builder.setStyle(new MediaStyle().setMediaSession(MediaSessionHandler.getInstance(app).getSessionToken()).setShowActionsInCompactView(compactIndexes));
        Notification notification = builder.build();

        boolean keepForeground = isPlaying() || (showPausedInForeground && isPaused());
        if (keepForeground) {
            if (!inForeground) startService(new Intent(this, getClass()));
            startForeground(getNotificationId(), notification);
            inForeground = true;
        } else {
            if (inForeground) {
                stopForeground(false);
                inForeground = false;
                stopSelf();
            }
            NotificationManagerCompat.from(this).notify(getNotificationId(), notification);
        }
    }

    private PendingIntent contentIntent() {
        Intent intent = introActivity != null ? new Intent(this, introActivity) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) return null;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buttonIntent(String action, int index) {
        Intent intent = new Intent(getPackageName() + action);
        if (app.getRemoteControlClass() != null) intent.setClass(this, app.getRemoteControlClass());
        else intent.setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, getNotificationId() * 10 + index, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
