/*
 * Brand landing page that reuses HomeFragment's list machinery: items are built by a
 * BrandPageManager from the brand's stations plus a per-fragment blocks feed, and shown through a
 * HomeAdapter. The brand code passed to newInstance is read from the arguments in onCreateView,
 * which also starts the blocks feed and configures the shared brandShowsFeed. Observers on both
 * feeds are added in onResume and removed in onPause, and the blocks feed is stopped in onDestroy.
 * Each notification calls refresh, which rebuilds the items on the UI thread and, the first time
 * highlighted blocks exist, runs a one-time scroll to the top.
 */
package com.bratebex.listen.controller.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.BlocksFeed;
import com.bratebex.listen.model.BrandPageManager;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.SpeedLinearLayoutManager;

import java.util.ArrayList;
import java.util.Observable;

public class BrandFragment extends HomeFragment {

    public static BrandFragment newInstance(String stationBrandCode) {

        BrandFragment f = new BrandFragment();
        Bundle bdl = new Bundle();
        bdl.putString("stationBrandCode", stationBrandCode);
        f.setArguments(bdl);

        return f;
    }

    // PROMOS
    private boolean promoDisplayed = false;

    // VARS
    private String stationBrandCode = null;
    private String stationBrandName = null;
    /**
     * A new feed per fragment, so the first updateItems in onCreateView sees no blocks until the
     * feed delivers.
     */
    private BlocksFeed blocksFeed = new BlocksFeed();
    /**
     * Stations sharing this brand code; filled in onCreateView and reused by every refresh and by
     * the shows listener.
     */
    private ArrayList<StationListItem> brandStations;

    // CLICK LISTENERS
    public View.OnClickListener onMoreStationsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // show more stations page
            addFragmentOnTopWithFade(BrandMoreStationsFragment.newInstance(), false);
        }
    };
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The view's tag must be a StationListItem; its name is resolved through initFeed's
            // root stations before changing station.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            StationListItem stationItem = (StationListItem) v.getTag();

            // change station to one of same brand
            changeStation(app.initFeed.getRootStationByName(stationItem.stationName), false);

            // update page items
            homePageManager.updateItems(brandStations, blocksFeed.getHighlightedBlocks(), blocksFeed.getBlocks(), stationBrandName);
            // Uses the same argument value that refresh passes for ordinary feed updates.
            homeAdapter.notifyDataSetChanged(false);
        }
    };
    public View.OnClickListener showsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ArrayList<Integer> brandStationIds = new ArrayList<>();
            // Ids of all brand stations are passed to BrandShowsFragment as an argument list.
            for (StationListItem stationListItem : brandStations) brandStationIds.add(Integer.valueOf(stationListItem.stationId));

            BrandShowsFragment brandShowsFragment = BrandShowsFragment.newInstance(stationBrandCode, brandStationIds);
            addFragmentOnTopWithFade(brandShowsFragment, false);
        }
    };

    /* *****************************************************************************************************************
       FRAGMENT
    */
    public BrandFragment() { }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
        // The brand code comes from the arguments set by newInstance; a fragment created another
        // way has no arguments and getArguments() returns null.
        app.setCurrentStationInfo();

        // vars
        stationBrandCode = getArguments().getString("stationBrandCode");

        // views
        recItems = rootView.findViewById(R.id.recItems);

        // manager
        homePageManager = new BrandPageManager();

        // stations
        brandStations = app.appStationsFeed.getStationsByBrand(stationBrandCode);
        // The stored brand name wins over the station list. The fallback reads index 0, so the
        // brand code must match at least one station or get(0) throws.
        stationBrandName = app.getCurrentBrandName();
        if (stationBrandName == null) stationBrandName = brandStations.get(0).getName(); // fallback default to first station brand name

        // Builds the first page from the brand stations with an empty blocks feed; blocks are
        // added by later refreshes.
        homePageManager.updateItems(brandStations, blocksFeed.getHighlightedBlocks(), blocksFeed.getBlocks(), stationBrandName);

        // adapter
        homeAdapter = new HomeAdapter(homePageManager.getItems());
        homeAdapter.setMoreStationsButtonListener(onMoreStationsButtonListener);
        homeAdapter.setStationButtonListener(onStationButtonListener);
        homeAdapter.setMessageStationButtonListener(onMessageStationButtonListener);
        homeAdapter.setPlaylistButtonListener(onPlaylistButtonListener);
        homeAdapter.setPromoGenericButtonListener(onPromoGenericButtonListener);
        homeAdapter.setPromoAudioButtonListener(onPromoAudioButtonListener);
        homeAdapter.setPromoTopCloseButtonListener(onPromoTopCloseButtonListener);
        homeAdapter.setShowsButtonListener(showsButtonListener);
        homeAdapter.setPromoListListener(promoListListener);
        // Stable ids let RecyclerView match rows across the full-data notifications that every
        // refresh sends.
        homeAdapter.setHasStableIds(true);

        // layout manager
        SpeedLinearLayoutManager linearLayoutManager = new SpeedLinearLayoutManager(app);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        recItems.setHasFixedSize(false);
        // A zero change duration makes rebuilt rows swap at once instead of cross-fading on each
        // notifyDataSetChanged.
        recItems.getItemAnimator().setChangeDuration(0);

        recItems.setLayoutManager(linearLayoutManager);
        recItems.setAdapter(homeAdapter);

        // The shared instance reference now points to this brand page.
        instance = this;

        // set toolbar brand name
        app.setCurrentBrandName(stationBrandName);
        // The brand name is stored on app and shown in the toolbar before the feeds start.
        updateToolbarText(stationBrandName);

        // start feeds
        startAppBlocksFeed();
        startBrandShowsFeed();

        return rootView;
    }
    @Override
    public void onDestroy() {

        blocksFeed.stopFeed();
        super.onDestroy();
    }
    @Override
    public void onPause() {

        super.onPause();

        // Observers are dropped while paused, so refresh does not run then; onResume adds them
        // again.
        blocksFeed.deleteObserver(this);
        app.brandShowsFeed.deleteObserver(this);
    }
    @Override
    public void onResume() {

        Log.d("IMD", "onResume() BRAND");
        super.onResume();

        blocksFeed.addObserver(this);
        app.brandShowsFeed.addObserver(this);

        // set analytics screen name
        if (!getUserVisibleHint()) return;

        // The page view is sent only when the fragment is visible.
        AnalyticsManager.getInstance().sendPageView("/brand/", stationBrandCode);
    }

    /* *****************************************************************************************************************
       CUSTOM
    */
    public void startBrandShowsFeed() {

        com.renvolia.framework.utils.Log.d("startBrandShowsFeed()");
        // app.brandShowsFeed is shared with BrandShowsFragment, which reads its shows, so this
        // configuration and URL decide what that screen shows.
        app.brandShowsFeed.setUpdateInterval(-1); // disabled
        app.brandShowsFeed.setMaxLoadErrors(0);
        app.brandShowsFeed.setBackgroundUpdate(true);
        app.brandShowsFeed.setCache(app, true);
        String url = APIManager.getBrandShowsUrl(stationBrandCode);
        app.brandShowsFeed.setUrl(url);
        app.brandShowsFeed.setSortAZ(true);
        app.brandShowsFeed.startFeed();
    }

    /* *****************************************************************************************************************
        OBSERVER
    */
    @Override
    public void update(Observable o, Object obj) {

        com.renvolia.framework.utils.Log.d("UPD update()");

        // appStationsFeed and currentStationFeed refresh with true, the blocks and shows feeds
        // with false.
        if (o == app.appStationsFeed) {

            com.renvolia.framework.utils.Log.d("observable == appStationsFeed");
            refresh(true);

        } else if (o == blocksFeed) {

            com.renvolia.framework.utils.Log.d("UPD observable == blocksFeed");
            refresh();

        } else if (o == app.currentStationFeed) {

            com.renvolia.framework.utils.Log.d("observable == app.currentStationFeed");
            refresh(true);

        } else if (o == app.brandShowsFeed) {

            com.renvolia.framework.utils.Log.d("observable == app.brandShowsFeed");
            refresh();
        }
    }
    @Override
    public void refresh() { refresh(false); }
    public void refresh(final boolean refreshOnStationChanged) {

        Log.d("IMD", "refresh() BRAND");

        // All adapter and scroll work runs on the UI thread, whatever thread the notification came
        // in on.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Exceptions in the rebuild are swallowed, so a failed refresh leaves the previous
                // items on screen.
                try {

                    // brandStations is null until onCreateView runs, so early notifications do
                    // nothing.
                    if ((app != null) && (brandStations != null)) {

                        Log.d("IMD", "brandStations.size():" + brandStations.size());
                        homePageManager.updateItems(brandStations, blocksFeed.getHighlightedBlocks(), blocksFeed.getBlocks(), stationBrandName);

                        homeAdapter.notifyDataSetChanged(refreshOnStationChanged);

                        if ((!isPromoDisplayed()) && (blocksFeed.hasHighlightedBlocks())) {

                            setPromoDisplayed(true);
                            // Jumping to row 1 and then posting a smooth scroll to 0 makes the
                            // list visibly scroll back to the top once the highlighted blocks
                            // first appear.
                            recItems.scrollToPosition(1);
                            recItems.post(new Runnable() {
                                @Override
                                public void run() {
                                    recItems.smoothScrollToPosition(0);
                                }
                            });
                        }
                    }
                } catch (Exception e) { }
            }
        });
    }

    /** BLOCKS **/
    private void startAppBlocksFeed() {

        com.renvolia.framework.utils.Log.d("BLO startAppBlocksFeed()");
        // Stopping first means a second call restarts the feed with the new settings.
        blocksFeed.stopFeed();
        // Interval set to 10 * 60 = 600.
        blocksFeed.setUpdateInterval(10 * 60);
        blocksFeed.setMaxLoadErrors(0);
        blocksFeed.setBackgroundUpdate(true);
        // The URL is a template from global config; the #BRAND_CODE# and #APP_ID# markers are
        // replaced with this brand's code and the base app id.
        String url = app.globalConfigFeed.getValue("all", "apmBrandBlocksUrl");
        String appBlocksUrl = url
                .replace("#BRAND_CODE#", stationBrandCode)
                .replace("#APP_ID#", APIManager.getBaseAppId());
        com.renvolia.framework.utils.Log.d("BLO appBlocksUrl: " + appBlocksUrl);
        blocksFeed.setUrl(appBlocksUrl);
        blocksFeed.startFeed();
    }

    public boolean isPromoDisplayed() { return promoDisplayed; }
    public void setPromoDisplayed(boolean value) { promoDisplayed = value; }

}
