/*
 * Builds a flat list of PageItems, made of titles and stations, from a station feed. For apps that
 * are not aggregators, the list opens with a heading and the radio stations related to the app's
 * own stations, then an all-stations heading. Every radio station in the feed follows. The same
 * list object is refilled on each update and handed out by getItems, so callers holding it see
 * each refresh.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class MoreStationsPageManager {

    private ArrayList<PageItem> items = new ArrayList<PageItem>();

    private ListenMainApplication app;

    public MoreStationsPageManager() {
        app = ListenMainApplication.getInstance();
    }

    public ArrayList<PageItem> getItems() {
        return items;
    }

    public void updateItems(StationListFeed stationListFeed) {

        Log.d("MOR updateItems()");

        // The list is cleared, not replaced, so any reference taken from getItems reflects the new
        // contents.
        items.clear();
        ArrayList<StationListItem> stations = stationListFeed.getStations();
        // An empty feed leaves the list empty, with no headings at all.
        if (stations.size() > 0) {

            if (!app.isAggregator()) {
                PageItem heading = new PageItem(PageItemType.TITLE, app.getLanguageString("more_stations_something_else_header"));
                items.add(heading);

                Log.d("MOR app.appId: " + app.appId);
                for (StationListItem brandStation : app.getAppStations()) {
                    Log.d("MOR brandStation: " + brandStation.stationCode);

                    StationListItem station = stationListFeed.getStationListItem(brandStation.stationCode);
                    // Each app station code must exist in the feed with a non-null stationRelated
                    // list; a missing one throws NullPointerException.
                    for (StationListItem nationalStation : station.stationRelated) {
                        if (nationalStation.stationType.equals("radio")) {
                            Log.d("MOR station.stationCode: " + nationalStation.stationCode);
                            StationListItem relatedStation = stationListFeed.getStationListItem(nationalStation.stationCode);
                            PageItem relatedStationItem = new PageItem(PageItemType.STATION, relatedStation);
                            // Duplicates are skipped according to PageItem's equals, so a station
                            // related to two app stations appears once.
                            if (!items.contains(relatedStationItem)) {
                                Log.d("MOR add: " + relatedStation.stationCode);
                                items.add(relatedStationItem);
                            }
                        }
                    }
                }

                // no related stations found
                if (items.size() == 1) {
                    items.clear();
                }

                PageItem otherStationsHeading = new PageItem(PageItemType.TITLE, app.getLanguageString("more_stations_all_stations_header"));
                items.add(otherStationsHeading);
            }

            // Every radio station is added here, including any already listed in the related
            // section.
            for (StationListItem station : stations) {
                if (station.stationType.equals("radio")) {
                    PageItem stationItem = new PageItem(PageItemType.STATION, station);
                    items.add(stationItem);
                }
            }
        }
    }
}
