/*
 * Holds three integer counters and a list of APIError records, for Gson and Java serialization
 * under the annotated keys.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FwOps implements Serializable {

    public static final long serialVersionUID = 8624942316338136463L;

    @SerializedName("config_count")
    public int config_count;
    @SerializedName("geopoint_count")
    public int geopoint_count;
    @SerializedName("auth_fail_count")
    public int auth_fail_count;
    @SerializedName("api_errors")
    public List<APIError> apiErrors;

    public FwOps() {}

    /**
     * The three ints share one type and are positional, so a swapped argument compiles; the list
     * is stored as given, and Java serialization needs its instance to be Serializable.
     */
    public FwOps(int config_count, int geopoint_count, int auth_fail_count, @NonNull List<APIError> apiErrors) {
        this.config_count = config_count;
        this.geopoint_count = geopoint_count;
        this.auth_fail_count = auth_fail_count;
        this.apiErrors = apiErrors;
    }

    public List<APIError> getApiErrors() {
        return apiErrors;
    }

    public int getAuth_fail_count() {
        return auth_fail_count;
    }

    public int getConfig_count() {
        return config_count;
    }

    public int getGeopoint_count() {
        return geopoint_count;
    }
}
