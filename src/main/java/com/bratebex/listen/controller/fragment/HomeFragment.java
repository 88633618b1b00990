/*
 * Builds the home screen as a vertical RecyclerView. Its rows come from a HomePageManager filled
 * with the app's stations, highlighted blocks and blocks, and a HomeAdapter renders them using the
 * click listeners defined here. While the fragment is resumed and visible it observes the station,
 * block and current-station feeds and the listening manager, and it receives audio events. Each
 * change rebuilds the rows on the UI thread through refresh, or notifies only the
 * continue-listening part. A task on the app handler nudges the adapter's promo list every few
 * seconds; onResume arms it and onPause cancels it. Click handlers switch stations, open browser
 * or deep-link targets, hide promos, and start or toggle on-demand playback.
 */
package com.bratebex.listen.controller.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BlockItem;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.HomePageManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class HomeFragment extends ListenFragment implements Observer {

    /**
     * Delay between promo list ticks, applied on each re-arm by setPromoListUpdateTimer.
     */
    private static final int PROMO_UPDATE_INTERVAL_MS = 3000;

    /**
     * Set at the end of onCreateView and cleared in onDestroy, so getInstance returns null before
     * the view exists and after destruction.
     */
    protected static HomeFragment instance;

    protected RecyclerView recItems;
    protected HomePageManager homePageManager;
    protected HomeAdapter homeAdapter;

    public static HomeFragment getInstance() { return instance; }

    /**
     * The arguments bundle is empty; the fragment reads everything from the app singleton instead.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the returned view is attached by the fragment framework,
        // not by this call.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        app.setCurrentStationInfo();
        recItems = (RecyclerView)rootView.findViewById(R.id.recItems);

        homePageManager = new HomePageManager();
        // The rows are filled before the adapter is built, so the adapter receives the populated
        // item list.
        homePageManager.updateItems(app.getAppStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());

        homeAdapter = new HomeAdapter(homePageManager.getItems());
        homeAdapter.setMoreStationsButtonListener(onMoreStationsButtonListener);
        homeAdapter.setStationButtonListener(onStationButtonListener);
        homeAdapter.setMessageStationButtonListener(onMessageStationButtonListener);
        homeAdapter.setPlaylistButtonListener(onPlaylistButtonListener);
        homeAdapter.setPromoGenericButtonListener(onPromoGenericButtonListener);
        homeAdapter.setPromoAudioButtonListener(onPromoAudioButtonListener);
        homeAdapter.setPromoTopCloseButtonListener(onPromoTopCloseButtonListener);
        homeAdapter.setPromoListListener(promoListListener);
        homeAdapter.setAudibleButtonListener(onPlayButtonListener);
        homeAdapter.setViewAllButtonListener(onViewAllButtonListener);
        // setHasStableIds must run before the adapter is attached, which happens in the setAdapter
        // call below. RecyclerView rejects the change once observers are registered.
        homeAdapter.setHasStableIds(true);

        LinearLayoutManager linearLayoutManager = new SpeedLinearLayoutManager(app);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(linearLayoutManager);

        // A zero change duration makes the frequent refreshes and promo ticks redraw changed rows
        // without the default cross-fade.
        recItems.getItemAnimator().setChangeDuration(0);

        // Runs only while the app-level promo flag is unset. Setting the flag first keeps later
        // view creations from repeating the jump to row 1 and the smooth scroll back to row 0
        // after 500 ms.
        if (!app.isPromoDisplayed()) {
            app.setPromoDisplayed(true);
            recItems.scrollToPosition(1);
            recItems.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recItems.smoothScrollToPosition(0);
                }
            }, 500);
        }

        recItems.setAdapter(homeAdapter);

        instance = this;

        return rootView;
    }

    /**
     * The static instance is cleared before super.onDestroy, which also nulls app in
     * ListenFragment.
     */
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes every registration made in onResume. java.util.Observable ignores the removal of
        // an observer that was never added, which happens when onResume returned early.
        app.appStationsFeed.deleteObserver(this);
        app.blocksFeed.deleteObserver(this);
        app.currentStationFeed.deleteObserver(this);
        ListeningManager.getInstance().deleteObserver(this);

        app.removeAudioEventListener(this);
        AimChromecast.getInstance().removeAudioEventListener(this);

        cancelPromoListUpdateTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The promo timer is armed before the visibility check, so ticks run whenever the fragment
        // is resumed. Refresh and observer registration wait until the fragment is visible;
        // ListenFragment.setUserVisibleHint re-enters onResume at that point.
        // Observable.addObserver skips duplicates, so re-entry does not double-register the feeds.
        setPromoListUpdateTimer();

        if (!getUserVisibleHint())
            return;

        refresh();

        app.appStationsFeed.addObserver(this);
        app.blocksFeed.addObserver(this);
        app.currentStationFeed.addObserver(this);
        ListeningManager.getInstance().addObserver(this);

        app.addAudioEventListener(this);
        AimChromecast.getInstance().addAudioEventListener(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        Log.d("UPD update()");

        if (observable == app.appStationsFeed) {
            Log.d("observable == appStationsFeed");
            refresh();
        } else if (observable == app.blocksFeed) {
            Log.d("UPD observable == app.blocksFeed");
            refresh();
        } else if (observable == app.currentStationFeed) {
            Log.d("observable == app.currentStationFeed");
            refresh();
        } else if (observable == ListeningManager.getInstance()) {
            Log.d("observable == ListeningManager.getInstance()");
            refreshContinueListening();
        }
    }

    public void updateNowPlayingStation() {
        refresh();
    }

    protected void notifyStationsChanged() {
    }

    /**
     * Posts the rebuild to the UI thread. It reads the row types before updateItems and passes
     * whether they match afterwards to the adapter's notifyDataSetChanged(boolean). Any exception
     * inside the posted block is silently dropped.
     */
    public void refresh() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (app != null && app.appStationsFeed != null) {
                        ArrayList<PageItemType> rows = homeAdapter.getItemTypes();
                        homePageManager.updateItems(app.getAppStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
                        homeAdapter.notifyDataSetChanged(rows.equals(homeAdapter.getItemTypes()));
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * With zero or one audible the whole page is rebuilt through refresh, which posts once more to
     * the UI thread. With two or more, only notifyContinueListeningChanged runs.
     */
    public void refreshContinueListening() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ListeningManager.getInstance().countAudibles() <= 1) {
                        refresh();
                    } else {
                        homeAdapter.notifyContinueListeningChanged();
                    }
                } catch (Exception e) {
                    android.util.Log.e("IMD", "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only live and seekable-live events in the PLAYING or STOPPED state trigger a rebuild; every
     * other type or state is ignored.
     */
    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        super.audioEventReceived(audioEvent);
        if (audioEvent.type == AudioEvent.AudioType.LIVE || audioEvent.type == AudioEvent.AudioType.LIVE_SEEKABLE) {
            switch (audioEvent.state) {
                case PLAYING:
                case STOPPED:
                    refresh();
                    break;
            }
        }
    }

    protected String stripParameters(String url) {
        Log.d("FA stripParameters(" + url + ")");

        String result = url;

        try {
            URI uri = new URI(url);
            uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
            result = uri.toString();
        } catch (Exception ignored) {}

        return result;
    }

    private void setPromoListUpdateTimer() {
        // The handler is shared app-wide, but removal matches this Runnable only, so at most one
        // promo tick is pending and other posts are untouched.
        handler.removeCallbacks(promoUpdateTask);
        handler.postDelayed(promoUpdateTask, PROMO_UPDATE_INTERVAL_MS);
    }

    public void cancelPromoListUpdateTimer() {
        handler.removeCallbacks(promoUpdateTask);
    }

    /**
     * Runs on the handler, then posts to the RecyclerView. Re-arming happens inside that post, so
     * the chain stops when recItems is null until onResume or the adapter's onChange arms it
     * again.
     */
    private Runnable promoUpdateTask = new Runnable() {
        public void run() {
            try {
                if (recItems != null) {
                    recItems.post(new Runnable() {
                        public void run() {
                            homeAdapter.notifyPromoListChanged();
                            setPromoListUpdateTimer();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
        this.scrollToTop(recItems);
    }

    public OnClickListener onMoreStationsButtonListener = new OnClickListener() {
        public void onClick(View view) {
            // The target fragment is added without replacing the current one.
            addFragmentOnTopWithFade(MoreStationsFragment.newInstance(), false);
        }
    };

    public OnClickListener onStationButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // The adapter stores the row's StationListItem as the view tag. The station is
            // resolved to a root station by its name.
            StationListItem station = (StationListItem) view.getTag();

            changeStation(app.initFeed.getRootStationByName(station.stationName), false);

            // The rows are rebuilt right away, and false is passed, which is the same value
            // refresh passes when the row types differ.
            homePageManager.updateItems(app.getAppStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
            homeAdapter.notifyDataSetChanged(false);
        }
    };

    public OnClickListener onMessageStationButtonListener = new OnClickListener() {
        public void onClick(View v) {
            AnalyticsManager.getInstance().sendEvent("station list", "message studio", app.currentStation.getId(), 0);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.setType("message/rfc822");
            String studioEmail = app.getCurrentStationStudioEmail();
            // Falls back to a fixed address when the current station has no studio email.
            if (studioEmail == null) studioEmail = "studio@station.example";
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ studioEmail });
            try {
                // If no app can handle the send intent, a localized toast is shown instead of
                // failing.
                startActivity(Intent.createChooser(intent, "Send Mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), app.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public OnClickListener onPlaylistButtonListener = new OnClickListener() {
        public void onClick(View v) {
            AnalyticsManager.getInstance().sendEvent("station list", "playlist", null, 0);
            // Opens the station's playlist page in the in-app browser. The title is the station
            // name plus a localized suffix, and the header uses the station background color.
            BrowserFragment browserFragment = BrowserFragment.newInstance();
            browserFragment.setUrl(app.getCurrentStationPlaylistUrl());
            browserFragment.setTitle(app.getCurrentStationName() + " " + app.getLanguageString("settings_playlist_title"));
            browserFragment.setHeaderColor(app.getCurrentStationBackgroundColor());
            addFragmentOnTopWithFade(browserFragment, true);
        }
    };

    public OnClickListener onPromoGenericButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is a BlockItem. URLs starting with "http" (https included) open in the
            // browser, and analytics logs them without their query. URLs with the app's own scheme
            // go through the deep-link manager, marked as coming from the blocks feed. A null URL
            // or any other URL does nothing.
            BlockItem item = (BlockItem) v.getTag();
            String url = item.url;
            if (url != null && url.startsWith("http")) {
                AnalyticsManager.getInstance().sendEvent("feed", "open", stripParameters(url), 0);
                BrowserFragment browserFragment = BrowserFragment.newInstance();
                browserFragment.setUrl(url);
                browserFragment.setTitle(item.title);
                addFragmentOnTopWithFade(browserFragment, true);
            } else if (url != null && url.startsWith(getString(R.string.url_scheme))) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                DeepLinkManager.getInstance().setLink(Uri.parse(url));
                DeepLink link = DeepLinkManager.getInstance().getDeepLink();
                link.setFromBlocksFeed(true);
                handleDeepLink(link);
            }
        }
    };

    public OnClickListener onPromoAudioButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("HAP onPromoAudioButtonListener()");
            // The tag here is the link string itself. Unlike the generic promo, no scheme check is
            // made before it is parsed as a deep link.
            String url = (String) v.getTag();
            Log.d("HAP url: " + url);
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            DeepLinkManager.getInstance().setLink(Uri.parse(url));
            DeepLink link = DeepLinkManager.getInstance().getDeepLink();
            link.setFromBlocksFeed(true);
            handleDeepLink(link);
        }
    };

    public OnClickListener onPromoTopCloseButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onPromoTopCloseButtonListener()");
            BlockItem block = (BlockItem) view.getTag();
            // The closed flag is stored on the BlockItem object itself, so later rebuilds honour
            // it as long as blocksFeed keeps returning the same objects.
            block.closed = true;
            homePageManager.updateItems(app.getAppStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
            homeAdapter.notifyDataSetChanged();
        }
    };

    public OnClickListener onViewAllButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onViewAllButtonListener()");
            MainActivity mainActivity = MainActivity.getMainActivityInstance();
            // Delegates to the main activity's later-button handler with a null view, and does
            // nothing when no main activity instance exists.
            if (mainActivity != null) mainActivity.onLaterButtonListener(null);
        }
    };

    public OnClickListener onPlayButtonListener = new OnClickListener() {
        public void onClick(View view) {

            // The tag is the AudibleOnDemandItem for the row. Expired items are ignored before
            // anything else happens.
            AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) view.getTag();

            Log.d("AUD onPlayButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());

            if (onDemandItem.isExpired())
                return;

            // A live stream is stopped before any on-demand action so the two never play together.
            if (app.isPlaying())
                app.stopStreaming();

            // Haptic feedback fires only when the tap selects a different item, not when it
            // toggles the current one.
            if (!app.isOnDemandSelected(onDemandItem))
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // Tapping the item that is already selected and playing toggles pause/resume.
            // Analytics records a play only when the toggle leaves it unpaused.
            if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {
                app.pauseResumeOnDemand();
                if (!app.isOnDemandPaused())
                    AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);
            } else {
                int seekPosition = 0;

                AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);

                // Any on-demand session is replaced by a one-item playlist positioned at index 0
                // before playback is set up.
                app.stopOnDemand();
                app.playlist.clear();
                app.playlist.add(onDemandItem);
                app.playlistIdx = 0;

                updateNowPlaying();

                app.initOnDemand(app.playlist, app.playlistIdx, false);

                // Resume 15 seconds before the saved position, unless too close to either end
                OnDemandInfo onDemandInfo = app.getOnDemandInfo(onDemandItem.id);
                // For example, a saved position of 60000 ms resumes at 45000 ms, and a saved
                // position of 12000 ms resumes at 0. With no saved info, playback starts at 0.
                if (onDemandInfo != null) {
                    seekPosition = onDemandInfo.position;
                    if (seekPosition > 15000) {
                        seekPosition -= 15000;
                        if (seekPosition > onDemandInfo.duration - 15000)
                            seekPosition = 0;
                    } else {
                        seekPosition = 0;
                    }
                }

                app.startOnDemand(seekPosition);
            }
        }
    };

    protected HomeAdapter.PromoListListener promoListListener = new HomeAdapter.PromoListListener() {
        @Override
        public void onChange() {
            setPromoListUpdateTimer();
        }
    };
}
