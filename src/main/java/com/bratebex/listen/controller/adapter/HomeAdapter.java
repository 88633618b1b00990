/*
 * Drives a mixed home-screen list in which every PageItem's type value picks both a layout and a
 * holder class in onCreateViewHolder, and onBindViewHolder casts the holder back by the same type
 * and hands it to one per-type setter. The host screen supplies click listeners through setters.
 * Rows pass them on to their buttons, and many rows put the bound model or a URL in the view tag
 * so one shared listener can tell rows apart. The adapter keeps the RecyclerView it is attached
 * to, so it can find live holders and refresh the continue-listening row or advance the promo
 * carousel in place without a full rebind. Nested horizontal lists share one scroll listener, and
 * when a user drag in any of them settles, PromoListListener.onChange fires.
 */
package com.bratebex.listen.controller.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.CirclePagerIndicatorDecoration;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.renvolia.framework.player.StreamingApplication;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Application singleton, read by every setter for station state, now-playing feeds, language
     * strings and colors.
     */
    private ListenMainApplication app;
    /**
     * The parent list, held only between attach and detach; notifyContinueListeningChanged and
     * notifyPromoListChanged dereference it, so they may only be called while the adapter is
     * attached.
     */
    private RecyclerView recItems = null;

    /**
     * Each listener stays null until its setter is called; a row bound before that gets a null
     * listener, and its button has no click handler until the row is bound again.
     */
    private View.OnClickListener playlistButtonListener;
    private View.OnClickListener messageStationButtonListener;
    private View.OnClickListener promoGenericButtonListener;
    private View.OnClickListener promoTopCloseButtonListener;
    private View.OnClickListener promoAudioButtonListener;
    private View.OnClickListener moreStationsButtonListener;
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener showButtonListener;
    private View.OnClickListener showsButtonListener;
    private View.OnClickListener viewAllButtonListener;
    private View.OnClickListener audibleButtonListener;

    /**
     * Told when a user-started scroll of a nested horizontal list comes to rest; null means nobody
     * is told.
     */
    private PromoListListener promoListListener;

    /**
     * The caller's own list, not a copy: the caller edits it, then calls one of the notify methods
     * so the rows follow.
     */
    private ArrayList<PageItem> items;

    /**
     * Set when a nested list enters the dragging state and cleared when it goes idle; one flag
     * shared by every nested list that uses mTotalScrollListener.
     */
    private boolean hasStarted;
    private int mScrollX;

    /**
     * Upper bound on how many audibles are handed to the continue-listening grid; the span count
     * is still decided from the full list.
     */
    private int MAX_CONTINUE_LISTENING_ITEMS = 4;

    /**
     * Callback fired once per user drag of a nested list, after the scroll has come to rest.
     */
    public interface PromoListListener {
        void onChange();
    }

    /**
     * Stores the list reference and caches the application singleton that all binding reads from.
     */
    public HomeAdapter(ArrayList<PageItem> items) {
        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    /**
     * All listener setters below only store the reference; rows already bound keep the old
     * listener until rebound, and ContinueListeningViewHolder reads its two listeners once, when
     * it is constructed.
     */
    public void setMoreStationsButtonListener(View.OnClickListener moreStationsButtonListener) {
        this.moreStationsButtonListener = moreStationsButtonListener;
    }

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    public void setMessageStationButtonListener(View.OnClickListener messageStationButtonListener) {
        this.messageStationButtonListener = messageStationButtonListener;
    }

    public void setPlaylistButtonListener(View.OnClickListener playlistButtonListener) {
        this.playlistButtonListener = playlistButtonListener;
    }

    public void setPromoGenericButtonListener(View.OnClickListener promoGenericButtonListener) {
        this.promoGenericButtonListener = promoGenericButtonListener;
    }

    public void setPromoAudioButtonListener(View.OnClickListener promoAudioButtonListener) {
        this.promoAudioButtonListener = promoAudioButtonListener;
    }

    public void setPromoTopCloseButtonListener(View.OnClickListener promoTopCloseButtonListener) {
        this.promoTopCloseButtonListener = promoTopCloseButtonListener;
    }

    public void setShowButtonListener(View.OnClickListener showButtonListener) {
        this.showButtonListener = showButtonListener;
    }

    public void setShowsButtonListener(View.OnClickListener showsButtonListener) {
        this.showsButtonListener = showsButtonListener;
    }

    /**
     * Replaces any earlier promo listener; passing null stops onChange from being called.
     */
    public void setPromoListListener(PromoListListener promoListListener) {
        this.promoListListener = promoListListener;
    }

    public void setAudibleButtonListener(View.OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    public void setViewAllButtonListener(View.OnClickListener viewAllButtonListener) {
        this.viewAllButtonListener = viewAllButtonListener;
    }

    /**
     * Paired with onViewDetachedFromWindow so a progress timer runs only while its row is on
     * screen; holders of any other type pass through untouched.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AudibleViewHolder)
            ((AudibleViewHolder) holder).startProgressTimer();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AudibleViewHolder)
            ((AudibleViewHolder) holder).stopProgressTimer();
    }

    /**
     * Keeps the host list so the targeted refresh methods can look up visible holders by position.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recItems) {
        super.onAttachedToRecyclerView(recItems);
        this.recItems = recItems;
    }

    /**
     * Dropping the reference stops the adapter from holding a list it no longer belongs to; the
     * targeted refresh methods need it set again before use.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recItems = null;
    }

    /**
     * A chain of comparisons against PageItemType values; a type with no branch leaves holder null
     * and RecyclerView cannot use it, so a new type needs a branch here and a case in
     * onBindViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        if (viewType == PageItemType.LISTEN_LIVE.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_home_listen_live, parent, false);
            holder = new ListenLiveViewHolder(v);
        } else if (viewType == PageItemType.TITLE.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_title, parent, false);
            holder = new TitleViewHolder(v);
        } else if (viewType == PageItemType.STATION.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_home_station, parent, false);
            holder = new StationViewHolder(v);
        } else if (viewType == PageItemType.MESSAGE_STATION.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_home_message_station, parent, false);
            // MESSAGE_STATION, PLAYLIST and SHOWS all use InfoButtonViewHolder, so each of their
            // layouts needs a CardView root plus txtTitle and lytButton views.
            holder = new InfoButtonViewHolder(v);
        } else if (viewType == PageItemType.PLAYLIST.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_home_playlist, parent, false);
            holder = new InfoButtonViewHolder(v);
        } else if (viewType == PageItemType.AD.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_ad_list_banner, parent, false);
            // AD and AD_NO_BLOCKS share one holder and differ only in the layout inflated.
            holder = new AdViewHolder(v);
        } else if (viewType == PageItemType.AD_NO_BLOCKS.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_ad_list_banner_no_blocks, parent, false);
            holder = new AdViewHolder(v);
        } else if (viewType == PageItemType.PROMO_AUDIO.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_promo_audio, parent, false);
            holder = new PromoAudioViewHolder(v);
        } else if (viewType == PageItemType.PROMO_GENERIC.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_promo_generic, parent, false);
            holder = new PromoViewHolder(v);
        } else if (viewType == PageItemType.PROMO_TOP.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_promo_top, parent, false);
            holder = new PromoTopViewHolder(v);
        } else if (viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_podcast, parent, false);
            holder = new ShowHighlightedViewHolder(v);
        } else if (viewType == PageItemType.PODCAST_HIGHLIGHTED_LIST.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_show_highlighted_list, parent, false);
            holder = new ShowHighlightedListViewHolder(v);
        } else if (viewType == PageItemType.LARGE_DIVIDER.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_divider_large, parent, false);
            // Divider rows have no case in onBindViewHolder; the inflated layout is shown as is.
            holder = new DividerViewHolder(v);
        } else if (viewType == PageItemType.PROMO_TOP_LIST.getValue()) {
            // The promo carousel reuses the highlighted-shows list layout; both holders look up
            // the same recItems id.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_show_highlighted_list, parent, false);
            holder = new PromoTopListViewHolder(v);
        } else if (viewType == PageItemType.SHOWS.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_home_shows, parent, false);
            holder = new InfoButtonViewHolder(v);
        } else if (viewType == PageItemType.CONTINUE_LISTENING.getValue()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_continue_listening_list, parent, false);
            holder = new ContinueListeningViewHolder(v);
        }

        return holder;

    }

    /**
     * The casts below rely on getItemViewType and onCreateViewHolder agreeing on the type at this
     * position; a mismatch throws ClassCastException.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        PageItem item = items.get(position);

        switch (item.type) {
            case LISTEN_LIVE:
                setListenLive((ListenLiveViewHolder) holder, item);
                break;
            case TITLE:
                setTitle((TitleViewHolder) holder, item);
                break;
            case STATION:
                setStation((StationViewHolder) holder, item);
                break;
            case MESSAGE_STATION:
                setMessageStation((InfoButtonViewHolder) holder, item);
                break;
            case PLAYLIST:
                setPlaylist((InfoButtonViewHolder) holder, item);
                break;
            case AD:
            case AD_NO_BLOCKS:
                setAd((AdViewHolder) holder, item);
                break;
            case PROMO_GENERIC:
                setPromo((PromoViewHolder) holder, item);
                break;
            case PROMO_AUDIO:
                setPromoAudio((PromoAudioViewHolder) holder, item);
                break;
            case PROMO_TOP:
                setPromoTop((PromoTopViewHolder) holder, item);
                break;
            case PROMO_TOP_LIST:
                setPromoTopList((PromoTopListViewHolder) holder, item);
                break;
            case PODCAST_HIGHLIGHTED:
                setShowHighlighted((ShowHighlightedViewHolder) holder, item);
                break;
            case PODCAST_HIGHLIGHTED_LIST:
                setShowHighlightedList((ShowHighlightedListViewHolder) holder, item);
                break;
            case SHOWS:
                setShows((InfoButtonViewHolder) holder, item);
                break;
            case CONTINUE_LISTENING:
                // This row ignores its PageItem; its content comes from ListeningManager at bind
                // time.
                setContinueListening((ContinueListeningViewHolder) holder);
                break;
        }

    }

    /**
     * The enum's numeric value is the view type, so rows of the same PageItemType share recycled
     * holders.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setTitle(TitleViewHolder holder, PageItem item) {
        holder.txtTitle.setText(item.title);
    }

    /**
     * The header row's button gets the host's more-stations listener with no tag.
     */
    private void setListenLive(ListenLiveViewHolder holder, PageItem item) {

        holder.txtTitle.setText(item.title);
        holder.btnMoreStations.setText(item.buttonTitle);
        holder.btnMoreStations.setOnClickListener(moreStationsButtonListener);

    }

    /**
     * Uses live feed data when this row's station is the one the app has selected, and otherwise
     * data cached on the station object; each branch sets every text, image and visibility,
     * because holders are recycled between the two cases.
     */
    private void setStation(StationViewHolder holder, PageItem item) {

        // The station logo is cropped to a circle and cross-faded in each time the row is bound.
        GlideApp
                .with(app)
                .load(app.getStationListenBarLogoUrl(item.station.stationCode))
                .transform(new GlideCircleTransformation())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgStation);
        holder.txtNowPlayingLine1.setText(item.station.getName());

        // The current station is matched by comparing its "name" root attribute with the item's
        // stationName; with no current station every row takes the cached-data branch.
        if ((app.currentStation != null) && app.currentStation.getRootAttribute("name").equals(item.station.stationName)) {
            // The speaker icon shows, tinted in the app color, only while streaming is PLAYING; a
            // paused or stopped current station hides it.
            if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PLAYING) {
                holder.imgSpeaker.setVisibility(View.VISIBLE);
                holder.imgSpeaker.setColorFilter(app.getAppColor());
            } else {
                holder.imgSpeaker.setVisibility(View.GONE);
            }
            // Picks the source: playing uses nowPlayingFeed, stopped app stations use
            // appStationsFeed keyed by station id, and other stopped stations use
            // nowPlayingStoppedFeed.
            NowPlayingItem nowPlayingItem = app.nowPlayingFeed.getItem();
            if (!app.isPlaying()) {
                if (app.isCurrentStationAppStation()) {
                    nowPlayingItem = app.appStationsFeed.getNowPlayingItem(app.currentStation.getId());
                } else {
                    nowPlayingItem = app.nowPlayingStoppedFeed.getItem();
                }
            }
            // With a feed item the row shows the event image, falling back to the current
            // station's hero image, and then song title and artist; without one it shows the show
            // image or the hero image with up to two lines of show info.
            if (nowPlayingItem != null) {
                if (nowPlayingItem.eventImageUrlSmall != null) {
                    GlideApp.with(app).load(nowPlayingItem.eventImageUrlSmall).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgNowPlaying);
                } else {
                    GlideApp.with(app).load(app.currentStation.getHeroUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgNowPlaying);
                }
                holder.txtNowPlayingLine2.setText(nowPlayingItem.eventSongTitle);
                // Line limits and line-3 visibility are set again on every bind because a recycled
                // holder may still carry the other layout state.
                holder.txtNowPlayingLine2.setMaxLines(1);
                holder.txtNowPlayingLine3.setText(nowPlayingItem.eventSongArtist);
                holder.txtNowPlayingLine3.setVisibility(View.VISIBLE);
            } else {
                if (item.station.getShowImageUrl() != null) {
                    GlideApp.with(app).load(item.station.getShowImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgNowPlaying);
                } else {
                    GlideApp.with(app).load(app.currentStation.getHeroUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgNowPlaying);
                }
                holder.txtNowPlayingLine2.setText(item.station.getShowInfo());
                holder.txtNowPlayingLine2.setMaxLines(2);
                holder.txtNowPlayingLine3.setVisibility(View.GONE);
            }
        } else {
            // Image fallback for the other stations: the station's small now-playing image, then
            // the hero URL looked up by station code, then clearing the view so a recycled row
            // does not keep the previous station's picture.
            String nowPlayingUrl = item.station.getNowPlayingSmallImageUrl();
            if (nowPlayingUrl != null) {
                GlideApp.with(app).load(nowPlayingUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgNowPlaying);
            } else {
                nowPlayingUrl = app.getStationHeroUrl(item.station.stationCode);
                if (nowPlayingUrl != null)
                    GlideApp.with(app).load(nowPlayingUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgNowPlaying);
                else
                    GlideApp.with(app).clear(holder.imgNowPlaying);
            }
            holder.imgSpeaker.setVisibility(View.GONE);
            // Text priority: track and artist if known, else show info on up to two lines, else
            // the station strapline.
            if (item.station.hasTrackInfo()) {
                holder.txtNowPlayingLine2.setText(item.station.getTrack());
                holder.txtNowPlayingLine2.setMaxLines(1);
                holder.txtNowPlayingLine3.setText(item.station.getArtist());
                holder.txtNowPlayingLine3.setVisibility(View.VISIBLE);
            } else if (item.station.hasShow()) {
                holder.txtNowPlayingLine2.setText(item.station.getShowInfo());
                holder.txtNowPlayingLine2.setMaxLines(2);
                holder.txtNowPlayingLine3.setVisibility(View.GONE);
            } else {
                holder.txtNowPlayingLine2.setText(item.station.stationStrapline);
                holder.txtNowPlayingLine2.setMaxLines(2);
                holder.txtNowPlayingLine3.setVisibility(View.GONE);
            }
        }

        // The station object goes into the tag so the single stationButtonListener can tell which
        // row was tapped.
        holder.lytButton.setOnClickListener(stationButtonListener);
        holder.lytButton.setHapticFeedbackEnabled(true);
        holder.lytButton.setTag(item.station);

        // The accessibility text starts from a generic template and switches to the with-track
        // template when track info exists; #STATION# is then filled in both cases.
        String contentDesc = app.getLanguageString("access_home_station_button", "access_suffix_button");
        if (item.station.hasTrackInfo()) {
            contentDesc = app.getLanguageString("access_home_station_with_track_button", "access_suffix_button");
            // String.replace throws on a null replacement; in that case the catch keeps whatever
            // had been filled so far, and #STATION# below is still replaced.
            try {
                contentDesc = contentDesc.replace("#TRACK#", item.station.getTrack());
                contentDesc = contentDesc.replace("#ARTIST#", item.station.getArtist());
            } catch (Exception e) { }
        }
        contentDesc = contentDesc.replace("#STATION#", item.station.stationName);
        holder.lytButton.setContentDescription(contentDesc);

    }

    /**
     * Label is the language string, a space, then the current station's name; the card takes the
     * current station's background color, not one taken from the item.
     */
    private void setMessageStation(InfoButtonViewHolder holder, PageItem item) {
        holder.txtTitle.setText(app.getLanguageString("home_message_station_button") + " " + app.getCurrentStationName());
        holder.lytRow.setCardBackgroundColor(app.getCurrentStationBackgroundColor());
        holder.lytButton.setOnClickListener(messageStationButtonListener);
    }

    /**
     * The playlist label comes from a template whose #STATION# placeholder becomes the current
     * station's name.
     */
    private void setPlaylist(InfoButtonViewHolder holder, PageItem item) {
        holder.txtTitle.setText(app.getLanguageString("home_playlist_button").replace("#STATION#", app.getCurrentStationName()));
        holder.lytRow.setCardBackgroundColor(app.getCurrentStationBackgroundColor());
        holder.lytButton.setOnClickListener(playlistButtonListener);
    }

    /**
     * A holder gets its ad view only once: an empty container means a fresh holder, so a view is
     * built and a request made, and later binds reuse the loaded view whatever item.title is. The
     * container stays hidden until the holder's listener reports a load.
     */
    private void setAd(AdViewHolder holder, PageItem item) {
        com.renvolia.framework.utils.Log.d("AD setAd()");
        if (holder.lytAd.getChildCount() == 0) {
            holder.lytAd.setVisibility(View.GONE);
            PublisherAdView adView = new PublisherAdView(app);
            com.renvolia.framework.utils.Log.d("AD adUnitId: " + item.title);
            // For ad rows the item's title field carries the ad unit id.
            adView.setAdUnitId(item.title);
            // A custom 300x600 size is offered alongside three standard sizes; the served ad may
            // use any of the four.
            AdSize adSize = new AdSize(300, 600);
            adView.setAdSizes(AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize.MEDIUM_RECTANGLE,
                    adSize);
            // The holder's own listener is used, so load and fail results toggle this holder's
            // container only.
            adView.setAdListener(holder.adListener);
            holder.lytAd.addView(adView);
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                    .addTestDevice("F9A30F6B226B363D4C673950EB79176C")
                    .build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Generic promo: image (or cleared view so a recycled row drops the old one), type badge,
     * shadowed title and info, and the first button label; the block itself is tagged for
     * promoGenericButtonListener.
     */
    private void setPromo(PromoViewHolder holder, PageItem item) {

        String imgUrl = item.block.getImageUrl();
        if (imgUrl != null)
            GlideApp.with(app).load(imgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgPromo);
        else
            GlideApp.with(app).clear(holder.imgPromo);
        holder.imgType.setImageResource(item.block.getTypeImageResId());
        holder.txtTitle.setText(item.block.title);
        // Shadow radius and offsets are read from dimension resources in pixels and set on every
        // bind, together with the shadow color resource.
        holder.txtTitle.setShadowLayer(
                app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        holder.txtInfo.setText(item.block.getInfoText());
        holder.txtInfo.setShadowLayer(
                app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        holder.txtButton.setText(item.block.getButtonText(0));
        holder.lytButton.setOnClickListener(promoGenericButtonListener);
        holder.lytButton.setTag(item.block);

        String contentDesc = app.getLanguageString("access_home_promo_button", "access_suffix_button");
        contentDesc = contentDesc.replace("#TITLE#", item.block.title);
        holder.lytButton.setContentDescription(contentDesc);

    }

    /**
     * Audio promo: the same image and text handling as setPromo, plus two buttons for button
     * entries 0 and 1.
     */
    private void setPromoAudio(PromoAudioViewHolder holder, PageItem item) {

        String imgUrl = item.block.getImageUrl();
        if (imgUrl != null)
            GlideApp.with(app).load(imgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgPromo);
        else
            GlideApp.with(app).clear(holder.imgPromo);
        holder.imgType.setImageResource(item.block.getTypeImageResId());
        holder.txtTitle.setText(item.block.title);
        holder.txtTitle.setShadowLayer(
                app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        holder.txtInfo.setText(item.block.getInfoText());
        holder.txtInfo.setShadowLayer(
                app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        holder.txtButton1.setText(item.block.getButtonText(0));
        holder.lytButton1.setOnClickListener(promoAudioButtonListener);
        // Unlike setPromo, these tags hold button URLs rather than the block, so
        // promoAudioButtonListener has to read a URL from the tag; the whole card carries the URL
        // of button 0.
        holder.lytButton1.setTag(item.block.getButtonUrl(0));
        holder.lytButton2.setHapticFeedbackEnabled(false);
        holder.txtButton2.setText(item.block.getButtonText(1));
        holder.lytButton2.setOnClickListener(promoAudioButtonListener);
        holder.lytButton2.setTag(item.block.getButtonUrl(1));
        holder.lytButton2.setHapticFeedbackEnabled(true);
        holder.lytButton.setOnClickListener(promoAudioButtonListener);
        holder.lytButton.setTag(item.block.getButtonUrl(0));
        holder.lytButton.setHapticFeedbackEnabled(false);

        String contentDesc = app.getLanguageString("access_home_promo_button", "access_suffix_button");
        contentDesc = contentDesc.replace("#TITLE#", item.block.title);
        holder.lytButton.setContentDescription(contentDesc);

    }

    /**
     * Top promo: highlighted image, or a cleared view when there is none; both the card and the
     * close button are tagged with the block, so the close listener knows which promo to dismiss.
     */
    private void setPromoTop(PromoTopViewHolder holder, PageItem item) {

        String imgUrl = item.block.getHighlightedImageUrl();
        if (imgUrl != null)
            GlideApp.with(app).load(imgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgPromo);
        else
            GlideApp.with(app).clear(holder.imgPromo);
        holder.lytButton.setOnClickListener(promoGenericButtonListener);
        holder.lytButton.setTag(item.block);
        holder.btnClose.setOnClickListener(promoTopCloseButtonListener);
        holder.btnClose.setTag(item.block);

        String contentDesc = app.getLanguageString("access_home_promo_button", "access_suffix_button");
        contentDesc = contentDesc.replace("#TITLE#", item.block.title);
        holder.lytButton.setContentDescription(contentDesc);

    }

    /**
     * The promo carousel keeps its page across rebinds: the first visible position is read before
     * the new adapter replaces the old one and restored after.
     */
    private void setPromoTopList(PromoTopListViewHolder holder, PageItem item) {

        holder.recItems.setHasFixedSize(true);
        holder.recItems.setNestedScrollingEnabled(false);
        holder.recItems.setLayoutManager(holder.promoTopLayoutManager);
        // Shares mTotalScrollListener, so a settled user swipe here reaches promoListListener.
        holder.recItems.setOnScrollListener(mTotalScrollListener);

        // The indicator draws one dot per highlighted item, so its count is updated from the item
        // on each bind.
        holder.decoration.setItemCount(item.highlightedItems.size());

        int scrollPos = 0;
        if (holder.promoTopLayoutManager != null)
            scrollPos = holder.promoTopLayoutManager.findFirstVisibleItemPosition();

        // A new inner adapter is built on every bind from the item's highlighted list and given
        // the current promo listeners.
        holder.promoTopAdapter = new PromoTopAdapter(item.highlightedItems);
        holder.promoTopAdapter.setPromoButtonListener(promoGenericButtonListener);
        holder.promoTopAdapter.setPromoTopCloseButtonListener(promoTopCloseButtonListener);
        holder.recItems.setAdapter(holder.promoTopAdapter);

        holder.recItems.scrollToPosition(scrollPos);

    }

    /**
     * The same highlighted image goes into both the front and the back image view; the PageItem
     * itself, not just the show, is the tag that showButtonListener receives.
     */
    private void setShowHighlighted(ShowHighlightedViewHolder holder, PageItem item) {

        String imgUrl = item.show.getHighlightedImageUrl();
        if (imgUrl != null) {
            GlideApp.with(app).load(imgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgShow);
            GlideApp.with(app).load(imgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgShowBack);
        }

        holder.txtTitle.setText(item.show.getHighlightedTitle());

        holder.lytButton.setOnClickListener(showButtonListener);
        holder.lytButton.setTag(item);
        // The show title becomes the transition name of the back image, so a shared-element
        // transition can match this view to the screen it opens.
        holder.imgShowBack.setTransitionName(item.show.getTitle());

        String contentDesc = app.getLanguageString("access_shows_show_button", "access_suffix_button");
        contentDesc = contentDesc.replace("#SHOW#", item.show.getTitle());
        holder.lytButton.setContentDescription(contentDesc);

    }

    /**
     * Highlighted-shows strip: a horizontal list rebuilt with a new inner adapter on each bind; it
     * shares the same scroll listener as the promo carousel.
     */
    private void setShowHighlightedList(ShowHighlightedListViewHolder holder, PageItem item) {

        holder.recItems.setHasFixedSize(true);
        holder.recItems.setNestedScrollingEnabled(false);
        holder.recItems.setLayoutManager(holder.highlightedItemsLayoutManager);
        holder.recItems.setOnScrollListener(mTotalScrollListener);

        holder.showHighlightedAdapter = new ShowHighlightedAdapter(item.highlightedItems);
        holder.showHighlightedAdapter.setShowButtonListener(showButtonListener);
        holder.recItems.setAdapter(holder.showHighlightedAdapter);

    }

    /**
     * Label is the item's title, a space, then the language string; the card takes the current
     * station's background color.
     */
    private void setShows(InfoButtonViewHolder holder, PageItem item) {
        holder.lytRow.setCardBackgroundColor(app.getCurrentStationBackgroundColor());
        holder.txtTitle.setText(item.title + " " + app.getLanguageString("home_shows_button"));
        holder.lytButton.setOnClickListener(showsButtonListener);
    }

    /**
     * Whole row is hidden when there are no audibles. Otherwise a horizontal grid uses two rows
     * when more than one audible exists and one row for a single audible; e.g. 5 audibles give
     * span 2 and the capped list of 4 is submitted.
     */
    private void setContinueListening(ContinueListeningViewHolder holder) {

        ArrayList<AudibleOnDemandItem> items = ListeningManager.getInstance().getAudibles();
        if ((items != null) && items.size() > 0) {
            holder.lytRow.setVisibility(View.VISIBLE);
            if (items.size() > 1)
                holder.continueListeningLayoutManager.setSpanCount(2);
            else
                holder.continueListeningLayoutManager.setSpanCount(1);
            // The list is fetched a second time here with the cap, while the span above was
            // decided from the uncapped list.
            holder.continueListeningAdapter.submitList(ListeningManager.getInstance().getAudibles(MAX_CONTINUE_LISTENING_ITEMS));
        } else {
            holder.lytRow.setVisibility(View.GONE);
        }

    }

    /**
     * Inner class because each holder owns an AdListener bound to its own container; a failed load
     * hides the container, a successful one shows it, and the other callbacks only log.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout lytAd;

        public AdListener adListener =
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        com.renvolia.framework.utils.Log.d("AD onAdFailedToLoad()");
                        lytAd.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        com.renvolia.framework.utils.Log.d("AD onAdLoaded()");
                        lytAd.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        com.renvolia.framework.utils.Log.d("AD onAdClosed()");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        com.renvolia.framework.utils.Log.d("AD onAdLeftApplication()");
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        com.renvolia.framework.utils.Log.d("AD onAdOpened()");
                    }
                };

        public AdViewHolder(View v) {
            super(v);
            // The root view itself is the container into which setAd adds the ad view.
            lytAd = (FrameLayout) v;
        }

    }

    /**
     * Carousel holder: the layout manager, snap helper and dot indicator are set up once here, so
     * repeated binds do not stack decorations or snap helpers.
     */
    public static class PromoTopListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recItems;
        public LinearLayoutManager promoTopLayoutManager;
        public CirclePagerIndicatorDecoration decoration;
        public PromoTopAdapter promoTopAdapter;
        public PromoTopListViewHolder(View v) {
            super(v);
            recItems = (RecyclerView) v.findViewById(R.id.recItems);
            promoTopLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance(), 100);
            promoTopLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            // Snaps each fling to a single item, so the carousel moves a page at a time.
            new PagerSnapHelper().attachToRecyclerView(recItems);
            int dividerColor = ListenMainApplication.getInstance().getAppColor();
            int selectedDividerColor = ListenMainApplication.getInstance().getResources().getColor(R.color.white);
            // Dots use the app color, with white for the selected one.
            decoration = new CirclePagerIndicatorDecoration(dividerColor, selectedDividerColor);
            recItems.addItemDecoration(decoration);
        }
    }

    /**
     * Horizontal layout manager with no snap helper, so the strip scrolls freely;
     * setShowHighlightedList attaches it on each bind.
     */
    public static class ShowHighlightedListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recItems;
        public SpeedLinearLayoutManager highlightedItemsLayoutManager;
        public ShowHighlightedAdapter showHighlightedAdapter;
        public ShowHighlightedListViewHolder(View v) {
            super(v);
            recItems = (RecyclerView) v.findViewById(R.id.recItems);
            highlightedItemsLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance());
            highlightedItemsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        }
    }

    /**
     * Used by three row types; the root CardView is recolored per bind to the current station's
     * background.
     */
    public static class InfoButtonViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        TextView txtTitle;
        FrameLayout lytButton;
        public InfoButtonViewHolder(View v) {
            super(v);
            lytRow = (CardView) v;
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    /**
     * Views for a station row; the three now-playing lines are filled differently by setStation
     * depending on whether this is the current station.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgStation;
        ImageView imgSpeaker;
        ImageView imgNowPlaying;
        TextView txtNowPlayingLine1;
        TextView txtNowPlayingLine2;
        TextView txtNowPlayingLine3;
        FrameLayout lytButton;
        public StationViewHolder(View v) {
            super(v);
            lytRow = (CardView) v;
            imgNowPlaying = (ImageView) v.findViewById(R.id.imgNowPlaying);
            imgStation = (ImageView) v.findViewById(R.id.imgStation);
            imgSpeaker = (ImageView) v.findViewById(R.id.imgSpeaker);
            txtNowPlayingLine1 = (TextView) v.findViewById(R.id.txtNowPlayingLine1);
            txtNowPlayingLine2 = (TextView) v.findViewById(R.id.txtNowPlayingLine2);
            txtNowPlayingLine3 = (TextView) v.findViewById(R.id.txtNowPlayingLine3);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public static class PromoViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgPromo;
        ImageView imgType;
        TextView txtTitle;
        TextView txtInfo;
        TextView txtButton;
        FrameLayout lytButton;
        public PromoViewHolder(View v) {
            super(v);
            lytRow = (CardView) v;
            imgPromo = (ImageView) v.findViewById(R.id.imgPromo);
            imgType = (ImageView) v.findViewById(R.id.imgType);
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            txtInfo = (TextView) v.findViewById(R.id.txtInfo);
            txtButton = (TextView) v.findViewById(R.id.txtButton);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public static class PromoAudioViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgPromo;
        ImageView imgType;
        TextView txtTitle;
        TextView txtInfo;
        LinearLayout lytButton1;
        TextView txtButton1;
        LinearLayout lytButton2;
        TextView txtButton2;
        FrameLayout lytButton;
        public PromoAudioViewHolder(View v) {
            super(v);
            lytRow = (CardView) v;
            imgPromo = (ImageView) v.findViewById(R.id.imgPromo);
            imgType = (ImageView) v.findViewById(R.id.imgType);
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            txtInfo = (TextView) v.findViewById(R.id.txtInfo);
            lytButton1 = (LinearLayout) v.findViewById(R.id.lytButton1);
            txtButton1 = (TextView) v.findViewById(R.id.txtButton1);
            lytButton2 = (LinearLayout) v.findViewById(R.id.lytButton2);
            txtButton2 = (TextView) v.findViewById(R.id.txtButton2);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    /**
     * Root is a RelativeLayout, unlike the card-based promo holders; btnClose is the separate
     * dismiss target.
     */
    public static class PromoTopViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        ImageView imgPromo;
        ImageButton btnClose;
        FrameLayout lytButton;
        public PromoTopViewHolder(View v) {
            super(v);
            lytRow = (RelativeLayout) v;
            btnClose = (ImageButton) v.findViewById(R.id.btnClose);
            imgPromo = (ImageView) v.findViewById(R.id.imgPromo);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout lytRow;
        public ImageView imgShowBack;
        public ImageView imgShow;
        public TextView txtTitle;
        public FrameLayout lytButton;
        public ShowHighlightedViewHolder(View v) {
            super(v);
            lytRow = (LinearLayout) v;
            imgShowBack = (ImageView) v.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) v.findViewById(R.id.imgShow);
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        TextView txtTitle;
        public TitleViewHolder(View v) {
            super(v);
            lytRow = (RelativeLayout) v;
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        }
    }

    public static class ListenLiveViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        TextView txtTitle;
        Button btnMoreStations;
        public ListenLiveViewHolder(View v) {
            super(v);
            lytRow = (RelativeLayout) v;
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            btnMoreStations = (Button) v.findViewById(R.id.btnMoreStations);
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Inner class because its constructor reads the adapter's app and the view-all and audible
     * listeners; they are captured once, so listeners set after this holder exists never reach it.
     */
    public class ContinueListeningViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout lytRow;
        public TextView txtTitle;
        public TextView btnViewAll;
        RecyclerView recItems;
        public GridLayoutManager continueListeningLayoutManager;
        public MyListAdapter continueListeningAdapter;
        public ContinueListeningViewHolder(View v) {
            super(v);
            lytRow = (LinearLayout) v;
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            txtTitle.setText(app.getLanguageString("home_continue_listening_header"));
            btnViewAll = (TextView) v.findViewById(R.id.btnViewAll);
            btnViewAll.setText(app.getLanguageString("home_continue_listening_view_all"));
            btnViewAll.setOnClickListener(viewAllButtonListener);
            recItems = (RecyclerView) v.findViewById(R.id.recItems);
            // In a horizontal grid the span count is the number of rows; setContinueListening
            // later switches it between 1 and 2.
            continueListeningLayoutManager = new GridLayoutManager(ListenMainApplication.getInstance(), 2);
            continueListeningLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            recItems.setHasFixedSize(true);
            recItems.setNestedScrollingEnabled(false);
            recItems.setLayoutManager(continueListeningLayoutManager);
            // The inner adapter is created once per holder; each bind only submits a new list to
            // it.
            continueListeningAdapter = new MyListAdapter();
            continueListeningAdapter.setHome(true);
            continueListeningAdapter.setAudibleButtonListener(audibleButtonListener);
            // Snapping makes the grid stop on whole pages after a fling.
            PagerSnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recItems);
            recItems.setAdapter(continueListeningAdapter);
        }
    }

    /**
     * The rows' types in order: a rebuild that changes them must reach the list as a change of the
     * whole list, not as station rows only.
     */
    public ArrayList<PageItemType> getItemTypes() {
        // Builds a new list, so later edits to it do not affect the adapter.
        ArrayList<PageItemType> types = new ArrayList<>();
        for (PageItem item : items) {
            types.add(item.type);
        }
        return types;
    }

    /**
     * With stationsOnly, only station rows are rebound, e.g. types [TITLE, STATION, STATION, AD]
     * notify positions 1 and 2, leaving ads and carousels untouched; otherwise every row is
     * rebound.
     */
    public void notifyDataSetChanged(boolean stationsOnly) {
        if (stationsOnly) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).type == PageItemType.STATION) {
                    notifyItemChanged(i);
                }
            }
        } else {
            notifyDataSetChanged();
        }

    }

    /**
     * Rebinds the continue-listening row in place through its live holder, without a notify; a row
     * off screen has no holder and picks up fresh data at its next bind.
     */
    public void notifyContinueListeningChanged() {
        Log.d("IMD", "notifyContinueListeningChanged()");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == PageItemType.CONTINUE_LISTENING) {
                ContinueListeningViewHolder holder = (ContinueListeningViewHolder)recItems.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    setContinueListening(holder);
                }
            }
        }
    }

    /**
     * Advances the first promo carousel by one page, e.g. first visible 2 scrolls smoothly to 3;
     * the break stops after the first carousel row whether or not it is on screen.
     */
    public void notifyPromoListChanged() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == PageItemType.PROMO_TOP_LIST) {
                PromoTopListViewHolder holder = (PromoTopListViewHolder)recItems.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    // The carousel's layout manager is a LinearLayoutManager subclass, so this
                    // cast holds for holders built by PromoTopListViewHolder.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) holder.recItems.getLayoutManager();
                    int scrollPos = layoutManager.findFirstVisibleItemPosition();
                    holder.recItems.smoothScrollToPosition(scrollPos + 1);
                }
                break;
            }
        }
    }

    /**
     * Ids equal positions, so an item moved to another index reports a different id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Tracks horizontal scroll and tells the promo listener when a user drag has settled
    private RecyclerView.OnScrollListener mTotalScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mScrollX += dx;
            if(mScrollX < 0) {
                mScrollX = 0;
            }
        }
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // A drag arms the flag; programmatic scrolls such as the smooth scroll in
            // notifyPromoListChanged settle without ever dragging, so they never reach onChange.
            if (!hasStarted && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hasStarted = true;
            }
            // Fires once per drag, at the first idle state after it, and disarms so later idle
            // states from other scrolls stay silent.
            if (hasStarted && newState == RecyclerView.SCROLL_STATE_IDLE) {
                hasStarted = false;
                Log.d("IMD", "PROMO SCROLL_STATE_IDLE");
                // Both nested lists use LinearLayoutManager subclasses, so the cast holds for any
                // list this listener is attached to.
                Log.d("IMD", "PROMO position: " + ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                if (promoListListener != null)
                    promoListListener.onChange();
            }
        }
    };

}
