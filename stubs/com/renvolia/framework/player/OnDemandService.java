/* Stand-in for the app framework's on-demand service (an Android service bound by the application). It plays the
   selected item of a playlist through MediaPlayer: BUFFERING, then PLAYING; PROGRESS every second while playing;
   PAUSED and PLAYING on pause and resume; STOPPED on stop; NEXT or PREVIOUS after moving to another item (also when
   an item ends and another follows); IDLE when the last item ends; ERROR when the player fails. Each event carries
   "progressMs" and "durationMs"; position and duration are saved per item id in the OnDemandInfoManager. */
package com.renvolia.framework.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.util.ArrayList;

public class OnDemandService extends AudioService {

    private static final int NOTIFICATION_ID = 7302;
    private static final int PROGRESS_INTERVAL_MS = 1000;

    public class OnDemandServiceBinder extends Binder {

        public OnDemandInfoManager infoManager;

        public OnDemandService getOnDemandService() {
            return OnDemandService.this;
        }

        public void setSelectedStreamList(ArrayList<OnDemandItem> items, int selectedIdx, boolean playing) {
            OnDemandService.this.setSelectedStreamList(items, selectedIdx, playing);
        }

        public boolean isPlaying() {
            return OnDemandService.this.isPlaying();
        }

        public void initNotification(Class introActivity, String appName, Bitmap defaultArtwork, boolean useNewBehaviour, boolean showInForeground) {
            OnDemandService.this.initNotification(introActivity, appName, defaultArtwork, useNewBehaviour, showInForeground);
        }

        public void setRewindSeekDuration(int ms) {
            rewindMs = ms;
        }

        public void setForwardSeekDuration(int ms) {
            forwardMs = ms;
        }

        public void setMediaButtons(MediaButtonConfig config) {
            OnDemandService.this.setMediaButtons(config);
        }
    }

    private final OnDemandServiceBinder binder = new OnDemandServiceBinder();
    private OnDemandInfoManager infoManager;
    private ArrayList<OnDemandItem> items = new ArrayList<>();
    private int index;
    private int lastPositionMs;
    private int durationMs;
    private int rewindMs = 30000;
    private int forwardMs = 30000;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (state != PlayerState.PLAYING) return;
            saveProgress();
            send(PlayerState.PROGRESS);
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        infoManager = new OnDemandInfoManager(this);
        binder.infoManager = infoManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected AudioEvent.AudioType getAudioType() {
        return AudioEvent.AudioType.ON_DEMAND;
    }

    @Override
    protected int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    protected void onBecomingNoisy() {
        if (state == PlayerState.PLAYING) app.pauseResumeOnDemand();
    }

    @Override
    protected Bundle eventData() {
        Bundle data = new Bundle();
        data.putInt("progressMs", getPosition());
        data.putInt("durationMs", getDuration());
        return data;
    }

    private OnDemandItem current() {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void setSelectedStreamList(ArrayList<OnDemandItem> list, int selectedIdx, boolean playing) {
        OnDemandItem before = current();
        items = list == null ? new ArrayList<>() : new ArrayList<>(list);
        index = selectedIdx;
        OnDemandItem after = current();
        if (after == null || !after.equals(before)) {
            lastPositionMs = 0;
            durationMs = 0;
            if (playing && (isPlaying() || isPaused())) start(0);
        }
    }

    public int getPlaylistIdx() {
        return index;
    }

    /** Plays the selected item from startMs. */
    public void start(int startMs) {
        OnDemandItem item = current();
        if (item == null) return;
        handler.removeCallbacks(progress);
        lastPositionMs = Math.max(startMs, 0);
        play(item.getUrl(true), lastPositionMs);
    }

    /** Plays the selected item from where it was left. */
    public void resume() {
        if (isPaused()) pauseResume();
        else if (!isPlaying()) start(lastPositionMs);
    }

    public void pauseResume() {
        if (state == PlayerState.PLAYING && player != null) {
            player.pause();
            saveProgress();
            handler.removeCallbacks(progress);
            changeState(PlayerState.PAUSED);
        } else if (state == PlayerState.PAUSED && player != null) {
            player.start();
            changeState(PlayerState.PLAYING);
            handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
        }
    }

    public void stop() {
        handler.removeCallbacks(progress);
        if (player != null && prepared) saveProgress();
        releasePlayer();
        if (state != PlayerState.STOPPED) changeState(PlayerState.STOPPED);
    }

    public void seek(int ms) {
        int target = Math.max(0, ms);
        if (durationMs > 0) target = Math.min(target, durationMs);
        lastPositionMs = target;
        if (player != null && prepared) {
            player.seekTo(target);
            saveProgress();
            send(PlayerState.PROGRESS);
        }
    }

    public void rewind() {
        seek(getPosition() - rewindMs);
    }

    public void forward() {
        seek(getPosition() + forwardMs);
    }

    public void processNextRequest() {
        if (index < items.size() - 1) moveTo(index + 1, PlayerState.NEXT);
    }

    public void processPreviousRequest() {
        if (index > 0) moveTo(index - 1, PlayerState.PREVIOUS);
        else seek(0);
    }

    private void moveTo(int newIndex, PlayerState event) {
        boolean wasPlaying = isPlaying() || isPaused();
        stopPlayerQuietly();
        index = newIndex;
        lastPositionMs = 0;
        durationMs = 0;
        send(event);
        if (wasPlaying) start(0);
    }

    private void stopPlayerQuietly() {
        handler.removeCallbacks(progress);
        if (player != null && prepared) saveProgress();
        releasePlayer();
    }

    public int getPosition() {
        return player != null && prepared ? currentPositionMs() : lastPositionMs;
    }

    public int getDuration() {
        if (player != null && prepared) {
            int duration = player.getDuration();
            if (duration > 0) durationMs = duration;
        }
        return durationMs;
    }

    private void saveProgress() {
        OnDemandItem item = current();
        if (item == null) return;
        lastPositionMs = getPosition();
        infoManager.updateOnDemandInfo(item.id, lastPositionMs, getDuration());
    }

    @Override
    protected void onStarted() {
        getDuration();
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        OnDemandItem item = current();
        int duration = getDuration();
        if (item != null) infoManager.updateOnDemandInfo(item.id, duration, duration);
        handler.removeCallbacks(progress);
        releasePlayer();
        lastPositionMs = 0;
        if (index < items.size() - 1) {
            index++;
            durationMs = 0;
            state = PlayerState.STOPPED;
            send(PlayerState.NEXT);
            start(0);
        } else {
            changeState(PlayerState.IDLE);
        }
    }

    @Override
    protected void failed(String reason) {
        handler.removeCallbacks(progress);
        super.failed(reason);
    }
}
