/*
 * Displays one on-demand item as a row and, while its timer runs, refreshes a progress bar and a
 * localized "time left" label once a second. The data comes from the playback info the application
 * holds under the item's id. A caller first hands over the item with setAudible.
 * startProgressTimer then fetches the application, creates a Handler and tints the bar, and every
 * updateProgress call schedules the next tick, so the loop runs until stopProgressTimer removes
 * the pending callback. The view writes go through prgListen.post and are skipped when the value
 * shown is already current.
 */
package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.renvolia.framework.player.OnDemandInfo;

public class AudibleViewHolder extends RecyclerView.ViewHolder {

    RelativeLayout lytRow;

    ImageView imgAudible;
    ImageView btnDelete;
    TextView txtTitle;
    TextView txtInfo;
    TextView txtDate;
    ProgressBar prgListen;
    FrameLayout lytButton;

    ListenMainApplication app = null;
    AudibleOnDemandItem audible = null;

    Handler handler = null;
    /**
     * Kept as a single instance because Handler.removeCallbacks in stopProgressTimer only cancels
     * posts of this exact runnable.
     */
    private Runnable progressTimer = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public AudibleViewHolder(View view) {
        super(view);

        lytRow  = (RelativeLayout) view;

        imgAudible = view.findViewById(R.id.imgAudible);
        btnDelete = view.findViewById(R.id.btnDelete);
        txtTitle = view.findViewById(R.id.txtTitle);
        txtInfo = view.findViewById(R.id.txtInfo);
        txtDate = view.findViewById(R.id.txtDate);
        prgListen = view.findViewById(R.id.prgListen);
        lytButton = view.findViewById(R.id.lytButton);
    }

    public void setAudible(AudibleOnDemandItem audible) {
        this.audible = audible;
    }

    /**
     * app must be assigned here before updateProgress runs, because updateProgress reads it
     * without its own lookup.
     */
    public void startProgressTimer() {
        app = ListenMainApplication.getInstance();
        handler = new Handler();
        handler.postDelayed(progressTimer, 1000);
        prgListen.setProgressTintList(ColorStateList.valueOf(app.getAppColor()));
        updateProgress();
    }

    /**
     * Clears app and handler so the next startProgressTimer builds fresh ones. It dereferences
     * handler, so it must only follow a startProgressTimer call.
     */
    public void stopProgressTimer() {
        app = null;
        handler.removeCallbacks(progressTimer);
        handler = null;
    }

    private void updateProgress() {
        // With no item set, nothing is shown, but the tick is still rescheduled below.
        if (audible != null) {
            final OnDemandInfo info = app.getOnDemandInfo(String.valueOf(audible.id));

            int progress = 0;
            int duration = 0;
            int position = 0;

            if ((info != null)&&(info.duration > 0)) {
                // Integer percentage, for example position 49000 of duration 50000 gives 98, which
                // the rule below turns into 100.
                progress = info.position * 100 / info.duration;
                // Treat nearly finished episodes as complete
                if (progress >= 98) {
                    progress = 100;
                }
                duration = info.duration;
                position = info.position;
            }

            // Final copies are needed because the anonymous Runnable below can only capture
            // effectively final locals, and these were reassigned.
            final int finalProgress = progress;
            final int finalDuration = duration;
            final int finalPosition = position;

            prgListen.post(new Runnable() {
                @Override
                public void run() {
                    if (prgListen.getProgress() != finalProgress) {
                        prgListen.setProgress(finalProgress);
                    }
                    // The difference is divided by 1000 before formatting as seconds. With no info
                    // both values stay 0, so secs is 0 and the label reads as one minute left.
                    String remainingText = getTimeLeftHoursMins( (finalDuration - finalPosition) / 1000);
                    if (!remainingText.equals(txtInfo.getText().toString())) {
                        txtInfo.setText(remainingText);
                    }
                    // Expired items hide the bar completely instead of showing a stale percentage.
                    prgListen.setVisibility((audible.isExpired()) ? View.GONE : View.VISIBLE);
                }
            });
        }

        // Reposting on every call is what keeps the once-a-second loop alive.
        handler.postDelayed(progressTimer, 1000);
    }

    /**
     * Builds "<n> <unit> ... <left>" from language strings, choosing singular or plural per count.
     * For example, 5430 secs gives totalMins 90, which is hours 1 and mins 30, so the hour and
     * minutes branch applies.
     */
    private String getTimeLeftHoursMins(int secs) {
        final int MINUTE = 60;

        int totalMins = secs / 60;
        int hours = totalMins / 60;
        int mins = totalMins % 60;

        // Any value under a minute, including 0 or negative, is shown as one minute rather than
        // zero.
        if (secs < MINUTE) {
            return String.format("1 %s %s", ListenMainApplication.getInstance().getLanguageString("time_minute"), ListenMainApplication.getInstance().getLanguageString("time_left"));
        } else if (mins == 0) {
            if (hours == 1) {
                return String.format("%d %s %s", hours, ListenMainApplication.getInstance().getLanguageString("time_hour"), ListenMainApplication.getInstance().getLanguageString("time_left"));
            }
            return String.format("%d %s %s", hours, ListenMainApplication.getInstance().getLanguageString("time_hours"), ListenMainApplication.getInstance().getLanguageString("time_left"));
        } else if (hours == 0) {
            if (mins == 1) {
                return String.format("1 %s %s", ListenMainApplication.getInstance().getLanguageString("time_minute"), ListenMainApplication.getInstance().getLanguageString("time_left"));
            }
            return String.format("%d %s %s", mins, ListenMainApplication.getInstance().getLanguageString("time_minutes"), ListenMainApplication.getInstance().getLanguageString("time_left"));
        } else if (hours == 1) {
            if (mins == 1) {
                return String.format("1 %s %s %s", ListenMainApplication.getInstance().getLanguageString("time_hour"), ListenMainApplication.getInstance().getLanguageString("time_minute"), ListenMainApplication.getInstance().getLanguageString("time_left"));
            }
            return String.format("%d %s %d %s %s", hours, ListenMainApplication.getInstance().getLanguageString("time_hour"), mins, ListenMainApplication.getInstance().getLanguageString("time_minutes"), ListenMainApplication.getInstance().getLanguageString("time_left"));
        }

        // Two or more hours with leftover minutes. Only the minute word still depends on its
        // count, for example 7260 secs gives 2 hours and 1 minute.
        return String.format("%d %s %d %s %s", hours, ListenMainApplication.getInstance().getLanguageString("time_hours"), mins, ListenMainApplication.getInstance().getLanguageString(mins == 1 ? "time_minute" : "time_minutes"), ListenMainApplication.getInstance().getLanguageString("time_left"));
    }
}
