package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

import com.bratebex.listen.model.StationListItem;

/**
 * The aggregator's list of all stations (from its home page). A tap plays the station and opens
 * its brand page, as a featured station does on the home page.
 */
public class AllStationsFragment extends MoreStationsFragment {

    public static AllStationsFragment newInstance() {
        AllStationsFragment fragment = new AllStationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitleKey() {
        return "more_stations_all_stations_header";
    }

    @Override
    protected void onStationSelected(StationListItem station) {
        app.setCurrentBrandName(station.stationName);
        super.onStationSelected(station);
        switchToBrand(station.getBrandCode());
    }
}
