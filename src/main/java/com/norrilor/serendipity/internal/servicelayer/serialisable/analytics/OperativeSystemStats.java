/*
 * Groups a list of string maps, one string map and a Device for Gson and Java serialization. Java
 * serialization needs each map and list instance stored here to be Serializable, as HashMap and
 * ArrayList are.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OperativeSystemStats implements Serializable {

    public static final long serialVersionUID = -1745145755611328417L;

    @SerializedName("permissions")
    public List<Map<String, String>> permissions;
    @SerializedName("details")
    public Map<String, String> details;
    @SerializedName("device")
    public Device device;

    public OperativeSystemStats(){}

    public OperativeSystemStats(@NonNull List<Map<String, String>> permissions,
                                @NonNull Map<String, String> details, @NonNull Device device) {
        this.permissions = permissions;
        this.details = details;
        this.device = device;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public Device getDevice() {
        return device;
    }

    public List<Map<String, String>> getPermissions() {
        return permissions;
    }

}
