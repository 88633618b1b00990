package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One battery reading in the analytics payload.
 */
public class BatteryConsumption implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("battery_percentage")
    public int batteryPercentage;
    @SerializedName("timestamp")
    public String timestamp;

    public BatteryConsumption(int batteryPercentage, @NonNull String timestamp) {
        this.batteryPercentage = batteryPercentage;
        this.timestamp = timestamp;
    }
}
