package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The journey part of the framework config.
 */
public class JourneyConfig implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("max_number_journeys")
    public int max_number_journeys;
    /**
     * The device's zone offset when the config was stored, e.g. "+0100".
     */
    @SerializedName("timezone_string")
    public String timezone_string;

    public void setMax_number_journeys(int max_number_journeys) {
        this.max_number_journeys = max_number_journeys;
    }

    public void setTimezone_string(String timezone_string) {
        this.timezone_string = timezone_string;
    }
}
