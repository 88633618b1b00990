/*
 * Supplies the region-selection tabs for a station: three tabs (near, search, all stations) when
 * the API region code is GB, and two (near, all stations) otherwise. getItem and getPageTitle both
 * branch on getCount, so the two must stay in step for tab titles to match their fragments. Each
 * fragment receives the station's id under the "stationId" argument key.
 */
package com.bratebex.listen.controller.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.AllStationRegionFragment;
import com.bratebex.listen.controller.fragment.NearRegionFragment;
import com.bratebex.listen.controller.fragment.SearchRegionFragment;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;

public class RegionPagerAdapter extends FragmentPagerAdapter {

    // Fields
    private StationItem station;
    private ListenMainApplication listenApp;

    // Constructor
    public RegionPagerAdapter(@NonNull FragmentManager fm,
                                int behavior,
                                StationItem station) {
        // The behavior flag is passed straight through to FragmentPagerAdapter.
        super(fm, behavior);
        this.station = station;
        listenApp = ListenMainApplication.getInstance();
    }

    // Overridden methods
    @NonNull
    @Override
    public Fragment getItem(int position) {

        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new NearRegionFragment();
                break;
            case 1:
                // Index 1 depends on the region: search in GB, all stations elsewhere.
                if (this.getCount() == 3)
                    fragment = new SearchRegionFragment();
                else
                    fragment = new AllStationRegionFragment();
                break;
            case 2:
                fragment = new AllStationRegionFragment();
                break;
            default:
                // Not reached while getCount returns at most 3; this fragment would still receive
                // the stationId argument.
                fragment = new Fragment();
                break;
        }

        // Attach station id to the Fragment
        Bundle bundle = new Bundle();
        // station must be non-null, because its id is read for every tab.
        bundle.putString("stationId",this.station.getId());
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        // Called by both getItem and getPageTitle, so the tab count and the tab contents come from
        // the same region check.
        return APIManager.getRegionCode().equals("GB") ? 3 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return listenApp.getLanguageString("tab_near_you");
            case 1:
                if (this.getCount() == 3)
                    return listenApp.getLanguageString("tab_search");
                else
                    return listenApp.getLanguageString("tab_all_stations");
            case 2:
                return listenApp.getLanguageString("tab_all_stations");
            default:
                return "";
        }
    }
}
