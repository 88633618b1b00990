/*
 * DiffUtil callback for home page items. Both checks use PageItem.equals, so an item whose equals
 * result changes is diffed as removed and re-inserted, never as updated.
 */
package com.bratebex.listen.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.PageItem;

public class HomeDiffCallback extends DiffUtil.ItemCallback<PageItem> {
    @Override
    public boolean areItemsTheSame(@NonNull PageItem pageItem, @NonNull PageItem t1) {
        return pageItem instanceof PageItem && t1 instanceof PageItem && pageItem.equals(t1);
    }

    @Override
    public boolean areContentsTheSame(@NonNull PageItem pageItem, @NonNull PageItem t1) {
        return areItemsTheSame(pageItem, t1);
    }
}
