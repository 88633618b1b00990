/*
 * Turns a list of PageItems into a show page made of a header image with a share button, a
 * description, sign-in and load-more buttons, a horizontal season selector and episode rows.
 * getItemViewType returns each item's type value, onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder casts the holder by the same type before calling one set*
 * method, so the type-to-holder pairs in both places must agree. The owner registers click
 * listeners and the season and numbering settings before binding, and these are shared by all
 * rows. Episode rows run a one-second refresh timer from attach to detach.
 */
package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class AudiblesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ListenMainApplication app;

    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener seasonSelectedListener;
    private View.OnClickListener shareShowButtonListener;
    private View.OnClickListener signInButtonListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener loadMoreButtonListener;
    private SeasonsAdapter seasonsAdapter;
    private LinearLayoutManager seasonsLayoutManager;
    /**
     * Passed to each SeasonsAdapter built in setSeasonsTab. A change only reaches the screen when
     * the season tab row is bound again.
     */
    private int currentSeason = 0;
    /**
     * When true, episode titles get their episode number as a prefix, for example "3. Pilot".
     */
    private boolean showEpisodeNumbers = false;

    /**
     * Held by reference, so an owner that changes this list must notify the adapter for the rows
     * to follow.
     */
    private ArrayList<PageItem> items;

    public AudiblesAdapter(ArrayList<PageItem> audibles) {
        this.items = audibles;
        app = ListenMainApplication.getInstance();
    }

    public void setAudibleButtonListener(View.OnClickListener listener) {
        this.audibleButtonListener = listener;
    }

    public void setSeasonButtonListener(View.OnClickListener listener) {
        this.seasonSelectedListener = listener;
    }

    public void setPlayButtonListener(View.OnClickListener listener) {
        this.playButtonListener = listener;
    }

    public void setSignInButtonListener(View.OnClickListener listener) {
        this.signInButtonListener = listener;
    }

    public void setShareButtonListener(View.OnClickListener listener) {
        this.shareShowButtonListener = listener;
    }

    public void setLoadMoreButtonListener(View.OnClickListener listener) {
        this.loadMoreButtonListener = listener;
    }

    public void setCurrentSeason(int season) {
        currentSeason = season;
    }

    public void setShowEpisodeNumbers(boolean showNumbers) {
        showEpisodeNumbers = showNumbers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // LOAD_MORE_BUTTON and SIGN_IN_BUTTON inflate different layouts but share
        // ButtonViewHolder. Only the listener attached during binding tells them apart.
        if (viewType == PageItemType.DIVIDER.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_divider, parent, false);
            return new DividerViewHolder(view);
        }
        else if (viewType == PageItemType.LOAD_MORE_BUTTON.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_load_more, parent, false);
            return new AudiblesAdapter.ButtonViewHolder(view);
        }
        else if (viewType == PageItemType.AUDIBLE.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_audible, parent, false);
            return new AudiblesAdapter.AudibleViewHolder(view);
        }
        else if (viewType == PageItemType.IMAGE.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_image, parent, false);
            return new AudiblesAdapter.ImageViewHolder(view);
        }
        else if (viewType == PageItemType.DESCRIPTION.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_description, parent, false);
            return new AudiblesAdapter.DescriptionViewHolder(view);
        }
        else if (viewType == PageItemType.SEASONS_TAB.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_season_tab, parent, false);
            return new AudiblesAdapter.SeasonsTabViewHolder(view);
        }
        else if (viewType == PageItemType.SIGN_IN_BUTTON.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_sign_in, parent, false);
            return new AudiblesAdapter.ButtonViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // DIVIDER has no case below, so a divider row stays exactly as inflated.
        final PageItem item = items.get(position);

        switch(item.type) {
            case IMAGE:
                setImage( (ImageViewHolder) holder, item);
                break;

            case DESCRIPTION:
                setDescription( (DescriptionViewHolder) holder, item);
                break;

            case SIGN_IN_BUTTON:
                setSignInButton( (ButtonViewHolder) holder, item.title);
                break;

            case SEASONS_TAB:
                setSeasonsTab( (SeasonsTabViewHolder) holder, item);
                break;

            case AUDIBLE:
                setAudible( (AudibleViewHolder) holder, item);
                break;

            case LOAD_MORE_BUTTON:
                setLoadMoreButton( (ButtonViewHolder) holder, item.title);
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Starting the timer on attach rather than on bind limits the per-second refresh to rows
        // that are actually on screen.
        if (holder instanceof AudiblesAdapter.AudibleViewHolder) {
            ((AudiblesAdapter.AudibleViewHolder) holder).startProgressTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Pairs with the attach call, so a recycled or scrolled-away row stops posting ticks.
        if (holder instanceof AudiblesAdapter.AudibleViewHolder) {
            ((AudiblesAdapter.AudibleViewHolder) holder).stopProgressTimer();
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

    private void setImage(ImageViewHolder holder, PageItem item) {
        String url = item.show.getImageUrl();
        // The "http" prefix check also accepts https. For any other value the ImageView is left
        // untouched.
        if ((url != null)&&(url.startsWith("http"))) {
            GlideApp.with(app)
                    .load(item.show.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShow);
        }

        // Every header shares the one share listener set by the owner.
        holder.btnShare.setOnClickListener(shareShowButtonListener);
        holder.imgShow.setContentDescription(item.show.title);
    }

    private void setSignInButton(ButtonViewHolder holder, String title) {
        holder.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());
        holder.txtTitle.setText(title.trim());

        holder.txtTitle.setOnClickListener(signInButtonListener);
    }

    /**
     * A new layout manager and SeasonsAdapter are created on each bind, and the fields are
     * replaced, so they always refer to the most recently bound tab row.
     */
    private void setSeasonsTab(SeasonsTabViewHolder holder, PageItem item) {
        Log.d("AUD setSeasonsTab()");

        holder.recSeasons.setHasFixedSize(false);
        holder.recSeasons.setNestedScrollingEnabled(false);
        seasonsLayoutManager = new LinearLayoutManager(app);
        seasonsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        holder.recSeasons.setLayoutManager(seasonsLayoutManager);
        // The owner's season listener is handed to the inner adapter, so season clicks go straight
        // to it.
        seasonsAdapter = new SeasonsAdapter(item.seasonNumbers, seasonSelectedListener);
        seasonsAdapter.setCurrentSeason(currentSeason);
        holder.recSeasons.setAdapter(seasonsAdapter);
    }

    private void setDescription(DescriptionViewHolder holder, PageItem item) {
        holder.txtShowDescription.setText(item.show.getDescription());
    }

    private void setAudible(AudibleViewHolder holder, PageItem item) {
        holder.setAudible(item.audible);
        if (showEpisodeNumbers) {
            // For example, episode number 3 and title " Pilot " produce "3. Pilot", because trim
            // runs only on the title.
            holder.txtTitle.setText(item.audible.podcastEpisode.podcastEpisodeNumber + ". " + item.audible.title.trim());
        }
        else {
            holder.txtTitle.setText(item.audible.title.trim());
        }
        // Set once per bind. The nested holder's timer refreshes only the play icon and the bar,
        // not this text.
        holder.txtInfo.setText(item.audible.getInfo());

        // The tag carries the item so that the shared play listener can tell which row was tapped.
        // lytButton is tagged the same way below.
        holder.imgPlay.setTag(item.audible);
        holder.imgPlay.setOnClickListener(playButtonListener);
        Log.d("STATE " + item.audible.title + ": " + app.isAudiblePlaying(item.audible));
        // Sets the initial icon. From then on the timer re-checks the playing state every tick.
        if (app.isAudiblePlaying(item.audible)) {
            holder.imgPlay.setImageResource(R.drawable.pause_small);
        }
        else {
            holder.imgPlay.setImageResource(R.drawable.play_small);
        }

        final OnDemandInfo info = app.getOnDemandInfo(String.valueOf(item.audible.getId()));

        int progress = 0;
        if ((info != null) && (info.duration > 0)) {
            // Uses the same percentage and 98-to-100 rounding as the timer, so the first frame
            // matches later updates.
            progress = info.position * 100 / info.duration;
            // Treat nearly finished episodes as complete
            if (progress >= 98) {
                progress = 100;
            }
        }

        holder.prgListen.setProgress(progress);

        holder.lytButton.setOnClickListener(audibleButtonListener);
        holder.lytButton.setTag(item.audible);

        // The language string contains a #TITLE# placeholder that is swapped for the item's title
        // to form the accessibility label.
        String desc = app.getLanguageString("access_audibles_audible_button", "access_suffix_button");
        desc = desc.replace("#TITLE#", item.audible.title);
        holder.lytButton.setContentDescription(desc);
        // Picked to match the icon chosen above, so spoken labels say pause while the item plays
        // and play otherwise.
        if (app.isAudiblePlaying(item.audible)) {
            desc = app.getLanguageString("access_audibles_pause_button", "access_suffix_button");
            desc = desc.replace("#TITLE#", item.audible.title);
            holder.imgPlay.setContentDescription(desc);
        }
        else {
            desc = app.getLanguageString("access_audibles_play_button", "access_suffix_button");
            desc = desc.replace("#TITLE#", item.audible.title);
            holder.imgPlay.setContentDescription(desc);
        }
    }

    private void setLoadMoreButton(ButtonViewHolder holder, String title) {
        holder.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());
        holder.txtTitle.setText(title.trim());

        holder.txtTitle.setOnClickListener(loadMoreButtonListener);
    }

    /**
     * Episode row holder used by this adapter. While attached, its timer keeps the play/pause icon
     * and the progress bar in step with playback.
     */
    public static class AudibleViewHolder extends RecyclerView.ViewHolder {

        ListenMainApplication app = null;
        AudibleItem audible = null;

        RelativeLayout lytRow;

        ImageView imgPlay;
        TextView txtTitle;
        TextView txtInfo;
        ProgressBar prgListen;
        FrameLayout lytButton;

        Handler handler = null;
        private Runnable progressTimer = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        public AudibleViewHolder(View view) {
            super(view);

            lytRow  = (RelativeLayout) view;

            imgPlay = view.findViewById(R.id.imgPlay);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtInfo = view.findViewById(R.id.txtInfo);
            prgListen = view.findViewById(R.id.prgListen);
            lytButton = view.findViewById(R.id.lytButton);
        }

        public void setAudible(AudibleItem audible) {
            this.audible = audible;
        }

        /**
         * app is assigned before the first updateProgress. Its null check treats a null app as
         * "timer stopped".
         */
        public void startProgressTimer() {
            app = ListenMainApplication.getInstance();
            handler = new Handler();
            handler.postDelayed(progressTimer, 1000);
            prgListen.setProgressTintList(ColorStateList.valueOf(app.getAppColor()));
            updateProgress();
        }

        public void stopProgressTimer() {
            // Clearing app first means that any UI runnable already queued on prgListen does
            // nothing once it runs.
            app = null;
            handler.removeCallbacks(progressTimer);
            handler = null;
        }

        private void updateProgress() {
            // Both app and an item are required. Without them the tick only reschedules itself.
            if ((app != null) && (audible != null)) {
                final OnDemandInfo info = app.getOnDemandInfo(String.valueOf(audible.getId()));

                int progress = 0;

                if ((info != null) && (info.duration > 0)) {
                    progress = info.position * 100 / info.duration;
                    if (progress >= 98) {
                        progress = 100;
                    }
                }

                final int finalProgress = progress;

                prgListen.post(new Runnable() {
                    @Override
                    public void run() {
                        // stopProgressTimer may run between the post and this runnable running,
                        // leaving app null, so the check is repeated here.
                        if (app != null) {
                            if (imgPlay != null) {
                                if (app.isAudiblePlaying(audible)) {
                                    imgPlay.setImageResource(R.drawable.pause_small);
                                } else {
                                    imgPlay.setImageResource(R.drawable.play_small);
                                }
                            }

                            if (prgListen.getProgress() != finalProgress) {
                                prgListen.setProgress(finalProgress);
                            }
                        }
                    }
                });
            }

            // Reposting on every call keeps the loop running until stopProgressTimer removes it.
            handler.postDelayed(progressTimer, 1000);
        }
    }

    public static class DescriptionViewHolder extends RecyclerView.ViewHolder {

        TextView txtShowDescription;

        public DescriptionViewHolder(View view) {
            super(view);
            txtShowDescription = view.findViewById(R.id.txtShowDescription);
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View view) {
            super(view);
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imgShow;
        FloatingActionButton btnShare;

        public ImageViewHolder(View view) {
            super(view);

            imgShow = view.findViewById(R.id.imgShow);
            btnShare = view.findViewById(R.id.btnShare);
            // Both the background colour and the tint list are set from the app colour, so the
            // floating button shows that colour.
            btnShare.setBackgroundColor(ListenMainApplication.getInstance().getAppColor());
            btnShare.setBackgroundTintList(ColorStateList.valueOf(ListenMainApplication.getInstance().getAppColor()));
        }
    }

    public static class ButtonViewHolder extends RecyclerView.ViewHolder {

        CardView lytRow;

        TextView txtTitle;
        FrameLayout lytButton;

        public ButtonViewHolder(View view) {
            super(view);
            // Both button layouts must have a CardView root, because the cast here and
            // setCardBackgroundColor during binding depend on it.
            lytRow = (CardView) view;
            txtTitle = view.findViewById(R.id.txtTitle);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    public static class SeasonsTabViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recSeasons;

        public SeasonsTabViewHolder(View view) {
            super(view);
            recSeasons = view.findViewById(R.id.recSeasons);
        }
    }
}
