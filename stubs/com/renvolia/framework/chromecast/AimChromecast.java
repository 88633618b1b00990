/* Stand-in for the app framework's Chromecast player. No cast device can be reached here: it keeps what the app
   hands it (playlist, notification buttons and content), never connects, and so never sends audio events or
   connection changes. The cast button it sets up is androidx's MediaRouteButton looking for Cast routes of the
   app's receiver id. */
package com.renvolia.framework.chromecast;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

public class AimChromecast extends Observable implements AimChromecastType {

    public enum CastVersionType {
        V2, V3
    }

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    public static CastVersionType castVersion = CastVersionType.V3;

    private static AimChromecast instance;

    private final List<AudioEventListener> listeners = new CopyOnWriteArrayList<>();
    private String applicationId;
    private String namespace;
    private MediaButtonConfig mediaButtonConfig;
    private MediaButtonConfig mediaButtonOnDemandConfig;
    private ArrayList<OnDemandItem> items = new ArrayList<>();
    private int selectedIdx;
    private int rewindMs;
    private int forwardMs;
    private String notificationTitle;
    private String notificationText;
    private String notificationColor;
    private boolean notificationColorized;

    public static synchronized AimChromecast getInstance() {
        if (instance == null) instance = new AimChromecast();
        return instance;
    }

    public void initialise(MainApplication app, String castAppId, Class serviceClass) {
        applicationId = castAppId;
        Log.d("Cast stand-in initialised for receiver " + castAppId + " (no cast device is reachable)");
    }

    public boolean isInitialised() {
        return applicationId != null;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    public void disconnect() {
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void addMediaRouterButton(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null || !(item.getActionView() instanceof MediaRouteButton)) return;
        String category = applicationId != null ? CastMediaControlIntent.categoryForCast(applicationId) : CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
        ((MediaRouteButton) item.getActionView()).setRouteSelector(new MediaRouteSelector.Builder().addControlCategory(category).build());
        item.setVisible(true);
    }

    public void addAudioEventListener(AudioEventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    public void setMediaButtonConfig(MediaButtonConfig config) {
        mediaButtonConfig = config;
    }

    public void setMediaButtonOnDemandConfig(MediaButtonConfig config) {
        mediaButtonOnDemandConfig = config;
    }

    public void setRewindSeekDuration(int ms) {
        rewindMs = ms;
    }

    public void setForwardSeekDuration(int ms) {
        forwardMs = ms;
    }

    /** The cast notification's content; shown only while a cast session runs. */
    public void updateNotification(int smallIcon, String imageUrl, String title, String text) {
        notificationTitle = title;
        notificationText = text;
    }

    public void setNotificationColorized(boolean colorized, boolean applyNow) {
        notificationColorized = colorized;
    }

    public void setNotificationColor(String color) {
        notificationColor = color;
    }

    @Override
    public void setSelectedStreamList(ArrayList<OnDemandItem> items, int selectedIdx, boolean playing) {
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
        this.selectedIdx = selectedIdx;
    }

    @Override
    public void initNotificationOnDemand(Class introActivity, String appName, Bitmap defaultArtwork, boolean useNewBehaviour, boolean showInForeground) {
    }
}
