/*
 * Feeds a RecyclerView page from a list of PageItem entries. Each item's type picks a row layout
 * and holder, and the matching set method fills it in. Show and podcast rows load their images
 * with Glide and share one show-button listener. Each of those rows tags its button with its
 * PageItem, so the listener can tell which row was clicked. The two highlighted-list types nest a
 * horizontal RecyclerView, and a static counter keeps its scroll offset across rebinds. The very
 * first such bind in the process also plays a one-off scroll hint.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The listener is read at bind time, so it must be set before rows are bound; rows bound
     * earlier keep whatever listener was set when they were bound.
     */
    public void setShowButtonListener(View.OnClickListener showButtonListener) {
        this.showButtonListener = showButtonListener;
    }

    /**
     * Read at bind time like the show listener, so set it before the sign-in row is bound.
     */
    public void setSignInButtonListener(View.OnClickListener signInButtonListener) {
        this.signInButtonListener = signInButtonListener;
    }

    /**
     * Holds the list passed to the constructor itself, so changes made to that list by the caller
     * are seen here.
     */
    private ArrayList<PageItem> items = null;
    private View.OnClickListener showButtonListener;
    private View.OnClickListener signInButtonListener;
    private ListenMainApplication app;

    /**
     * Static, so it is shared by every ShowAdapter instance: once any highlighted list has been
     * bound, no later adapter in the same process plays the scroll hint again.
     */
    private static boolean showHighlightedAnim = true;

    // Horizontal scroll offset of the highlighted list, restored when the row is rebound
    private static int mScrollX = 0;
    /**
     * Adds horizontal dx from every highlighted list it is attached to into the shared static
     * offset, floored at zero; e.g. scrolling right 300 then left 500 gives -200, which is clamped
     * to 0.
     */
    private RecyclerView.OnScrollListener mTotalScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mScrollX += dx;
            if (mScrollX < 0)
                mScrollX = 0;
        }
    };

    /**
     * Serves both TITLE and TITLE_NO_PADDING; the two differ only in the inflated layout, so
     * binding treats them alike.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        TextView txtTitle;

        public TitleViewHolder(View itemView) {
            super(itemView);
            lytRow = (RelativeLayout) itemView;

            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }

    public static class SignInViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        TextView txtTitle;
        FrameLayout lytButton;

        public SignInViewHolder(View itemView) {
            super(itemView);
            lytRow = (CardView) itemView;

            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) itemView.findViewById(R.id.lytButton);
        }
    }

    public static class ShowViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgShowBack;
        ImageView imgShow;
        TextView txtTitle;
        FrameLayout lytButton;

        public ShowViewHolder(View itemView) {
            super(itemView);
            lytRow = (CardView) itemView;

            imgShowBack = (ImageView) itemView.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) itemView.findViewById(R.id.imgShow);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) itemView.findViewById(R.id.lytButton);
        }
    }

    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {
        LinearLayout lytRow;
        ImageView imgShowBack;
        ImageView imgShow;
        TextView txtTitle;
        FrameLayout lytButton;

        public ShowHighlightedViewHolder(View itemView) {
            super(itemView);
            lytRow = (LinearLayout) itemView;

            imgShowBack = (ImageView) itemView.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) itemView.findViewById(R.id.imgShow);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) itemView.findViewById(R.id.lytButton);
        }
    }

    public static class PodcastViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgShowBack;
        ImageView imgShow;
        TextView txtTitle;
        FrameLayout lytButton;

        public PodcastViewHolder(View itemView) {
            super(itemView);
            lytRow = (CardView) itemView;

            imgShowBack = (ImageView) itemView.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) itemView.findViewById(R.id.imgShow);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) itemView.findViewById(R.id.lytButton);
        }
    }

    /**
     * Its layout manager is created once per holder and reused across binds, while the inner
     * adapter is replaced on every bind.
     */
    public static class ShowHighlightedListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recItems;
        SpeedLinearLayoutManager highlightedItemsLayoutManager;
        ShowHighlightedAdapter showHighlightedAdapter;

        public ShowHighlightedListViewHolder(View itemView) {
            super(itemView);

            recItems = (RecyclerView) itemView.findViewById(R.id.recItems);
            highlightedItemsLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance());
            highlightedItemsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
    }

    public ShowAdapter(ArrayList<PageItem> pageItems) {
        items = pageItems;
        app = ListenMainApplication.getInstance();
    }

    /**
     * Each view type maps to one layout and holder; PODCAST and PODCAST_HIGHLIGHTED both inflate
     * row_podcast, and both list types share row_show_highlighted_list with the same holder. A
     * type not listed here yields null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PageItemType.TITLE.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_title, parent, false);
            return new TitleViewHolder(itemView);
        } else if (viewType == PageItemType.TITLE_NO_PADDING.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_title_no_padding, parent, false);
            return new TitleViewHolder(itemView);
        } else if (viewType == PageItemType.SIGN_IN_BUTTON.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_show_sign_in, parent, false);
            return new SignInViewHolder(itemView);
        } else if (viewType == PageItemType.SHOW.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_show, parent, false);
            return new ShowViewHolder(itemView);
        } else if (viewType == PageItemType.SHOW_HIGHLIGHTED.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_show_highlighted, parent, false);
            return new ShowHighlightedViewHolder(itemView);
        } else if (viewType == PageItemType.SHOW_HIGHLIGHTED_LIST.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_show_highlighted_list, parent, false);
            return new ShowHighlightedListViewHolder(itemView);
        } else if (viewType == PageItemType.PODCAST.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_podcast, parent, false);
            return new PodcastViewHolder(itemView);
        } else if (viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_podcast, parent, false);
            return new PodcastViewHolder(itemView);
        } else if (viewType == PageItemType.PODCAST_HIGHLIGHTED_LIST.getValue()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_show_highlighted_list, parent, false);
            return new ShowHighlightedListViewHolder(itemView);
        } else
            return null;
    }

    /**
     * The casts rely on onCreateViewHolder having built the holder for the same type that
     * getItemViewType reported for this position, so both branches must be kept in step when a
     * type is added.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final PageItem pageItem = items.get(position);
        switch (pageItem.type) {
            case TITLE:
            case TITLE_NO_PADDING:
                setTitle((TitleViewHolder) viewHolder, pageItem);
                break;
            case SIGN_IN_BUTTON:
                setSignInButton((SignInViewHolder) viewHolder, pageItem.title);
                break;
            case SHOW:
                setShow((ShowViewHolder) viewHolder, pageItem);
                break;
            case SHOW_HIGHLIGHTED:
                setShowHighlighted((ShowHighlightedViewHolder) viewHolder, pageItem);
                break;
            case SHOW_HIGHLIGHTED_LIST:
                setShowHighlightedList((ShowHighlightedListViewHolder) viewHolder, pageItem);
                break;
            case PODCAST:
            case PODCAST_HIGHLIGHTED:
                setPodcast((PodcastViewHolder) viewHolder, pageItem);
                break;
            case PODCAST_HIGHLIGHTED_LIST:
                setShowHighlightedList((ShowHighlightedListViewHolder) viewHolder, pageItem);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Exposes the item's column field to callers; binding does not use it.
     */
    public int getItemColumn(int position) {
        return items.get(position).column;
    }

    private void setTitle(TitleViewHolder viewHolder, PageItem pageItem) {
        viewHolder.txtTitle.setText(pageItem.title);
    }

    /**
     * The card colour follows the app background colour at each bind, and clicks are wired to the
     * title text rather than to the card.
     */
    private void setSignInButton(SignInViewHolder viewHolder, String title) {
        viewHolder.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());
        viewHolder.txtTitle.setText(title.trim());
        viewHolder.txtTitle.setOnClickListener(signInButtonListener);
    }

    private void setShow(ShowViewHolder viewHolder, PageItem pageItem) {
        String url = pageItem.show.getImageUrl();
        // With a null URL no load starts, and both image views are cleared of any earlier bind.
        if (url != null) {
            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.imgShow);
            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.imgShowBack);
        } else {
            GlideApp.with(app).clear(viewHolder.imgShow);
            GlideApp.with(app).clear(viewHolder.imgShowBack);
        }
        viewHolder.txtTitle.setText(pageItem.show.getTitle());
        viewHolder.txtTitle.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        // The tag carries the whole PageItem so the single shared listener can find out which show
        // the button belongs to.
        viewHolder.lytButton.setOnClickListener(showButtonListener);
        viewHolder.lytButton.setTag(pageItem);

        // The show title becomes the transition name for a shared-element transition, so two rows
        // with the same title would carry the same name.
        viewHolder.imgShowBack.setTransitionName(pageItem.show.getTitle());

        // The accessibility label comes from a language string whose #SHOW# placeholder is
        // replaced by the show title.
        String sContentDescription = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", pageItem.show.getTitle());
        viewHolder.lytButton.setContentDescription(sContentDescription);
    }

    /**
     * Same steps as setShow, but with the highlighted image URL and highlighted title for display;
     * the transition name and spoken label still use the plain title, and no text shadow is
     * applied.
     */
    private void setShowHighlighted(ShowHighlightedViewHolder viewHolder, PageItem pageItem) {
        String url = pageItem.show.getHighlightedImageUrl();
        if (url != null) {
            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.imgShow);
            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.imgShowBack);
        } else {
            GlideApp.with(app).clear(viewHolder.imgShow);
            GlideApp.with(app).clear(viewHolder.imgShowBack);
        }
        viewHolder.txtTitle.setText(pageItem.show.getHighlightedTitle());
        viewHolder.lytButton.setOnClickListener(showButtonListener);
        viewHolder.lytButton.setTag(pageItem);

        viewHolder.imgShowBack.setTransitionName(pageItem.show.getTitle());

        String sContentDescription = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", pageItem.show.getTitle());
        viewHolder.lytButton.setContentDescription(sContentDescription);
    }

    /**
     * Binds both podcast types exactly like setShowHighlighted, from the highlighted image and
     * title.
     */
    private void setPodcast(PodcastViewHolder viewHolder, PageItem pageItem) {
        String url = pageItem.show.getHighlightedImageUrl();
        if (url != null) {
            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.imgShow);
            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.imgShowBack);
        } else {
            GlideApp.with(app).clear(viewHolder.imgShow);
            GlideApp.with(app).clear(viewHolder.imgShowBack);
        }
        viewHolder.txtTitle.setText(pageItem.show.getHighlightedTitle());
        viewHolder.lytButton.setOnClickListener(showButtonListener);
        viewHolder.lytButton.setTag(pageItem);

        viewHolder.imgShowBack.setTransitionName(pageItem.show.getTitle());

        String sContentDescription = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", pageItem.show.getTitle());
        viewHolder.lytButton.setContentDescription(sContentDescription);
    }

    /**
     * The inner list is configured again on every bind because the holder may have been recycled
     * from another highlighted-list row.
     */
    private void setShowHighlightedList(final ShowHighlightedListViewHolder viewHolder, PageItem pageItem) {

        viewHolder.recItems.setHasFixedSize(true);
        // With nested scrolling off, the horizontal list does not hand its scroll gestures on to
        // the enclosing page.
        viewHolder.recItems.setNestedScrollingEnabled(false);
        viewHolder.recItems.setLayoutManager(viewHolder.highlightedItemsLayoutManager);
        // Replaces any earlier listener on this view, so only the shared counter is fed.
        viewHolder.recItems.setOnScrollListener(mTotalScrollListener);

        viewHolder.showHighlightedAdapter = new ShowHighlightedAdapter(pageItem.highlightedItems);
        viewHolder.showHighlightedAdapter.setShowButtonListener(showButtonListener);
        viewHolder.recItems.setAdapter(viewHolder.showHighlightedAdapter);

        // The flag is cleared before the delayed scroll runs, so a second bind within the
        // one-second delay already takes the restore branch.
        if (showHighlightedAnim) {
            // First bind only: start one item in and scroll back to hint that the list scrolls
            viewHolder.highlightedItemsLayoutManager.scrollToPosition(1);
            showHighlightedAnim = false;
            viewHolder.recItems.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewHolder.recItems.smoothScrollToPosition(0);
                }
            }, 1000);
        } else {
            // Posted so it runs after the inner list has laid out the new adapter's items;
            // scrolling before any items are laid out would move nothing.
            viewHolder.recItems.post(new Runnable() {
                @Override
                public void run() {
                    // The offset is read and zeroed before scrollBy because scrollBy fires
                    // onScrolled, which adds the same dx back; e.g. with 300 saved, zeroing then
                    // scrolling by 300 leaves the counter at 300 rather than 600.
                    int scrollX = mScrollX;
                    mScrollX = 0;
                    viewHolder.recItems.scrollBy(scrollX, 0);
                }
            });
        }
    }
}
