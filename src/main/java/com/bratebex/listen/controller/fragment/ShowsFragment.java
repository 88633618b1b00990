/*
 * Shows the show list as a two-column grid, with rows built from app.showsFeed by ShowPageManager
 * and drawn by ShowAdapter. The fragment observes the feed only between onResume and onPause. Each
 * update posts refresh onto the RecyclerView, which rebuilds the rows and clears the loading
 * spinner set in onCreateView. Tapping a show opens AudiblesFragment, sending adults-only shows
 * through AgeGateActivity first; onActivityResult then opens the show the gate returns. The static
 * instance is set in onCreateView and cleared in onDestroyView, so getInstance returns null while
 * no view exists.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.ShowAdapter;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.ShowPageManager;
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class ShowsFragment extends ListenFragment implements Observer {

    /**
     * Set only after the view hierarchy is built and cleared when it is torn down, so callers of
     * getInstance must handle null.
     */
    private static ShowsFragment instance;

    public ShowsFragment() {
    }

    public static ShowsFragment newInstance() {
        ShowsFragment fragment = new ShowsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static ShowsFragment getInstance() {
        return instance;
    }

    private SwipeRefreshLayout swpItems;
    /**
     * The adapter is built from this manager's items, and later changes only call updateItems and
     * notifyDataSetChanged without giving the adapter a new list.
     */
    private ShowPageManager showPageManager = new ShowPageManager();
    private RecyclerView recItems;
    private ShowAdapter showAdapter;

    /**
     * Titles take both of the layout manager's 2 columns, so each title gets a full row, while
     * show cards take one column each and sit in pairs; MAX_GRID_SPAN also tells the spacing
     * decoration how many columns there are.
     */
    private static final int TITLE_GRID_SPAN = 2;
    private static final int SHOW_GRID_SPAN = 1;
    private static final int MAX_GRID_SPAN = 2;

    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view's tag must hold a PageItem, or this cast throws.
            PageItem pageItem = (PageItem) view.getTag();
            // The adult check comes before the type check, so any adults-only show goes to the
            // gate unless the "AgeOver18" setting is present.
            if (pageItem.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
                Intent intent = new Intent(getActivity(), AgeGateActivity.class);
                intent.putExtra("showId",pageItem.show.getId());
                intent.putExtra("stationId", app.currentStation.getId());
                intent.putExtra("adultsOnlyMessage", pageItem.show.getDescription());
                // Request code 1239 is the one onActivityResult checks to open the show after the
                // gate.
                startActivityForResult(intent,1239);
            } else if (pageItem.type == PageItemType.SHOW) {
                ImageView imgBack = (ImageView) ((RelativeLayout) view.getParent()).findViewById(R.id.imgShowBack);
                AudiblesFragment f = AudiblesFragment.newInstance();
                f.setShow(pageItem.show);
                addFragmentOnTopShow(f, imgBack);
            } else {
                AudiblesFragment f = AudiblesFragment.newInstance();
                f.setAnimEnabled(false);
                f.setShow(pageItem.show);
                addFragmentOnTopWithFade(f, false);
            }
        }
    };

    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("AUD onSignInButtonListener()");

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("fromSettings", true);
            intent.putExtra("audioPreviewIncentiveText", app.getAudioPreviewLoginMessage());
            // onActivityResult only handles 1239; a login made from here is picked up in onResume
            // through isLoggedInStateChangedSincePause.
            startActivityForResult(intent, 1234);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shows, container, false);

        // Load swipe refresh layout
        swpItems = (SwipeRefreshLayout) rootView.findViewById(R.id.swpItems);
        // Pull-to-refresh is turned off, so the layout only serves as a loading indicator.
        swpItems.setEnabled(false);

        // Show 'loading' indicator if we have no data yet
        if (app.showsFeed.getShows().size() == 0) {
            // Posted so the spinner is set after the view is attached. refresh() clears it once
            // the feed notifies.
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });
        }

        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

        // The feed may still be empty here; the first feed notification fills the list through
        // refresh.
        showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows());
        showAdapter = new ShowAdapter(showPageManager.getItems());
        showAdapter.setShowButtonListener(onShowButtonListener);
        showAdapter.setSignInButtonListener(onSignInButtonListener);

        // use a grid layout manager
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Turns the adapter's view type back into a PageItemType. For example, items
                // [TITLE, SHOW, SHOW_HIGHLIGHTED] get spans 2, 1 and 1, which gives a title row
                // followed by two cards.
                PageItemType type = PageItemType.fromInt(showAdapter.getItemViewType(position));
                switch (type) {
                    case TITLE:
                        return TITLE_GRID_SPAN;
                    case SHOW:
                    case SHOW_HIGHLIGHTED:
                        return SHOW_GRID_SPAN;
                    default:
                        return MAX_GRID_SPAN;
                }
            }
        });


        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(mLayoutManager);

        // Set the column spacing
        int spacing = (int ) getResources().getDimension(R.dimen.large_size);
        // The true flag is passed to GridSpacingItemDecoration together with the column count and
        // the large_size spacing.
        recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, spacing, true));

        recItems.setAdapter(showAdapter);

        // Published last, once recItems and showAdapter exist, so scrollToTop through getInstance
        // never sees them unset.
        instance = this;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove observer from feeds
        app.showsFeed.deleteObserver(this);
    }

    @Override
    public void onResume() {
        // The observer is added before the visibility check, so a fragment the user cannot see
        // still refreshes when the feed changes.
        super.onResume();

        // Monitor feeds
        app.showsFeed.addObserver(this);

        // Skip refresh if not visible to the user
        if (!getUserVisibleHint()) return;

        Log.d("15M onResume()");

        // Has logged in state changed?
        if(isLoggedInStateChangedSincePause()) {
            // Rebuilds the rows only if the login state changed while the fragment was paused, for
            // example after returning from LoginActivity.
            Log.d("15M Refresh list");
            showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows());
            showAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        android.util.Log.d("XXX", "AGE onActivityResult(" + requestCode + ", " + resultCode + ")");

        // Age Gate result
        if (requestCode == 1239) {
            android.util.Log.d("XXX", "AGE requestCode == AGE_GATE_ACTIVITY_ID");
            // -1 stands for a missing extra. A real ID is looked up by its string form, so showId
            // 42 becomes getShowItem("42").
            if(data != null && data.getIntExtra("showId", -1) != -1) {
                android.util.Log.d("XXX", "AGE showId: " + data.getIntExtra("showId", -1));
                ShowItem show = app.showsFeed.getShowItem(String.valueOf(data.getIntExtra("showId", -1)));
                AudiblesFragment f = AudiblesFragment.newInstance();
                f.setAnimEnabled(false);
                f.setShow(show);
                addFragmentOnTopWithFade(f,false);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("update()");
        // Only the shows feed triggers a refresh; notifications from any other Observable are
        // ignored.
        if (observable == app.showsFeed) {
            Log.d("UPD observable == showsFeed");
            refresh();
        }
    }

    private void refresh() {
        Log.d("UPD refresh()");
        // Before onCreateView, recItems is still null and the update is dropped; onCreateView then
        // reads the feed directly.
        if (recItems != null) {
            // Posting to the view runs the rebuild, the adapter notification and the spinner
            // change on the UI thread, whatever thread the feed notified from.
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows());
                    showAdapter.notifyDataSetChanged();
                    // Clears the spinner that onCreateView turned on when the feed was empty.
                    swpItems.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Scroll to top of the show list
     */
    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
        // Uses the shared ListenFragment helper on this fragment's list.
        scrollToTop(recItems);
    }

}
