/*
 * Shows the episode list for one show, with a shared-element image transition on entry and exit.
 * setShow must be called before the view is created. When animation is enabled, onCreate postpones
 * the enter transition, the Glide target resumes it once the show image loads or fails, and the
 * end of the shared-element transition starts the feed. Without animation, onCreateView starts the
 * feed directly. The fragment observes audiblesFeed only between onResume and onPause, and each
 * notification calls refresh. On the UI thread, refresh either rebuilds the list for the current
 * season or shows a retry card.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.AudiblesAdapter;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.AudiblesPageManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AudiblesFragment extends ListenFragment implements Observer {

    private ImageView imgShow;
    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;
    private AudiblesAdapter audiblesAdapter;
    private ShowItem show;
    private AudiblesPageManager audiblesPageManager = new AudiblesPageManager();
    /**
     * -1 means no season chosen yet; refresh replaces it with the feed's default season, and
     * season buttons overwrite it with their tag.
     */
    private int currentSeason = -1;
    private AudiblesFeed audiblesFeed = new AudiblesFeed();
    /**
     * Set at the end of onCreateView and cleared in onDestroyView, so getInstance returns null
     * whenever this fragment has no view.
     */
    public static AudiblesFragment instance;
    /**
     * Copied from the show title in setShow and applied to imgShow, so the shared-element
     * transition pairs the image by that name.
     */
    private String transitionName;
    /**
     * Must be set before onCreate, which reads it to decide whether to postpone the enter
     * transition and wait for it to end.
     */
    private boolean enableAnim = true;


    public static AudiblesFragment getInstance() {
        return instance;
    }

    public AudiblesFragment() {
    }

    public static AudiblesFragment newInstance() {
        AudiblesFragment fragment = new AudiblesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    public void setAnimEnabled(boolean enabled) {
        enableAnim = enabled;
    }

    /**
     * Must be called before onCreateView, because every view setup step there is skipped when show
     * is null.
     */
    public void setShow(ShowItem show) {
        this.show = show;
        this.transitionName = show.getTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d("ANI onCreate()");

        super.onCreate(savedInstanceState);

        if (enableAnim) {

            // Holds the enter transition until the Glide target receives the show image, or fails
            // to, and calls startPostponedEnterTransition.
            postponeEnterTransition();

            //Watch for the enter transition to end
            //when it ends start the feed
            setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
            // The feed is started only after the shared image has finished moving into place.
            setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements,
                                               List<View> sharedElementSnapshots) {
                    Log.d("ANI onSharedElementEnd()");
                    startFeed();
                }
            });

        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_audibles, container, false);

        // With no show, only the bare inflated layout is returned.
        if (show != null) {

            app.sendAccessibilityEvent(app.getLanguageString("access_show_page").replace("#SHOW#", show.getTitle()));

            ((ImageButton) rootView.findViewById(R.id.btnClose)).setOnClickListener(onCloseButtonListener);
            ((ImageButton) rootView.findViewById(R.id.btnClose)).setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));

            AnalyticsManager.getInstance().sendPageView(show.getAnalyticsType(), show.id);

            imgShow = (ImageView) rootView.findViewById(R.id.imgShow);
            imgShow.setTransitionName(transitionName);
            Log.d("ANI transitionName: " + imgShow.getTransitionName());



            swpItems = (SwipeRefreshLayout) rootView.findViewById(R.id.swpItems);

            // setRefreshing is posted to the view's queue so it runs after this layout pass. The
            // swipe gesture is then disabled, so only code drives the spinner.
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });
            swpItems.setEnabled(false);

            recItems = (RecyclerView) rootView.findViewById(R.id.recItems);
            // Builds the first item list from the feed as it stands before any load. refresh
            // rebuilds it once data arrives.
            currentSeason = audiblesFeed.getDefaultSeason();
            audiblesPageManager.updateItems(show, audiblesFeed, currentSeason);
            audiblesAdapter = new AudiblesAdapter(audiblesPageManager.getItems());

            audiblesAdapter.setAudibleButtonListener(onAudibleButtonListener);
            audiblesAdapter.setPlayButtonListener(onPlayButtonListener);
            audiblesAdapter.setSeasonButtonListener(onSeasonButtonListener);
            audiblesAdapter.setSignInButtonListener(onSignInButtonListener);
            audiblesAdapter.setShareButtonListener(onShareButtonListener);

            audiblesAdapter.setShowEpisodeNumbers(show.isSerialPodcast());
            audiblesAdapter.setLoadMoreButtonListener(onLoadMoreButtonListener);

            LinearLayoutManager mListenerLayoutManager = new LinearLayoutManager(app);
            mListenerLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            recItems.setHasFixedSize(false);
            recItems.setLayoutManager(mListenerLayoutManager);
            recItems.setAdapter(audiblesAdapter);
            // The list stays hidden, with the show image in view, until refresh finds the feed
            // loaded.
            recItems.setVisibility(View.GONE);

            updateToolbarText(show.title);

            Log.d("ANI Load show image");

            // The image loads into target, which makes the swipe layout visible and resumes the
            // postponed transition.
            GlideApp.with(getContext()).load(show.getImageUrl()).into(target);

            // With animation disabled there is no transition end to wait for, so loading starts
            // immediately.
            if (!enableAnim) startFeed();

        }

        instance = this;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        instance = null;
        // Stops loading once the view is gone, because refresh would otherwise touch views that no
        // longer exist.
        audiblesFeed.stopFeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here, and reattaching in onResume, limits refresh calls from the feed to the
        // time the fragment is resumed.
        audiblesFeed.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        audiblesFeed.addObserver(this);

        // When the fragment is not marked visible, the login check below is skipped, but the
        // observer stays attached.
        if (!getUserVisibleHint()) return;

        Log.d("15M onResume()");
        // Rebuilds the list after a login change, for example on returning from LoginActivity, so
        // items that depend on sign-in are shown correctly.
        if (isLoggedInStateChangedSincePause()) {
            Log.d("15M Refresh list");
            refresh();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public View.OnClickListener onSeasonButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag holds the season number and is unboxed from Integer. refresh then rebuilds
            // the items from the already loaded feed for that season, without fetching again.
            currentSeason = (int) v.getTag();
            AnalyticsManager.getInstance().sendPageView(show.getAnalyticsType(), show.id, String.valueOf(currentSeason));
            refresh();
        }
    };

    /**
     * Opens a preview of the tapped episode, and play taps in the dialog go through the same
     * onPlayButtonListener.
     */
    public View.OnClickListener onAudibleButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            EpisodePreviewDialogFragment episodePreviewDialogFragment = EpisodePreviewDialogFragment.newInstance();
            episodePreviewDialogFragment.setEpisode((AudibleItem) v.getTag());
            episodePreviewDialogFragment.setShow(show);
            episodePreviewDialogFragment.setOnPlayClickListener(onPlayButtonListener);
            episodePreviewDialogFragment.show(getChildFragmentManager(), "EpisodePreviewDialog");
        }
    };

    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Showing the image and hiding the list first lets the image animate back as the
            // shared element while the fragment closes.
            prepareExitTransition();
            closeFragment();
        }
    };

    public void prepareExitTransition() {
        imgShow.setVisibility(View.VISIBLE);
        recItems.setVisibility(View.GONE);
    }

    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        public void onClick(View v) {

            AudibleItem audible = (AudibleItem) v.getTag();

            Log.d("AUD onPlayButtonListener()");

            if (audible == null) return;

            // The play event is sent only when this episode is not the selected on-demand item or
            // playback is paused, so tapping an episode that is already playing sends nothing.
            if (!app.isOnDemandSelected(audible.toAudibleOnDemandItem()) || app.isOnDemandPaused()) AnalyticsManager.getInstance().sendEvent(audible.getCategory(), "play", String.valueOf(audible.getAnalyticsId()), 0);

            // Haptic feedback fires only when switching to a different episode.
            if (!app.isOnDemandSelected(audible.toAudibleOnDemandItem())) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (audiblesPageManager == null) return;

            List<PageItem> items = audiblesPageManager.getItems();
            if (Utils.isEmpty(items)) return;


            // Builds the play queue from the page items that carry an episode, in page order. For
            // example, if the page holds one item without an audible and then episodes A and B,
            // the queue is [A, B], and tapping B starts playback at index 1.
            List<AudibleItem> audibles = new ArrayList<AudibleItem>();
            for (final PageItem item : items) {
                if (item == null) continue;
                if (item.audible == null) continue;
                audibles.add(item.audible);
            }

            Log.d("STATE playAudibles(" + audibles.size() + ", " + audibles.indexOf(audible) + ")");
            app.playAudibles(audibles, audibles.indexOf(audible));
            updateNowPlaying();
        }
    };

    public View.OnClickListener onRefreshButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Retry shows the spinner, hides the retry card and restarts the whole feed, including
            // its one-second delay.
            swpItems.setRefreshing(true);
            rootView.findViewById(R.id.lytRefresh).setVisibility(View.GONE);
            startFeed();
        }
    };

    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d("AUD onSignInButtonListener()");

            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            loginIntent.putExtra("fromSettings", true);
            loginIntent.putExtra("audioPreviewIncentiveText", app.getAudioPreviewLoginMessage());
            // The result comes back to onActivityResult, which only forwards it to super. The list
            // is refreshed instead by the login-change check in onResume.
            startActivityForResult(loginIntent, 1234);
        }
    };

    public View.OnClickListener onShareButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("AUD onShareButtonListener()");

            AnalyticsManager.getInstance().sendEvent("drawer", "share", null, 0);

            String shareSubject = app.getLanguageString("share_subject").replace("#APP#", getString(R.string.app_name));
            // Both placeholders in the share template are replaced: #SHOW# with the show title and
            // #SHUTTLE_LINK# with the show's link.
            String shareText = app.getLanguageString("share_listen_again_show_no_handle").replace("#SHOW#", show.getTitle()).replace("#SHUTTLE_LINK#", show.shuttleUrl);
            String shareLink = show.shuttleUrl;
            app.share(shareSubject, shareText, shareLink);
        }
    };

    public View.OnClickListener onLoadMoreButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("AUD onLoadMoreButtonListener()");
            // Loads only when the feed reports another page. This path calls startFeed(int), which
            // runs on the calling thread with no delay.
            if (audiblesFeed.hasNextPage()) {
                swpItems.post(new Runnable() {
                    @Override
                    public void run() {
                        swpItems.setRefreshing(true);
                    }
                });
                startFeed(audiblesFeed.getNextPage());
            }
        }
    };


    /**
     * Receives the show image as a BitmapDrawable and drives the postponed enter transition from
     * both success and failure.
     */
    private BaseTarget target = new BaseTarget<BitmapDrawable>() {

        @Override
        public void onResourceReady(final BitmapDrawable resource, Transition<? super BitmapDrawable> transition) {
            Log.d("ANI onResourceReady()");
            swpItems.setVisibility(View.VISIBLE);
            imgShow.setImageBitmap(resource.getBitmap());
            // Resumes the transition postponed in onCreate. When animation is enabled, the end of
            // that transition calls startFeed.
            startPostponedEnterTransition();
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            Log.d("ANI onLoadFailed()");
            swpItems.setVisibility(View.VISIBLE);
            // Resumes the postponed transition even without a bitmap, so the feed still starts.
            startPostponedEnterTransition();
        }

        @Override
        public void getSize(SizeReadyCallback cb) {
            // Asks Glide for the image at its original size rather than a view-measured size.
            cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
        }

        @Override
        public void removeCallback(SizeReadyCallback cb) {
        }

    };



    /**
     * Runs on a new thread. It waits one second, ignoring any interruption, then binds the show
     * and reconfigures the feed. The feed is stopped before its settings and URL change, so the
     * restart uses the new values.
     */
    private void startFeed() {
        Log.d("ANI startFeed()");

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}

                audiblesFeed.setShow(show);
                audiblesFeed.stopFeed();
                audiblesFeed.setUpdateInterval(-1);
                audiblesFeed.setMaxLoadErrors(0);

                audiblesFeed.setUrl(APIManager.getAudiblesUrl(show));
                Log.d("audiblesUrl: "+ APIManager.getAudiblesUrl(show));

                audiblesFeed.startFeed();
            }

        }).start();

    }

    /**
     * Loads one specific page with the same settings as startFeed(). It runs on the caller's
     * thread without the delay and does not call setShow again.
     */
    private void startFeed(int nextPage) {
        Log.d("ANI startFeed()");

        audiblesFeed.stopFeed();
        audiblesFeed.setUpdateInterval(-1);
        audiblesFeed.setMaxLoadErrors(0);
        audiblesFeed.setUrl(APIManager.getAudiblesUrl(show, nextPage));
        Log.d("audiblesUrl: "+ APIManager.getAudiblesUrl(show, nextPage));
        audiblesFeed.startFeed();

    }

    /**
     * Does nothing until the feed reports loaded. Otherwise it switches to the UI thread, because
     * update may be called from the feed's own thread.
     */
    public void refresh() {

        Log.d("STATE refresh()");
        Log.d("audiblesFeed.isLoaded() + "+ audiblesFeed.isLoaded());

        if (audiblesFeed.isLoaded()) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    swpItems.setRefreshing(false);
                    recItems.setVisibility(View.VISIBLE);
                    imgShow.setVisibility(View.INVISIBLE);

                    final CardView lytRefresh = (CardView) rootView.findViewById(R.id.lytRefresh);
                    lytRefresh.setCardBackgroundColor(app.getAppBackgroundColor());

                    if (audiblesFeed.hasAudibles()) {

                        lytRefresh.setVisibility(View.GONE);

                        // Replaces the "not chosen" marker -1 with the feed's default season once
                        // data has loaded.
                        if (currentSeason == -1) currentSeason = audiblesFeed.getDefaultSeason();

                        audiblesPageManager.updateItems(show, audiblesFeed, currentSeason);
                        audiblesAdapter.setCurrentSeason(currentSeason);
                        audiblesAdapter.notifyDataSetChanged();

                    } else {

                        // A loaded feed with no audibles shows the retry card, whose button
                        // restarts the feed through onRefreshButtonListener.
                        lytRefresh.setVisibility(View.VISIBLE);
                        ((TextView) lytRefresh.findViewById(R.id.txtRefresh)).setText(app.getLanguageString("audibles_retry"));
                        ((Button) lytRefresh.findViewById(R.id.btnRefresh)).setText(app.getLanguageString("audibles_retry_button"));
                        lytRefresh.findViewById(R.id.btnRefresh).setOnClickListener(onRefreshButtonListener);

                    }

                }
            });

        }

    }

    /**
     * Ignores notifications from any other observable. The argument is only logged, and refresh
     * reads everything from audiblesFeed itself.
     */
    @Override
    public void update(Observable o, Object arg) {
        Log.d("update()");
        if (o == audiblesFeed) {
            Log.d("observable == audiblesFeed");
            Log.d("data: "+ (arg != null ? arg.getClass().getSimpleName() : "null"));
            refresh();
        }
    }


}
