/*
 * Feeds a promo carousel that looks endless: the adapter reports the item list a thousand times
 * over and maps every position back to an item with modulo. Promo rows load the block's
 * highlighted image and wire a promo tap and a close button, both tagged with the block so that
 * shared listeners know which promo was used; divider rows are only inflated. Listeners are read
 * at bind time, and the list is kept by reference.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class PromoTopAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Fields
    private static final int MULTIPLIER = 1000;
    private ArrayList<PageItem> items;
    private ListenMainApplication app;
    private OnClickListener promoButtonListener;
    private OnClickListener promoTopCloseButtonListener;

    // Setters
    public void setPromoButtonListener(OnClickListener promoButtonListener) {
        this.promoButtonListener = promoButtonListener;
    }

    public void setPromoTopCloseButtonListener(OnClickListener promoTopCloseButtonListener) {
        this.promoTopCloseButtonListener = promoTopCloseButtonListener;
    }

    // ViewHolder classes

    // Promo top row
    public static class PromoTopViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        ImageButton btnClose;
        ImageView imgPromo;
        FrameLayout lytButton;

        public PromoTopViewHolder(View v) {
            super(v);

            lytRow = (RelativeLayout) v;
            btnClose = (ImageButton) v.findViewById(R.id.btnClose);
            imgPromo = (ImageView) v.findViewById(R.id.imgPromo);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    // Divider row
    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View v) {
            super(v);
        }
    }

    // Constructor
    public PromoTopAdapter(ArrayList<PageItem> items) {
        this.items = items;

        // Define app reference
        app = ListenMainApplication.getInstance();
    }

    // Overridden methods
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch must return the holder type that onBindViewHolder casts to for that
        // PageItemType.
        if (viewType == PageItemType.PROMO_TOP.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promo_top, parent, false);
            return new PromoTopViewHolder(view);
        } else if (viewType == PageItemType.SHOW_HIGHLIGHTED_DIVIDER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_divider, parent, false);
            return new DividerViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Modulo maps the repeated position back to a real item; an empty list reports zero items,
        // so RecyclerView never binds with size 0.
        PageItem item = items.get(position % items.size());

        // Divider rows have no case and are left as inflated.
        switch (item.type) {
            case PROMO_TOP:
                setPromoTop((PromoTopViewHolder) holder, item);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must use the same modulo mapping as onBindViewHolder so that each position's view type
        // matches the item bound there.
        return items.get(position % items.size()).type.getValue();
    }

    @Override
    public int getItemCount() {
        // Items repeat so the list appears endless
        return items.size() * MULTIPLIER;
    }

    // Private methods

    // Set promo top row
    private void setPromoTop(PromoTopViewHolder holder, PageItem item) {
        String imageUrl = item.block.getHighlightedImageUrl();
        if (imageUrl != null) {
            GlideApp.with(app)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgPromo);
        } else {
            // Clearing stops a recycled holder from showing another promo's image.
            GlideApp.with(app).clear(holder.imgPromo);
        }

        holder.lytButton.setOnClickListener(promoButtonListener);
        holder.lytButton.setTag(item.block);
        holder.btnClose.setOnClickListener(promoTopCloseButtonListener);
        // Both buttons carry the same block, so the close listener can tell which promo to
        // dismiss.
        holder.btnClose.setTag(item.block);

        // The label comes from the localized strings, with #TITLE# replaced by the block's title.
        String contentDescription = app.getLanguageString("access_home_promo_button", "access_suffix_button").replace("#TITLE#", item.block.title);
        holder.lytButton.setContentDescription(contentDescription);
    }
}
