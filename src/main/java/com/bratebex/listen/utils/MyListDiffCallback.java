/*
 * DiffUtil callback for on-demand list items. areContentsTheSame delegates to areItemsTheSame, so
 * AudibleOnDemandItem.equals decides both answers, and the instanceof tests are false only for
 * null arguments.
 */
package com.bratebex.listen.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.AudibleOnDemandItem;

public class MyListDiffCallback extends DiffUtil.ItemCallback<AudibleOnDemandItem> {
    @Override
    public boolean areItemsTheSame(@NonNull AudibleOnDemandItem audibleOnDemandItem, @NonNull AudibleOnDemandItem t1) {
        return audibleOnDemandItem instanceof  AudibleOnDemandItem && t1 instanceof AudibleOnDemandItem && audibleOnDemandItem.equals(t1);
    }

    @Override
    public boolean areContentsTheSame(@NonNull AudibleOnDemandItem audibleOnDemandItem, @NonNull AudibleOnDemandItem t1) {
        return areItemsTheSame(audibleOnDemandItem, t1);
    }
}
