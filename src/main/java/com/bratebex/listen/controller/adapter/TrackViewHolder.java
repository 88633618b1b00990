/*
 * Holds one track row's views and, while the row is attached, checks the app's on-demand playback
 * position every two seconds. Each check shows or hides the playing marker for the track it was
 * given. The caller sets the track, calls startNowPlayingTimer when the row appears and
 * stopNowPlayingTimer when it goes. Stopping relies on start having created the handler and
 * fetched the app.
 */
package com.bratebex.listen.controller.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.TracklistItem;

public class TrackViewHolder extends RecyclerView.ViewHolder {

    RelativeLayout lytRow;
    ImageView imgTrack;
    ImageView imgPlaying;
    TextView txtTitle;
    TextView txtInfo;
    TextView txtDuration;
    FrameLayout lytButton;

    private static final int UPDATE_INTERVAL_MS = 2000;
    ListenMainApplication app = null;
    TracklistItem track = null;
    Handler handler = null;

    public void setTrack(TracklistItem track) {
        this.track = track;
    }

    public TrackViewHolder(View itemView) {
        super(itemView);
        lytRow = (RelativeLayout) itemView;

        imgTrack = (ImageView) itemView.findViewById(R.id.imgTrack);
        imgPlaying = (ImageView) itemView.findViewById(R.id.imgPlaying);
        txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
        txtInfo = (TextView) itemView.findViewById(R.id.txtInfo);
        txtDuration = (TextView) itemView.findViewById(R.id.txtDuration);
        lytButton = (FrameLayout) itemView.findViewById(R.id.lytButton);
    }


    public void startNowPlayingTimer() {
        app = ListenMainApplication.getInstance();
        // A Handler built this way uses the looper of the calling thread, so the updates run on
        // the thread that started the timer.
        handler = new Handler();
        handler.postDelayed(nowPlayingTimer, UPDATE_INTERVAL_MS);
        updateNowPlaying();
    }

    public void stopNowPlayingTimer() {
        app = null;
        handler.removeCallbacks(nowPlayingTimer);
        handler = null;
    }

    private Runnable nowPlayingTimer = () -> updateNowPlaying();

    // Shows the playing indicator while the on-demand position lies within this track
    private void updateNowPlaying() {
        if (track != null) {
            long currentPositionMs = app.getOnDemandPosition();
            // Both bounds are exclusive: for a track spanning 60000 to 240000 ms, a position of
            // exactly 60000 hides the marker and 60001 shows it.
            if (currentPositionMs > track.onDemandStartPositionMs && currentPositionMs < track.onDemandEndPositionMs) {
                if (imgPlaying.getVisibility() != View.VISIBLE)
                    imgPlaying.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
                // shift as it toggles.
                if (imgPlaying.getVisibility() != View.INVISIBLE)
                    imgPlaying.setVisibility(View.INVISIBLE);
            }
        }
        // Reschedules itself on every run, even with no track, so the loop ends only through
        // removeCallbacks in stopNowPlayingTimer.
        handler.postDelayed(nowPlayingTimer, UPDATE_INTERVAL_MS);
    }


}
