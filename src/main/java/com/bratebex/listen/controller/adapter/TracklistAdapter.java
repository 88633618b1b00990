/*
 * Shows a tracklist in a RecyclerView through ListAdapter, which diffs each submitted list with
 * TracklistDiffCallback and dispatches the changes. Every row is a TrackViewHolder filled with the
 * track's image, title, artist and start time. Each holder's now-playing timer runs only while its
 * view is attached to the window. The adapter remembers the RecyclerView it is attached to, so
 * that one second after every list change it can scroll smoothly back to the top.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.TracklistItem;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.TracklistDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class TracklistAdapter extends ListAdapter<TracklistItem, RecyclerView.ViewHolder> {

    public void setAudibleButtonListener(View.OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    private ListenMainApplication app = ListenMainApplication.getInstance();
    private View.OnClickListener audibleButtonListener;
    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView; while it is null,
     * list changes trigger no scroll.
     */
    private RecyclerView recItems;

    private static final int AUDIBLE_TYPE = 0;

    public TracklistAdapter() {
        super(new TracklistDiffCallback());
    }

    @Override
    public void onCurrentListChanged(@NonNull List<TracklistItem> previousList, @NonNull List<TracklistItem> currentList) {
        if (recItems == null)
            return;
        recItems.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the adapter may be detached during the
                // one-second delay.
                if (recItems != null)
                    recItems.getLayoutManager().smoothScrollToPosition(recItems, new RecyclerView.State(), 0);
            }
        }, 1000);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // getItemViewType always returns AUDIBLE_TYPE, so the null branch is not reached.
        if (viewType == AUDIBLE_TYPE) {
            View trackLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_track, parent, false);

            return new TrackViewHolder(trackLayout);
        } else
            return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final TracklistItem tracklistItem = getItem(position);
        setTrack((TrackViewHolder) viewHolder, tracklistItem);
    }

    @Override
    public int getItemViewType(int position) {
        return AUDIBLE_TYPE;
    }

    /**
     * RecyclerView binds a holder before attaching it, so the track is already set when the
     * timer's immediate first update runs.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        ((TrackViewHolder) viewHolder).startNowPlayingTimer();
    }

    /**
     * Stopping on detach keeps holders that are off screen or waiting for reuse from polling.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        ((TrackViewHolder) viewHolder).stopNowPlayingTimer();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recItems = null;
    }

    /**
     * Glide centre-crops the image to the view and then rounds its corners with a 16 px radius.
     * The title is trimmed, the artist is shown as given, and the item is handed to the holder for
     * the now-playing check.
     */
    private void setTrack(TrackViewHolder viewHolder, TracklistItem item) {
        final String url = item.nowPlayingSmallImage;
        GlideApp.with(app)
                .load(url)
                .transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(16)))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.imgTrack);
        viewHolder.txtTitle.setText(item.nowPlayingTrack.trim());
        viewHolder.txtInfo.setText(item.nowPlayingArtist);
        viewHolder.txtDuration.setText(item.getStartHoursMinsSecs());
        viewHolder.setTrack(item);
    }

}
