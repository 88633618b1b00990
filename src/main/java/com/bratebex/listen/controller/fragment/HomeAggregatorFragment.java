/*
 * Builds the aggregator home screen as a vertical RecyclerView of featured stations and content
 * blocks. Rows are produced by HomeAggregatorPageManager and drawn by HomeAdapter, both held in
 * inherited fields. Every path that changes data (refresh, a station tap, closing a promo) calls
 * updateItems with the featured stations and the highlighted and ordinary blocks, then notifies
 * the adapter. Tapping an adults-only show first opens an age gate activity. The show opens in
 * onActivityResult when the gate returns its id.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.BlockItem;
import com.bratebex.listen.model.HomeAggregatorPageManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.view.SpeedLinearLayoutManager;

import java.util.ArrayList;

public class HomeAggregatorFragment extends HomeFragment {

    /**
     * The arguments bundle is empty but present, so getArguments never returns null for this
     * fragment.
     */
    public static HomeAggregatorFragment newInstance() {
        HomeAggregatorFragment fragment = new HomeAggregatorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_home, container, false);

        // Current station info is set before the feed data is read to build the first rows.
        app.setCurrentStationInfo();

        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

        homePageManager = new HomeAggregatorPageManager();
        homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());

        homeAdapter = new HomeAdapter(homePageManager.getItems());
        homeAdapter.setMoreStationsButtonListener(onMoreStationsButtonListener);
        homeAdapter.setStationButtonListener(onStationButtonListener);
        homeAdapter.setMessageStationButtonListener(onMessageStationButtonListener);
        homeAdapter.setPlaylistButtonListener(onPlaylistButtonListener);
        homeAdapter.setPromoGenericButtonListener(onPromoGenericButtonListener);
        homeAdapter.setPromoAudioButtonListener(onPromoAudioButtonListener);
        homeAdapter.setPromoTopCloseButtonListener(onPromoTopCloseButtonListener);
        homeAdapter.setShowButtonListener(onShowButtonListener);
        homeAdapter.setPromoListListener(promoListListener);
        homeAdapter.setAudibleButtonListener(onPlayButtonListener);
        homeAdapter.setViewAllButtonListener(onViewAllButtonListener);
        // Stable ids let the adapter keep row views matched to items across the full-data
        // notifications used throughout this class.
        homeAdapter.setHasStableIds(true);

        SpeedLinearLayoutManager llman = new SpeedLinearLayoutManager(app);
        llman.setOrientation(RecyclerView.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(llman);
        // A zero change duration makes row updates after a refresh appear at once, without the
        // default cross-fade.
        recItems.getItemAnimator().setChangeDuration(0l);

        if(!app.isPromoDisplayed()){
            // First display only: jump down one item, then scroll back to the top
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

        // Publishes this fragment through the inherited instance field once its views and adapter
        // are ready.
        instance = this;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getUserVisibleHint() == false) return;
    }

    @Override
    public void refresh() {
        // The row-type list is captured before the update and compared after it, and the adapter
        // is told whether the sequence of row types stayed the same. Any exception inside leaves
        // the list as it was.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Need to check feed not null
                    if(app != null && app.appStationsFeed != null) {
                        ArrayList<StationListItem> items = app.getFeaturedStations();
                        ArrayList<PageItemType> rows = homeAdapter.getItemTypes();
                        homePageManager.updateItems(items, app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
                        homeAdapter.notifyDataSetChanged(rows.equals(homeAdapter.getItemTypes()));
                    }
                } catch (Exception e) {}
            }
        });
    }

    public View.OnClickListener onMoreStationsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The full station list opens as a fragment on top, with a fade.
            addFragmentOnTopWithFade(AllStationsFragment.newInstance(), false);
        }
    };

    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The station comes from the tapped view's tag. Its name sets the brand and picks the
            // root station to switch to. The rows are then rebuilt with the same before-and-after
            // row-type comparison as refresh, and the brand switch happens last.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            StationListItem station = (StationListItem) view.getTag();

            app.setCurrentBrandName(station.stationName);

            changeStation(app.initFeed.getRootStationByName(station.stationName), false, null);

            ArrayList<PageItemType> rows = homeAdapter.getItemTypes();
            homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
            homeAdapter.notifyDataSetChanged(rows.equals(homeAdapter.getItemTypes()));

            switchToBrand(station.getBrandCode());
        }
    };

    public View.OnClickListener onPromoTopCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // As on the station home, the closed promo is marked; the rows are rebuilt from the
            // featured stations, as refresh builds them.
            ((BlockItem) view.getTag()).closed = true;
            homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
            // Here the plain notification is used, without comparing row types, because a closed
            // promo changes the rows.
            homeAdapter.notifyDataSetChanged();
        }
    };

    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            PageItem item = (PageItem) view.getTag();

            // A show marked adults-only opens the age gate unless the settings already hold the
            // AgeOver18 key.
            if(item.show.isAdultsOnly() && !app.settings.contains("AgeOver18")){

                // Show age gate then click on show
                Intent intent = new Intent(getActivity(), AgeGateActivity.class);
                // The show id is sent so the gate can hand it back; onActivityResult reads it back
                // as an int.
                intent.putExtra("showId", item.show.getId());
                // An aggregator sets no station until one plays; the gate then takes the first one's colour.
                intent.putExtra("stationId", (app.currentStation != null ? app.currentStation : app.initFeed.getStation(0)).getId());
                intent.putExtra("adultsOnlyMessage", item.show.getDescription());

                // Request code 1239 is the one onActivityResult checks for.
                startActivityForResult(intent, 1239);

            }
            else {
                // Shows of type SHOW open with an animation from their back image, found in the
                // tapped view's parent layout. Every other type opens with a fade and the
                // fragment's own animation turned off.
                if(item.type == PageItemType.SHOW){

                    // Parent layout is the RelativeLayout root
                    RelativeLayout containerLayout = (RelativeLayout) view.getParent();

                    // Get the back image view to animate it
                    ImageView imgShowBack = (ImageView) containerLayout.findViewById(R.id.imgShowBack);

                    AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                    audiblesFragment.setShow(item.show);

                    addFragmentOnTopShow(audiblesFragment, imgShowBack);

                }else{
                    AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                    audiblesFragment.setAnimEnabled(false);
                    audiblesFragment.setShow(item.show);

                    addFragmentOnTopWithFade(audiblesFragment, false);
                }
            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Age gate result: the show opens once the gate is passed.
        if (requestCode == 1239 && data != null && data.getIntExtra("showId", -1) != -1) {
            AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
            audiblesFragment.setAnimEnabled(false);
            audiblesFragment.setShow(app.showsFeed.getShowItem(String.valueOf(data.getIntExtra("showId", -1))));
            addFragmentOnTopWithFade(audiblesFragment, false);
        }
    }
}
