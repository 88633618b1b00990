/*
 * Mutable tally of analytics counters for one day of the year. Only the day is fixed; every
 * counter is a public int field that callers change directly and that starts at zero. Getters
 * exist for the config, POI, auth-fail, decimation and four schedule-failure counters, and
 * toString reports the day with all eleven counters.
 */
package app.analytics.model;

import androidx.annotation.NonNull;

public class ContainerAnalyticsCount {
    /**
     * Identifies which day the counts belong to; it cannot change, so a new day needs a new
     * instance.
     */
    public final int dayOfTheYear;

    public int configCount;
    public int poiCount;
    public int authFailCount;
    public int decimationCount;

    /**
     * Four schedule-failure counters: one overall and one each for connectivity, activity and
     * device scheduling; nothing here derives the overall count from the other three.
     */
    public int scheduleFailed;
    public int connectivityScheduleFailed;
    public int activityScheduleFailed;
    public int deviceScheduleFailed;
    /**
     * The location, activity and geofence counts have no getters and are read straight from the
     * fields.
     */
    public int locationCount;
    public int activityCount;
    public int geofenceCount;


    public ContainerAnalyticsCount(final int dayOfTheYear) {
        this.dayOfTheYear = dayOfTheYear;
    }

    public int getConfigCount() {
        return configCount;
    }

    public int getPoiCount() {
        return poiCount;
    }

    public int getAuthFailCount() {
        return authFailCount;
    }

    public int getDecimationCount() {
        return decimationCount;
    }

    public int getScheduleFailed() {
        return scheduleFailed;
    }

    public int getConnectivityScheduleFailed() {
        return connectivityScheduleFailed;
    }

    public int getActivityScheduleFailed() {
        return activityScheduleFailed;
    }

    public int getDeviceScheduleFailed() {
        return deviceScheduleFailed;
    }

    @NonNull
    @Override
    public String toString() {
        return new StringBuilder()
                .append("ContainerAnalyticsCount{")
                .append("dayOfTheYear=").append(dayOfTheYear)
                .append(", configCount=").append(configCount)
                .append(", poiCount=").append(poiCount)
                .append(", authFailCount=").append(authFailCount)
                .append(", decimationCount=").append(decimationCount)
                .append(", scheduleFailed=").append(scheduleFailed)
                .append(", connectivityScheduleFailed=").append(connectivityScheduleFailed)
                .append(", activityScheduleFailed=").append(activityScheduleFailed)
                .append(", deviceScheduleFailed=").append(deviceScheduleFailed)
                .append(", locationCount=").append(locationCount)
                .append(", activityCount=").append(activityCount)
                .append(", geofenceCount=").append(geofenceCount)
                .append('}')
                .toString();
    }
}
