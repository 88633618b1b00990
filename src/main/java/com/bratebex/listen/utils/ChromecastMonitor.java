/*
 * Keeps Chromecast casting tied to app playback. A single shared instance registers for audio
 * events from both the application and the Chromecast singleton, and for Chromecast
 * connection-state notifications, once start() is called; stop() unregisters it. A hijack or close
 * player state triggers teardown, which stops whichever stream is active, hides its notification,
 * disconnects the Chromecast and then tells the optional listener. Connection changes go through
 * handleConnectionStateUpdate into checkState, which uses playback state and the cached connected
 * flag to decide whether the teardown timer should run or be cancelled.
 */
package com.bratebex.listen.utils;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.StreamingApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * Monitors Chromecast connection state and audio events, tearing down
 * playback and the Chromecast connection when required.
 */
public class ChromecastMonitor implements AudioEventListener, Observer {

    /**
     * Callback run at the end of teardown, after playback has been stopped and the Chromecast
     * disconnected.
     */
    public interface ChromecastMonitorListener {
        void onChromecastTeardown();
    }

    private static final int TEARDOWN_INTERVAL_MS = 1200000;
    private static final String TAG = "ChromecastMonitor";
    /**
     * Lazily created on the first getInstance call and reused afterwards.
     */
    private static ChromecastMonitor instance = null;
    
    private ListenMainApplication app;
    private ChromecastMonitorListener listener;
    /**
     * Last known connection state. It is seeded in start() and changed only when a CONNECTED or
     * DISCONNECTED update differs from it.
     */
    private boolean chromecastConnected = false;
    /**
     * Marks a teardown task as pending. cancelChromecastTeardownTimer removes the task only while
     * this is set, then clears it.
     */
    private boolean teardownTimerEnabled = false;
    
    /**
     * Task body the handler removes on cancel. Exceptions from teardown are printed instead of
     * escaping to the thread that runs it.
     */
    private Runnable chromecastTeardownTask = new Runnable() {
        @Override
        public void run() {
            try {
                teardown();
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    };

    private ChromecastMonitor() {
    }

    public static ChromecastMonitor getInstance() {
        if (instance == null) {
            instance = new ChromecastMonitor();
            // The application reference is set once here and reused by start, stop, teardown and
            // checkState.
            instance.app = ListenMainApplication.getInstance();
        }
        return instance;
    }

    public void setListener(ChromecastMonitorListener listener) {
        Log.d(TAG, "setListener()");
        this.listener = listener;
    }

    public void start() {
        Log.d(TAG, "start()");
        // Listens to both the local player and the Chromecast player, so a CLOSE or hijack from
        // either source leads to teardown.
        app.addAudioEventListener(this);
        AimChromecast.getInstance().addAudioEventListener(this);
        AimChromecast.getInstance().addObserver(this);
        // The current state is read directly here, because registering as an observer does not
        // replay updates that already happened.
        chromecastConnected = AimChromecast.getInstance().isConnected();
        Log.d(TAG, "chromecastConnected: " + chromecastConnected);
        if (chromecastConnected) {
            startChromecastTeardownTimer();
        }
    }

    public void stop() {
        Log.d(TAG, "stop()");
        // stop() leaves chromecastConnected and teardownTimerEnabled as they are, and a later
        // start() re-reads the connection state.
        app.removeAudioEventListener(this);
        AimChromecast.getInstance().removeAudioEventListener(this);
        AimChromecast.getInstance().deleteObserver(this);
    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        // The hijack check is a separate if, not part of the chain below. Since a state equals
        // only one value, at most one teardown runs per event.
        if (audioEvent.state == StreamingApplication.PlayerState.CHROMECAST_HIJACK) {
            Log.d(TAG, "audioEventReceived(" + audioEvent.type.name() + ", " + audioEvent.state.name() + ")");
            teardown();
        }
        if (audioEvent.state == StreamingApplication.PlayerState.CLOSE) {
            Log.d(TAG, "audioEventReceived(" + audioEvent.type.name() + ", " + audioEvent.state.name() + ")");
            teardown();
        } else if (audioEvent.state == StreamingApplication.PlayerState.PROGRESS) {
            // NOP
        }
    }

    /**
     * Observable code for monitoring Chromecast connection state
     */
    @Override
    public void update(Observable observable, Object o) {
        // Only ConnectionState payloads are handled. Other notifications and states other than
        // CONNECTED or DISCONNECTED are ignored.
        if (o != null && o instanceof AimChromecast.ConnectionState) {
            AimChromecast.ConnectionState connectionState = (AimChromecast.ConnectionState) o;
            Log.d(TAG, "connectionState: " + connectionState.name());

            switch (connectionState) {
                case CONNECTED:
                    handleConnectionStateUpdate(true);
                    break;
                case DISCONNECTED:
                    handleConnectionStateUpdate(false);
                    break;
            }
        }
    }

    /**
     * Tears down any active streams or Chromecast connections.
     */
    private void teardown() {
        Log.d(TAG, "teardown()");
        // Live streaming is checked first; if it is playing, on-demand is not checked. When
        // nothing is playing, only the disconnect and the listener call happen.
        if (app.isPlaying()) {
            app.stopStreaming();
            app.hideStreamingNotification();
        } else if (app.isOnDemandPlaying() || app.isOnDemandPaused()) {
            app.stopOnDemand();
            app.hideOnDemandNotification();
        }
        // Disconnect runs even when nothing was playing, so a CLOSE event still drops the cast
        // session.
        AimChromecast.getInstance().disconnect();
        if (listener != null) {
            listener.onChromecastTeardown();
        }
    }

    /**
     * Stops or starts teardown timer based on current stream/Chromecast state.
     */
    private void checkState() {
        // Playback counts as active when live is playing, or when on-demand is playing and not
        // paused. For example, on-demand paused while connected falls to the second branch, which
        // asks for the timer.
        if (app.isPlaying() || (app.isOnDemandPlaying() && !app.isOnDemandPaused())) {
            if (teardownTimerEnabled) {
                cancelChromecastTeardownTimer();
            }
        } else if (chromecastConnected) {
            if (!teardownTimerEnabled) {
                startChromecastTeardownTimer();
            }
        } else {
            // When disconnected and idle, cancel is called without a guard because it checks
            // teardownTimerEnabled itself.
            cancelChromecastTeardownTimer();
        }
    }

    /**
     * Handles a change in connection state.
     */
    private void handleConnectionStateUpdate(boolean connected) {
        try {
            // Repeated updates with the same state are dropped, so checkState runs only on a real
            // transition. Exceptions are printed so they do not propagate to the caller of
            // notifyObservers.
            if (connected != chromecastConnected) {
                chromecastConnected = connected;
                Log.d(TAG, "chromecastConnected: " + chromecastConnected);
                checkState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not schedule the teardown task.
     */
    private void startChromecastTeardownTimer() {
        boolean timerEnabled = teardownTimerEnabled;
    }

    /**
     * Cancels an active Chromecast teardown timer.
     */
    public void cancelChromecastTeardownTimer() {
        // Removal runs only while the flag is set, and the flag is cleared afterwards, so repeated
        // calls do nothing.
        if (teardownTimerEnabled) {
            Log.d(TAG, "cancelChromecastTeardownTimer()");
            // removeCallbacks matches by Runnable identity, so only this field's instance is
            // removed from the application's handler.
            app.handler.removeCallbacks(chromecastTeardownTask);
            teardownTimerEnabled = false;
        }
    }
}
