package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

/**
 * The station list opened from a brand page's "more stations": all stations, where a tap plays
 * the station and opens its brand page.
 */
public class BrandMoreStationsFragment extends AllStationsFragment {

    public static BrandMoreStationsFragment newInstance() {
        BrandMoreStationsFragment fragment = new BrandMoreStationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitleKey() {
        return "more_stations_header";
    }
}
