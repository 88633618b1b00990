/*
 * Shows the station's podcasts in a two-column grid, where title rows fill the whole width and
 * each show or podcast tile takes one column. Items come from app.showsFeed through
 * getPodcastsByRecent, are shaped into page items by a PodcastsPageManager and handed to a
 * ShowAdapter. While the fragment is resumed it observes showsFeed and rebuilds the list on each
 * notification. Tapping a tile opens an AudiblesFragment, but adult-only shows first go through
 * AgeGateActivity when no "AgeOver18" setting exists, and the gate's result comes back through
 * onActivityResult. A static reference to the live instance is kept from onCreateView until
 * onDestroyView.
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
import com.bratebex.listen.model.PodcastsPageManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class PodcastsFragment extends ListenFragment implements Observer {
    /**
     * Span values for the grid. A title fills both MAX_GRID_SPAN columns and a show fills one, so
     * two shows sit side by side on each row.
     */
    private static final int TITLE_GRID_SPAN = 2;
    private static final int SHOW_GRID_SPAN = 1;
    private static final int MAX_GRID_SPAN = 2;
    /**
     * Set at the end of onCreateView and cleared in onDestroyView, so getInstance returns null
     * whenever no view exists.
     */
    private static PodcastsFragment instance = null;

    // UI
    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;
    private ShowAdapter showAdapter;

    /**
     * Builds the page item list from the feed's podcasts. The adapter is given getItems() once,
     * and refresh only re-runs updateItems and then notifies the adapter.
     */
    private PodcastsPageManager podcastsPageManager = new PodcastsPageManager();

    // -------------------------------------------------------------------------------------------
    // Furniture
    // -------------------------------------------------------------------------------------------

    public static PodcastsFragment newInstance() {
        PodcastsFragment fragment = new PodcastsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null before the first view is created or after it is destroyed, so callers must
     * check for null.
     */
    public static PodcastsFragment getInstance() {
        return instance;
    }

    // -------------------------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment...
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_podcasts, container, false);

        // Setup swiper...
        swpItems = rootView.findViewById(R.id.swpItems);
        // Pull-to-refresh is switched off, and the layout serves only as a loading spinner that
        // refresh later stops.
        swpItems.setEnabled(false);

        // Immediately show refreshing icon while we load, skip it if we already have info
        ArrayList<ShowItem> podcastItems = app.showsFeed.getPodcastsByRecent();
        // The spinner starts only when the feed has no podcasts yet. The call is posted so that it
        // runs once the view is attached rather than during inflation.
        if (podcastItems.size() == 0) {
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });
        }

        // Initialise UI...
        recItems = rootView.findViewById(R.id.recItems);

        // Setup adapter...
        podcastsPageManager.updateItems(podcastItems);
        showAdapter = new ShowAdapter(podcastsPageManager.getItems());
        showAdapter.setShowButtonListener(onShowButtonListener);
        showAdapter.setSignInButtonListener(onSignInButtonListener);

        // Setup grid...
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), MAX_GRID_SPAN);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter's view type is mapped back to a PageItemType. TITLE and any type not
                // listed get the full row.
                PageItemType type = PageItemType.fromInt(showAdapter.getItemViewType(position));

                switch (type) {
                    case TITLE:
                        return TITLE_GRID_SPAN;
                    case SHOW:
                    case SHOW_HIGHLIGHTED:
                    case PODCAST:
                    case PODCAST_HIGHLIGHTED:
                        return SHOW_GRID_SPAN;
                    default:
                        return TITLE_GRID_SPAN;
                }
            }
        });

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        int spacingInPixels = (int) getResources().getDimension(R.dimen.large_size);
        // The decoration is given the same column count as the layout manager, so changing
        // MAX_GRID_SPAN changes both.
        recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, spacingInPixels, true));
        recItems.setAdapter(showAdapter);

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

        app.showsFeed.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer is registered before the visibility check, so a resumed but hidden fragment
        // still refreshes on feed updates. It is removed in onPause, so updates that arrive while
        // paused are not applied until the feed notifies again.
        app.showsFeed.addObserver(this);

        if (!getUserVisibleHint()) return;
        Log.d("15M onResume()");

        if (isLoggedInStateChangedSincePause()) {
            Log.d("15M Refresh list");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        android.util.Log.d("XXX", "AGE onActivityResult(" + requestCode + ", " + resultCode + ")");

        // 1239 is the request code that onShowButtonListener uses to launch AgeGateActivity.
        if(requestCode == 1239) {
            android.util.Log.d("XXX", "AGE requestCode == AGE_GATE_ACTIVITY_ID");

            // If there is no result intent, or showId is missing (read with -1 as the default),
            // nothing opens.
            if(data == null || data.getIntExtra("showId", -1) == -1) {
                return;
            }

            android.util.Log.d("XXX", "AGE showId: " + data.getIntExtra("showId", -1));
            // The feed looks up shows by string id, so the int extra is converted; for example,
            // showId 42 becomes "42".
            ShowItem showItem = app.showsFeed.getShowItem(String.valueOf(data.getIntExtra("showId", -1)));
            AudiblesFragment nextFragment = AudiblesFragment.newInstance();
            nextFragment.setAnimEnabled(false);
            nextFragment.setShow(showItem);
            addFragmentOnTopWithFade(nextFragment, false);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Observer
    // -------------------------------------------------------------------------------------------

    @Override
    public void update(Observable observable, Object data) {
        Log.d("update()");
        // Only notifications from showsFeed trigger a rebuild.
        if (observable == app.showsFeed) {
            Log.d("UPD observable == showsFeed");
            refresh();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Listeners/Watchers
    // -------------------------------------------------------------------------------------------

    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tile's tag carries its PageItem, and that item's show and type decide where the
            // tap goes.
            PageItem pageItem = (PageItem) view.getTag();

            // Adult-only shows go to the age gate unless the settings already contain "AgeOver18".
            // The gate receives the show id, the current station id and the show description as
            // its message.
            if(pageItem.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
                Intent intent = new Intent(getActivity(), AgeGateActivity.class);
                intent.putExtra("showId", pageItem.show.getId());
                intent.putExtra("stationId", app.currentStation.getId());
                intent.putExtra("adultsOnlyMessage", pageItem.show.getDescription());
                startActivityForResult(intent, 1239);
            } else {
                // Plain SHOW tiles open through addFragmentOnTopShow with the tile's imgShowBack,
                // found in the parent view, which must be a RelativeLayout for the cast to work.
                // Every other type opens with a fade and with the next fragment's own animation
                // switched off.
                if (pageItem.type == PageItemType.SHOW) {
                    RelativeLayout container = (RelativeLayout) view.getParent();
                    ImageView imgShowBack = container.findViewById(R.id.imgShowBack);
                    AudiblesFragment nextFragment = AudiblesFragment.newInstance();
                    nextFragment.setShow(pageItem.show);
                    addFragmentOnTopShow(nextFragment, imgShowBack);
                } else {
                    AudiblesFragment nextFragment = AudiblesFragment.newInstance();
                    nextFragment.setAnimEnabled(false);
                    nextFragment.setShow(pageItem.show);
                    addFragmentOnTopWithFade(nextFragment, false);
                }
            }
        }
    };

    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("AUD onSignInButtonListener()");

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("fromSettings", true);
            intent.putExtra("audioPreviewIncentiveText",  app.getAudioPreviewLoginMessage());
            startActivityForResult(intent, 1234);
        }
    };

    // -------------------------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------------------------
    private void refresh() {
        Log.d("UPD refresh()");
        // Does nothing before the view exists. Otherwise the rebuild is posted to the RecyclerView
        // so that it runs on the UI thread, whichever thread the feed notified from, and then the
        // loading spinner is hidden.
        if (recItems != null) recItems.post(new Runnable() {
            @Override
            public void run() {
                podcastsPageManager.updateItems(app.showsFeed.getPodcastsByRecent());
                showAdapter.notifyDataSetChanged();
                swpItems.setRefreshing(false);
            }
        });
    }

    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
        scrollToTop(recItems);
    }

}
