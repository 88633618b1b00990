/* Stand-in for the app framework's cast-aware activity base: the play, pause, stop and blank button images of the
   subclass, the cast switch and volume, and live start and stop (on the phone; no cast device is reachable here),
   with the radio play/stop button's handler that the layouts name. */
package com.renvolia.framework.controller.activity;

import android.view.View;

import com.renvolia.framework.chromecast.AimChromecast;

import java.util.Observable;

public class AimChromecastActivity extends FrameworkActivity {

    protected boolean chromecastEnabled;
    protected int playButtonResourceId;
    protected int pauseButtonResourceId;
    protected int stopButtonResourceId;
    protected int blankButtonResourceId;
    protected int currentVolume;

    public void startStreaming() {
        app.startStreaming();
    }

    public void stopStreaming() {
        app.stopStreaming();
    }

    /** The radio play/stop button (android:onClick of the play bar, Now Playing and car mode). */
    public void onPlayStopButtonListener(View view) {
        if (app.isPlaying()) stopStreaming();
        else startStreaming();
    }

    /** A cast connection change redraws the menu with its cast button. */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof AimChromecast.ConnectionState) invalidateOptionsMenu();
    }
}
