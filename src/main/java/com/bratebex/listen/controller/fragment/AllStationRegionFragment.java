/*
 * Shows a vertical list of one station's regional locations and, when one is tapped, saves that
 * choice, switches the station to it, stops the current stream and passes the station to
 * changeStation before closing the host activity. The station is looked up from the "stationId"
 * argument in onViewCreated, and both the list rows and the button colour come from it, so the
 * click listener depends on onViewCreated having run first.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.RegionStationsAdapter;
import com.bratebex.listen.model.StationItem;

public class AllStationRegionFragment extends ListenFragment {

    private ListenMainApplication listenApp;
    private StationItem station;
    private String stationBrandCode = null;

    private RegionStationsAdapter regionalStationsAdapter;
    private RecyclerView recItems;

    public AllStationRegionFragment() {
    }

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_station_region,
                container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        listenApp = ListenMainApplication.getInstance();


        Bundle data = getArguments();
        if (data != null) {
            String stationID = data.getString("stationId");
            station=listenApp.initFeed.getStation(stationID);
        }

        recItems = (RecyclerView) view.findViewById(R.id.recAllItems);

        // Each row of the list comes from the station's getLocationsAZ() result.
        regionalStationsAdapter = new RegionStationsAdapter(station.getLocationsAZ());

        regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
        // Buttons are tinted with a darkened version of the station colour; Color.parseColor
        // throws IllegalArgumentException if that string is not a colour it can parse.
        regionalStationsAdapter.setStationButtonColor(darkenColor(Color.parseColor(station.getColor())));

        LinearLayoutManager mListenerLayoutManager = new LinearLayoutManager(getContext());
        mListenerLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Tells RecyclerView that adapter changes never resize it, so it can skip a full relayout.
        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(mListenerLayoutManager);
        recItems.setAdapter(regionalStationsAdapter);

    }


    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tapped button's tag is the chosen location's identifier.
            String stationButtonTag = (String) v.getTag();
            if (stationButtonTag != null) {
                // The choice is stored under the station's "id" attribute and saved before the
                // station itself is switched.
                listenApp.locationSettings.set(station.getRootAttribute("id"), stationButtonTag);
                listenApp.locationSettings.save();
                station.setCurrentStation(stationButtonTag);
                app.stopStreaming();
                changeStation(station, false, stationBrandCode);
            }
            // Runs whether or not a tag was present: the root view is hidden and the activity
            // finishes with no closing animation, because overridePendingTransition(0, 0)
            // suppresses it.
            getActivity().findViewById(R.id.root).setVisibility(View.GONE);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }
    };

}
