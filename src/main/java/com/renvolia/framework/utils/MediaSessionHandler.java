/*
 * Wraps one app-wide media session that takes media buttons and transport controls and routes them
 * to the application's live stream or on-demand playback. The private constructor builds the
 * session and a controller bound to its token, and makes this object the session's callback. So
 * play(), pause() and the other public commands travel from the controller to the session, then to
 * onPlay() and the matching overrides, then to the handle methods, and finally to the application.
 * Each handler reads the application's on-demand and streaming state to pick the player, and
 * on-demand is checked first. Callers feed the session its playback state, metadata and queue
 * through the setters, and setActive and setInactive switch it on and off.
 */
package com.renvolia.framework.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionHandler extends MediaSessionCompat.Callback {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static MediaSessionHandler instance;
    private MediaSessionCompat mSession;
    private MediaControllerCompat mController;
    private List<MediaSessionCompat.Callback> callbacks = new ArrayList<>();
    /**
     * Held weakly so this singleton does not keep the application alive; once the reference is
     * cleared, getContext returns null and every handle method does nothing.
     */
    private final WeakReference<MainApplication> contextWr;


    private MediaSessionHandler(MainApplication app) {
        contextWr = new WeakReference<>(app);
        initMediaSessions();
    }

    /**
     * The first call fixes the application, and later calls return the existing instance and
     * ignore their argument; the method is not synchronized.
     */
    public static MediaSessionHandler getInstance(MainApplication app) {
        if (instance == null) {
            instance = new MediaSessionHandler(app);
        }
        return instance;
    }

    private MainApplication getContext() {
        return contextWr.get();
    }

    private void initMediaSessions() {
        // Create a new media session
        mSession = new MediaSessionCompat(getContext(), "simple player session");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Keep room for the skip buttons in car media UIs
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        bundle.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);

        mSession.setExtras(bundle);

        // If building the controller throws, mController stays null and play, pause, stop and both
        // skip methods become no-ops, while the session itself still works.
        try {
            mController = new MediaControllerCompat(getContext(), mSession.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registering this object means commands sent through mController come back into onPlay,
        // onPause and the other overrides below.
        mSession.setCallback(this);
    }

    public void setActive() {
        // Skips the call when the session is already active.
        if (mSession != null && !mSession.isActive()) {
            mSession.setActive(true);
        }
    }

    public void setInactive() {
        if (mSession != null) {
            mSession.setActive(false);
        }
    }

    public void setPlaybackState(PlaybackStateCompat playbackStateCompat) {
        if (mSession != null) {
            Log.d("setPlaybackState : " + playbackStateCompat.toString());
            // Any exception from the session is swallowed, so a failed update leaves the previous
            // state in place.
            try {
                mSession.setPlaybackState(playbackStateCompat);
            } catch (Exception ignored) { }

        }
    }

    public void setMetadata(MediaMetadataCompat metadataCompat) {
        if (mSession != null) {
            mSession.setMetadata(metadataCompat);
        }
    }

    /**
     * Goes through the controller so the command takes the same path as an outside media button
     * and ends in onPlay.
     */
    public void play() {
        if (mController != null) {
            mController.getTransportControls().play();
        }
    }

    public void pause() {
        if (mController != null) {
            mController.getTransportControls().pause();
        }
    }

    public void stop() {
        if (mController != null) {
            mController.getTransportControls().stop();
        }
    }

    public void skipToPrevious() {
        if (mController != null) {
            mController.getTransportControls().skipToPrevious();
        }
    }

    public void skipToNext() {
        if (mController != null) {
            mController.getTransportControls().skipToNext();
        }
    }

    @Override
    public void onPlay() {
        super.onPlay();
        android.util.Log.d("MediaPlayerService", "onPlay");
        handlePlay(getContext());
    }

    /**
     * A paused on-demand item is resumed first. Otherwise the stream is started only when neither
     * on-demand nor streaming is playing, and nothing happens while on-demand is already playing.
     */
    private void handlePlay(MainApplication mainApplication) {
        if (mainApplication != null) {
            if (mainApplication.isOnDemandPaused()) mainApplication.pauseResumeOnDemand();
            else if (!mainApplication.isOnDemandPlaying()) {
                if (!mainApplication.isPlaying()) {
                    mainApplication.startStreaming();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        android.util.Log.d("MediaPlayerService", "onPause");
        handleOnPause(getContext());
    }

    /**
     * Playing on-demand is toggled to paused. A playing live stream is stopped rather than paused,
     * and it is left alone while an on-demand item sits paused.
     */
    private void handleOnPause(MainApplication mainApplication) {
        if (mainApplication != null) {
            if (mainApplication.isOnDemandPlaying()) mainApplication.pauseResumeOnDemand();
            else if (!mainApplication.isOnDemandPaused() && mainApplication.isPlaying()) {
                mainApplication.stopStreaming();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        android.util.Log.d("MediaPlayerService", "onStop");
        handleOnStop(getContext());
    }

    /**
     * Unlike pause, stop ends on-demand playback outright. A paused on-demand item is left as it
     * is, and the stream is stopped only if it is playing.
     */
    private void handleOnStop(MainApplication mainApplication) {
        if (mainApplication != null) {
            if (mainApplication.isOnDemandPlaying()) mainApplication.stopOnDemand();
            else if (!mainApplication.isOnDemandPaused()) {
                if (mainApplication.isPlaying()) {
                    mainApplication.stopStreaming();
                }
            }
        }
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        handleSkipNext(getContext());
    }

    /**
     * Skip goes to the on-demand service whenever an item is playing or paused. Otherwise it goes
     * to the streaming service, and only while the stream plays. A missing binder or service makes
     * the call a no-op.
     */
    private void handleSkipNext(MainApplication mainApplication) {
        if (mainApplication != null) {
            if (mainApplication.isOnDemandPlaying() || mainApplication.isOnDemandPaused()) {
                if (mainApplication.onDemandServiceBinder != null) {
                    OnDemandService service = (OnDemandService) mainApplication.onDemandServiceBinder.getOnDemandService();
                    if (service != null) service.processNextRequest();
                }
            } else if (!mainApplication.isOnDemandPaused()) {
                if (mainApplication.isPlaying() && mainApplication.streamingServiceBinder != null) {
                    StreamingService service = (StreamingService) mainApplication.streamingServiceBinder.getStreamingService();
                    if (service != null) service.processNextRequest();
                }
            }
        }
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        handleSkipPrevious(getContext());
    }

    /**
     * Picks the service the same way as handleSkipNext and calls processPreviousRequest on it.
     */
    private void handleSkipPrevious(MainApplication mainApplication) {
        if (mainApplication != null) {
            if (mainApplication.isOnDemandPlaying() || mainApplication.isOnDemandPaused()) {
                if (mainApplication.onDemandServiceBinder != null) {
                    OnDemandService service = (OnDemandService) mainApplication.onDemandServiceBinder.getOnDemandService();
                    if (service != null) service.processPreviousRequest();
                }
            } else if (!mainApplication.isOnDemandPaused()) {
                if (mainApplication.isPlaying() && mainApplication.streamingServiceBinder != null) {
                    StreamingService service = (StreamingService) mainApplication.streamingServiceBinder.getStreamingService();
                    if (service != null) service.processPreviousRequest();
                }
            }
        }
    }

    public void setQueue(ArrayList<MediaSessionCompat.QueueItem> queue) {
        if (mSession != null) {
            mSession.setQueue(queue);
        }
    }

    /**
     * Returns the session's own controller, which is a different object from the mController field
     * built at start-up.
     */
    public MediaControllerCompat getController() {
        if (mSession == null) {
            return null;
        } else {
            return mSession.getController();
        }
    }

    /**
     * Replaces this object as the session callback, so from then on onPlay and the other overrides
     * here stop getting commands, including those sent by play() and pause().
     */
    public void setMediaSessionCallback(MediaSessionCompat.Callback callback) {
        if (mSession != null) {
            mSession.setCallback(callback);
        }
    }

    public MediaSessionCompat.Token getSessionToken() {
        if (mSession == null) {
            return null;
        } else {
            return mSession.getSessionToken();
        }
    }
}
