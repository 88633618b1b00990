package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

/**
 * The horizontal list of highlighted shows or podcasts inside a page list. Each show's button is
 * tagged with its PageItem for the shared show listener; divider items are gaps.
 */
public class ShowHighlightedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Fields
    private ArrayList<PageItem> items;
    private ListenMainApplication app;
    private View.OnClickListener showButtonListener;

    // Setters
    public void setShowButtonListener(View.OnClickListener showButtonListener) {
        this.showButtonListener = showButtonListener;
    }

    // ViewHolder classes

    // Highlighted show or podcast
    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {
        ImageView imgShowBack;
        ImageView imgShow;
        TextView txtTitle;
        FrameLayout lytButton;

        public ShowHighlightedViewHolder(View v) {
            super(v);

            imgShowBack = (ImageView) v.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) v.findViewById(R.id.imgShow);
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    // Divider
    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View v) {
            super(v);
        }
    }

    // Constructor
    public ShowHighlightedAdapter(ArrayList<PageItem> highlightedItems) {
        this.items = highlightedItems;

        app = ListenMainApplication.getInstance();
    }

    // Overridden methods
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast, parent, false);
            return new ShowHighlightedViewHolder(view);
        } else if (viewType == PageItemType.SHOW_HIGHLIGHTED.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted, parent, false);
            return new ShowHighlightedViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_divider, parent, false);
        return new DividerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageItem item = items.get(position);

        // Divider rows carry no data and need no binding.
        if (holder instanceof ShowHighlightedViewHolder)
            setShowHighlighted((ShowHighlightedViewHolder) holder, item);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    // Private methods

    /**
     * The highlighted image and title are shown; the plain title names the shared element and
     * goes into the accessibility text.
     */
    private void setShowHighlighted(ShowHighlightedViewHolder holder, PageItem item) {
        String url = item.show.getHighlightedImageUrl();
        if (url != null) {
            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShow);
            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShowBack);
        } else {
            GlideApp.with(app).clear(holder.imgShow);
            GlideApp.with(app).clear(holder.imgShowBack);
        }
        holder.txtTitle.setText(item.show.getHighlightedTitle());
        holder.lytButton.setOnClickListener(showButtonListener);
        holder.lytButton.setTag(item);

        holder.imgShowBack.setTransitionName(item.show.getTitle());

        String contentDescription = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        holder.lytButton.setContentDescription(contentDescription);
    }
}
