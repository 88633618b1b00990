package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.MoreStationsPageManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.HomeDiffCallback;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The station list under the home page: stations related to the app's own, then all radio
 * stations (MoreStationsPageManager), from a station list with related stations that this
 * fragment loads while it is shown. A tap plays the station.
 */
public class MoreStationsFragment extends ListenFragment implements Observer {

    private static final int STATIONS_UPDATE_INTERVAL_SECS = 60;

    protected RecyclerView recItems;
    protected MoreStationsPageManager moreStationsPageManager;
    protected HomeAdapter homeAdapter;

    private StationListFeed moreStationsFeed = new StationListFeed();
    private HomeDiffCallback homeDiffCallback = new HomeDiffCallback();

    public static MoreStationsFragment newInstance() {
        MoreStationsFragment fragment = new MoreStationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
        // Added over the page below, so it needs its own background.
        rootView.setBackgroundColor(app.getAppBackgroundColor());

        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

        moreStationsPageManager = new MoreStationsPageManager();

        homeAdapter = new HomeAdapter(moreStationsPageManager.getItems());
        homeAdapter.setStationButtonListener(onStationButtonListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(app);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(linearLayoutManager);
        recItems.setAdapter(homeAdapter);

        updateToolbarText(app.getLanguageString(getTitleKey()));

        return rootView;
    }

    /**
     * The language key of the toolbar title.
     */
    protected String getTitleKey() {
        return "more_stations_header";
    }

    @Override
    public void onResume() {
        super.onResume();

        moreStationsFeed.stopFeed();
        moreStationsFeed.addObserver(this);
        moreStationsFeed.setUpdateInterval(STATIONS_UPDATE_INTERVAL_SECS);
        moreStationsFeed.setMaxLoadErrors(2);
        moreStationsFeed.setUrl(app.isAggregator() ? APIManager.getAggregatorAllStationsAndRelatedUrl() : APIManager.getAllStationsAndRelatedUrl());
        moreStationsFeed.startFeed();
    }

    @Override
    public void onPause() {
        super.onPause();

        moreStationsFeed.deleteObserver(this);
        moreStationsFeed.stopFeed();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == moreStationsFeed && !(data instanceof Exception) && homeAdapter != null) {
            Log.d("MOR observable == moreStationsFeed");
            refresh();
        }
    }

    /**
     * Rebuilds the rows; added, moved and removed rows are found with HomeDiffCallback, then the
     * station rows are rebound for their now-playing texts.
     */
    protected void refresh() {
        final ArrayList<PageItem> oldItems = new ArrayList<>(moreStationsPageManager.getItems());
        try {
            moreStationsPageManager.updateItems(moreStationsFeed);
        } catch (Exception e) {
            // A station list without the app's stations or their related stations: no rows
            Log.e("MOR Exception: " + e.getMessage());
            moreStationsPageManager.getItems().clear();
        }
        final ArrayList<PageItem> newItems = moreStationsPageManager.getItems();
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return homeDiffCallback.areItemsTheSame(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return homeDiffCallback.areContentsTheSame(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
            }
        }).dispatchUpdatesTo(homeAdapter);
        homeAdapter.notifyDataSetChanged(true);
    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        super.audioEventReceived(audioEvent);
        // The playing station's row shows the speaker.
        if (audioEvent.type == AudioEvent.AudioType.LIVE || audioEvent.type == AudioEvent.AudioType.LIVE_SEEKABLE) {
            switch (audioEvent.state) {
                case PLAYING:
                case STOPPED:
                    if (recItems != null) {
                        recItems.post(new Runnable() {
                            @Override
                            public void run() {
                                if (homeAdapter != null) homeAdapter.notifyDataSetChanged(true);
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Plays the tapped station (tagged StationListItem), found among the init feed's stations by
     * name.
     */
    protected void onStationSelected(StationListItem station) {
        changeStation(app.initFeed.getRootStationByName(station.stationName), false);
        homeAdapter.notifyDataSetChanged(true);
    }

    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            onStationSelected((StationListItem) view.getTag());
        }
    };
}
