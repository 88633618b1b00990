/*
 * Builds the now-playing page's list of mixed rows: audio items, sign-in and view-all buttons, a
 * loading line and two sizes of divider. Each PageItem's type value serves as the view type, so
 * onCreateViewHolder picks a layout and holder from it and onBindViewHolder casts back to the
 * matching holder; divider rows are inflated but never bound. The list passed to the constructor
 * is kept by reference, so its owner must notify the adapter after changing it. Click listeners
 * and the station colour are read at bind time and must be set before rows are bound.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class NowPlayingAudiblesAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Fields
    private ArrayList<PageItem> items;
    private ListenMainApplication app;
    private OnClickListener audibleButtonListener;
    private OnClickListener viewAllButtonListener;
    private OnClickListener signInButtonListener;
    /**
     * The default 0 is transparent black, which darkenColor turns into opaque black.
     */
    private int stationColor = 0;

    // Getters / setters
    public void setAudibleButtonListener(OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    public void setViewAllButtonListener(OnClickListener viewAllButtonListener) {
        this.viewAllButtonListener = viewAllButtonListener;
    }

    public void setSignInButtonListener(OnClickListener signInButtonListener) {
        this.signInButtonListener = signInButtonListener;
    }

    public void setStationColor(int stationColor) {
        this.stationColor = stationColor;
    }

    // ViewHolder classes

    // Audible row
    public static class AudibleViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgAudible;
        TextView txtTitle;
        TextView txtInfo;
        FrameLayout lytButton;

        /**
         * The root view is cast to CardView, so the row layout's root must be a CardView or
         * construction throws.
         */
        public AudibleViewHolder(View v) {
            super(v);

            lytRow = (CardView) v;
            imgAudible = (ImageView) v.findViewById(R.id.imgAudible);
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            txtInfo = (TextView) v.findViewById(R.id.txtInfo);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    // View all row
    public static class ViewAllButtonViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;

        public ViewAllButtonViewHolder(View v) {
            super(v);

            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        }
    }

    // Sign in row
    public static class SignInViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        TextView txtTitle;
        FrameLayout lytButton;

        /**
         * Like the audible row, this holder needs a CardView as the layout root.
         */
        public SignInViewHolder(View v) {
            super(v);

            lytRow = (CardView) v;
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    // Loading related
    public static class LoadingRelatedViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;

        public LoadingRelatedViewHolder(View v) {
            super(v);

            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        }
    }

    // Divider row
    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View v) {
            super(v);
        }
    }

    // Constructor
    public NowPlayingAudiblesAdapter(ArrayList<PageItem> items) {
        this.items = items;

        // Define app reference
        app = ListenMainApplication.getInstance();
    }

    // Overridden methods
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch must return the holder type that onBindViewHolder casts to for the same
        // PageItemType.
        if (viewType == PageItemType.AUDIBLE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_now_playing_audible, parent, false);
            return new AudibleViewHolder(view);
        } else if (viewType == PageItemType.SIGN_IN_BUTTON.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_now_playing_sign_in, parent, false);
            return new SignInViewHolder(view);
        } else if (viewType == PageItemType.VIEW_ALL_BUTTON.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_now_playing_view_all, parent, false);
            return new ViewAllButtonViewHolder(view);
        } else if (viewType == PageItemType.LOADING_RELATED.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_now_playing_loading, parent, false);
            return new LoadingRelatedViewHolder(view);
        } else if (viewType == PageItemType.LARGE_DIVIDER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_now_playing_large_divider, parent, false);
            return new DividerViewHolder(view);
        } else if (viewType == PageItemType.VERY_LARGE_DIVIDER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_now_playing_very_large_divider, parent, false);
            return new DividerViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageItem item = items.get(position);

        // The two divider types have no case here and keep their layout as inflated.
        switch (item.type) {
            case AUDIBLE:
                setAudible((AudibleViewHolder) holder, item.audible);
                break;
            case VIEW_ALL_BUTTON:
                setViewAllButton((ViewAllButtonViewHolder) holder, item.title);
                break;
            case SIGN_IN_BUTTON:
                setSignInButton((SignInViewHolder) holder, item.title);
                break;
            case LOADING_RELATED:
                setLoadingRelated((LoadingRelatedViewHolder) holder, item.title);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's integer value doubles as the RecyclerView view type that onCreateViewHolder
        // compares against.
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Private methods

    // Set audible display
    private void setAudible(AudibleViewHolder holder, AudibleItem item) {
        // The card uses a darker shade of the station colour, not the colour itself.
        holder.lytRow.setCardBackgroundColor(darkenColor(stationColor));

        String imageUrl = item.getImageUrl();
        // With no URL, the pending load is cleared and the image is blanked, so a recycled holder
        // does not keep another item's artwork.
        if (imageUrl != null) {
            GlideApp.with(app)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgAudible);
        } else {
            GlideApp.with(app).clear(holder.imgAudible);
            holder.imgAudible.setImageBitmap(null);
        }

        holder.txtTitle.setText(item.title.trim());
        holder.txtInfo.setText(item.getInfo());
        holder.lytButton.setOnClickListener(audibleButtonListener);
        // The tag lets the shared listener tell which item was tapped.
        holder.lytButton.setTag(item);

        String contentDescription = app.getLanguageString("access_now_playing_audible_button").replace("#TITLE#", item.title);
        holder.lytButton.setContentDescription(contentDescription);
    }

    // Set view all display
    private void setViewAllButton(ViewAllButtonViewHolder holder, String title) {
        holder.txtTitle.setText(title.trim());
        // The listener is attached to the title text, not to the whole row.
        holder.txtTitle.setOnClickListener(viewAllButtonListener);
    }

    // Set sign in row display
    private void setSignInButton(SignInViewHolder holder, String title) {
        // Sign-in rows use the same darkened card colour as audible rows.
        holder.lytRow.setCardBackgroundColor(darkenColor(stationColor));
        holder.txtTitle.setText(title.trim());
        holder.txtTitle.setOnClickListener(signInButtonListener);
    }

    // Set loading related display
    private void setLoadingRelated(LoadingRelatedViewHolder holder, String title) {
        holder.txtTitle.setText(title.trim());
    }

    // Utils
    protected int darkenColor(int color)
    {
        // Scales the HSV value (brightness) by 0.8 and keeps hue and saturation, so pure red
        // 0xFFFF0000 becomes 0xFFCC0000. HSVToColor without an alpha argument returns an opaque
        // colour, so any alpha in the input is dropped.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }
}
