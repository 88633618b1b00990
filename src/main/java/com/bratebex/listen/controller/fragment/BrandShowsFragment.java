/*
 * Grid of one brand's shows, read from the shared app.brandShowsFeed that BrandFragment configures
 * and starts. The grid has two columns: shows take one column, and titles and any other row take
 * the full width. A refresh spinner shows until the feed has shows. While resumed, the fragment
 * observes the feed, and each update rebuilds the items on the view's thread and clears the
 * spinner. The page manager is built in the constructor, so it outlives view recreation.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.ShowAdapter;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowPageManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;

public class BrandShowsFragment extends ShowsFragment {

    /**
     * Column count of the grid; TITLE_GRID_SPAN equals it, so full-width rows fill a whole row.
     */
    private static final int MAX_GRID_SPAN = 2;
    private static final int TITLE_GRID_SPAN = 2;
    private static final int SHOW_GRID_SPAN = 1;

    public static BrandShowsFragment newInstance(String stationBrandCode, ArrayList<Integer> brandStationIds) {

        BrandShowsFragment f = new BrandShowsFragment();

        Bundle bdl = new Bundle();
        bdl.putString("stationBrandCode", stationBrandCode);
        bdl.putIntegerArrayList("brandStationIds", brandStationIds);
        f.setArguments(bdl);

        return f;
    }

    // VIEWS
    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;
    // VARS
    private ShowPageManager showPageManager;
    private ShowAdapter showAdapter;

    /* *****************************************************************************************************************
       FRAGMENT
    */
    public BrandShowsFragment() {

        // Created once per fragment, not per view, so its items survive onCreateView being called
        // again.
        showPageManager = new ShowPageManager();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shows, container, false);

        // views
        swpItems = rootView.findViewById(R.id.swpItems);
        // The swipe gesture is off; the layout is used only as a loading indicator.
        swpItems.setEnabled(false);
        // Only an empty feed shows the spinner, which refresh clears. The call is posted so it
        // runs after the view has been laid out.
        if (app.brandShowsFeed.getShows().size() == 0)
            swpItems.post(new Runnable() {
                @Override public void run() {
                    swpItems.setRefreshing(true);
                }
            });
        recItems = rootView.findViewById(R.id.recItems);

        showPageManager.updateItems(app.brandShowsFeed.getShows(), app.brandShowsFeed.getHighlightedShows());
        showAdapter = new ShowAdapter(showPageManager.getItems());
        showAdapter.setShowButtonListener(onShowButtonListener);
        showAdapter.setSignInButtonListener(onSignInButtonListener);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), MAX_GRID_SPAN);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Example: a TITLE row spans 2 columns, then SHOW rows take 1 each, giving two
                // shows per grid row below the title.
                PageItemType pageItemType = PageItemType.fromInt(showAdapter.getItemViewType(position));

                switch (pageItemType) {

                    case SHOW_HIGHLIGHTED:
                    case SHOW:
                        return SHOW_GRID_SPAN;
                    case TITLE:
                        return TITLE_GRID_SPAN;
                    // Any type other than SHOW and SHOW_HIGHLIGHTED is full width.
                    default:
                        return TITLE_GRID_SPAN;
                }
            }
        });

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(gridLayoutManager);
        int spacing = (int) getResources().getDimension(R.dimen.large_size);
        recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, spacing, true));

        recItems.setAdapter(showAdapter);

        return rootView;
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
    }
    @Override
    public void onPause() {

        super.onPause();

        app.brandShowsFeed.deleteObserver(this);
    }
    @Override
    public void onResume() {

        super.onResume();

        app.brandShowsFeed.addObserver(this);

        // Work below runs only while the fragment is visible; the observer above is added either
        // way.
        if (!getUserVisibleHint()) return;

        Log.d("15M onResume()");

        // The login state is tracked by the inherited fragment; when it changed while paused, the
        // items are rebuilt from the feed.
        if (isLoggedInStateChangedSincePause()) {

            Log.d("15M Refresh list");
            ArrayList<Integer> brandStationIds = getArguments().getIntegerArrayList("brandStationIds");
            showPageManager.updateItems(app.brandShowsFeed.getShows(), app.brandShowsFeed.getHighlightedShows());
            showAdapter.notifyDataSetChanged();
        }

        // set analytics screen name
        AnalyticsManager.getInstance().sendPageView("/brand/", String.valueOf(getArguments().getString("stationBrandCode")), "shows");
    }

    /* *****************************************************************************************************************
       OBSERVABLE
    */
    @Override
    public void update(Observable o, Object obj) {

        Log.d("update()");

        // Only notifications from the shared shows feed cause a refresh.
        if (o == app.brandShowsFeed) {

            Log.d("UPD observable == brandShowsFeed");
            refresh();
        }
    }

    /* *****************************************************************************************************************
       REFRESH
    */
    private void refresh() {

        Log.d("UPD refresh()");
        // Nothing happens before onCreateView has set recItems. Once it is set, the update is
        // posted to the view's message queue, which also stops the spinner started in
        // onCreateView.
        if (recItems != null) recItems.post(new Runnable() {

            @Override
            public void run() {

                showPageManager.updateItems(app.brandShowsFeed.getShows(), app.brandShowsFeed.getHighlightedShows());
                showAdapter.notifyDataSetChanged();
                swpItems.setRefreshing(false);
            }
        });
    }
}
