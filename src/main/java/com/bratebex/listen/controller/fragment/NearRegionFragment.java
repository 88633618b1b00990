package com.bratebex.listen.controller.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratebex.listen.R;

/**
 * The "near you" region tab: the search tab's list, filled from the device's last known location
 * instead of a postcode. Without a location the list stays empty.
 */
public class NearRegionFragment extends SearchRegionFragment {

    public NearRegionFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No postcode entry here
        ((View) view.findViewById(R.id.edtPostcode).getParent()).setVisibility(View.GONE);
        view.findViewById(R.id.txtInvalidPostcode).setVisibility(View.GONE);

        Location location = app.currentLocation;
        if (location != null) {
            startPostcodeSearchFeed(location.getLatitude(), location.getLongitude());
        }
    }
}
