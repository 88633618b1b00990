package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.norrilor.serendipity.internal.servicelayer.serialisable.config.JourneyConfig;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The framework config from fwm/config. It is stored as JSON under CONFIG and handed to every
 * native computation.
 */
public class ResponseConfig implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("basic_config")
    public BasicConfig basicConfig;
    @SerializedName("native_config")
    public NativeConfig nativeConfig;
    @SerializedName("journey_config")
    public JourneyConfig journeyConfig;
    @SerializedName("anon_sampling_config")
    public AnonSamplingConfig anonSamplingConfig;
    @SerializedName("geo_fence_config")
    public GeoFenceConfig geoFenceConfig;

    public BasicConfig getBasicConfig() {
        return basicConfig;
    }

    public NativeConfig getNativeConfig() {
        return nativeConfig;
    }

    public JourneyConfig getJourneyConfig() {
        return journeyConfig;
    }

    public AnonSamplingConfig getAnonSamplingConfig() {
        return anonSamplingConfig;
    }

    public GeoFenceConfig getGeoFenceConfig() {
        return geoFenceConfig;
    }

    public static class BasicConfig implements Serializable {

        public static final long serialVersionUID = 1L;

        @SerializedName("version")
        public int version;
        @SerializedName("revision")
        public int revision;

        public int getVersion() {
            return version;
        }

        public int getRevision() {
            return revision;
        }
    }

    public static class NativeConfig implements Serializable {

        public static final long serialVersionUID = 1L;

        /**
         * Days of journals needed before schedules are filtered by weekday.
         */
        @SerializedName("bootstrap_schedule_duration")
        public int bootstrapScheduleDuration;

        public int getBootstrapScheduleDuration() {
            return bootstrapScheduleDuration;
        }
    }

    public static class AnonSamplingConfig implements Serializable {

        public static final long serialVersionUID = 1L;

        @SerializedName("decimation_factor")
        public int decimationFactor;
        @SerializedName("base_zoom_level")
        public int baseZoomLevel;

        public int getDecimationFactor() {
            return decimationFactor;
        }

        public void setDecimationFactor(int decimationFactor) {
            this.decimationFactor = decimationFactor;
        }

        public int getBaseZoomLevel() {
            return baseZoomLevel;
        }
    }

    public static class GeoFenceConfig implements Serializable {

        public static final long serialVersionUID = 1L;

        /**
         * Metres.
         */
        @SerializedName("freq_loc_outer_radius")
        public int freq_loc_outer_radius;

        public int getFreq_loc_outer_radius() {
            return freq_loc_outer_radius;
        }
    }
}
