/*
 * Holds a location count, a period and a string-keyed histogram of integer counts for Gson and
 * Java serialization. The constructor stores the given map itself, so later changes to that map
 * show here.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class FrequentLocationHistogram implements Serializable {

    public static final long serialVersionUID = 753230217090527047L;

    @SerializedName("num_locations")
    public int num_locations;
    @SerializedName("period")
    public int period;
    @SerializedName("histogram")
    public Map<String, Integer> histogram;

    public FrequentLocationHistogram(){}

    public FrequentLocationHistogram(int num_locations, int period, Map<String, Integer> histogram) {
        this.num_locations = num_locations;
        this.period = period;
        this.histogram = histogram;
    }

    public Map<String, Integer> getHistogram() {
        return histogram;
    }

    public int getNum_locations() {
        return num_locations;
    }

    public int getPeriod() {
        return period;
    }

    @NonNull
    @Override
    public String toString() {
        // The map prints through its own toString, so num_locations 1, period 7 and {a=3} yield
        // FrequentLocationHistogram{num_locations=1, period=7, histogram={a=3}}, and a null map
        // prints as null.
        return new StringBuilder("FrequentLocationHistogram{num_locations=")
                .append(num_locations)
                .append(", period=").append(period)
                .append(", histogram=").append(histogram)
                .append('}')
                .toString();
    }
}
