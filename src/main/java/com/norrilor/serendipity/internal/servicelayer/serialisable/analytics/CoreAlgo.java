/*
 * Carries eleven integer counters and coefficients for Gson and Java serialization, read through
 * its public fields since it has no getters. A key missing from the JSON leaves its field at 0,
 * and a JSON number outside int range makes Gson fail the parse.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CoreAlgo implements Serializable {

    public static final long serialVersionUID = -7820603557089970310L;
    /**
     * The JSON keys end in _coeff while these fields end in Factor; the key in the annotation, not
     * the field name, is what goes on the wire.
     */
    @SerializedName("slate_decimation_coeff")
    public int slateDecimationFactor;
    @SerializedName("bimble_decimation_coeff")
    public int bimbleDecimationFactor;
    @SerializedName("location_count")
    public int locationCount;
    @SerializedName("activity_count")
    public int activityCount;
    @SerializedName("geofence_count")
    public int geofenceCount;
    @SerializedName("journals_count")
    public int journalsCount;
    @SerializedName("ignored_journeys")
    public int ignoredJourneys;
    @SerializedName("journey_schedule_failed")
    public int journeyScheduleFailed;
    @SerializedName("connectivity_schedule_failed")
    public int connectivityScheduleFailed;
    @SerializedName("activity_schedule_failed")
    public int activityScheduleFailed;
    @SerializedName("device_schedule_failed")
    public int deviceScheduleFailed;

    public CoreAlgo(){}

    /**
     * Takes all eleven ints by position in field order, so the compiler cannot catch two swapped
     * arguments; every call site has to follow this exact order when a field is added or moved.
     */
    public CoreAlgo(int slateDecimationFactor, int bimbleDecimationFactor,
                    int locationCount, int activityCount, int geofenceCount, int journalsCount,
                    int ignoredJourneys, int journeyScheduleFailed,
                    int connectivityScheduleFailed, int activityScheduleFailed,
                    int deviceScheduleFailed) {
        this.slateDecimationFactor = slateDecimationFactor;
        this.bimbleDecimationFactor = bimbleDecimationFactor;
        this.locationCount = locationCount;
        this.activityCount = activityCount;
        this.geofenceCount = geofenceCount;
        this.journalsCount = journalsCount;
        this.ignoredJourneys = ignoredJourneys;
        this.journeyScheduleFailed = journeyScheduleFailed;
        this.connectivityScheduleFailed = connectivityScheduleFailed;
        this.activityScheduleFailed = activityScheduleFailed;
        this.deviceScheduleFailed = deviceScheduleFailed;
    }

}
