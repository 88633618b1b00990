/*
 * DiffUtil callback for tracklist rows. Identity and contents both come down to
 * TracklistItem.equals, so any change that equals detects is handled as a removal plus an
 * insertion rather than an in-place update.
 */
package com.bratebex.listen.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.TracklistItem;

public class TracklistDiffCallback extends DiffUtil.ItemCallback<TracklistItem> {
    @Override
    public boolean areItemsTheSame(@NonNull TracklistItem tracklistItem, @NonNull TracklistItem t1) {
        return tracklistItem instanceof TracklistItem && t1 instanceof TracklistItem && tracklistItem.equals(t1);
    }

    @Override
    public boolean areContentsTheSame(@NonNull TracklistItem tracklistItem, @NonNull TracklistItem t1) {
        return areItemsTheSame(tracklistItem, t1);
    }
}
