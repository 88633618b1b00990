package com.norrilor.serendipity.api.context;

/**
 * Where the user is and what they are doing, as the opaque labels the SDK hands out.
 */
public class CurrentContext {

    public final String locationLabel;
    public final String activity;

    public CurrentContext(String locationLabel, String activity) {
        this.locationLabel = locationLabel;
        this.activity = activity;
    }

    public String getLocationLabel() {
        return locationLabel;
    }

    public String getActivity() {
        return activity;
    }
}
