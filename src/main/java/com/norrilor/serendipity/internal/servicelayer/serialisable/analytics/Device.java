/*
 * Wraps the list of battery consumption entries that Gson writes under battery_consumption; the
 * empty constructor leaves it null, and the other stores the given list itself without copying.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Device implements Serializable {

    public static final long serialVersionUID = 5859695249614287583L;

    @SerializedName("battery_consumption")
    public List<BatteryConsumption> batteryConsumptions;

    public Device(){}

    public Device(@NonNull List<BatteryConsumption> batteryConsumptions) {
        this.batteryConsumptions = batteryConsumptions;
    }

    public List<BatteryConsumption> getBatteryConsumptions() {
        return batteryConsumptions;
    }
}
