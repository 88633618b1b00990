package com.norrilor.serendipity.internal.servicelayer.serialisable.journey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One leg of a journey between two known places, numbered from 1, with its dominant activity.
 */
public class SegmentForJourney implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("segment_id")
    public int segmentId;
    @SerializedName("activity")
    public String activity;
    @SerializedName("start")
    public Point start;
    @SerializedName("end")
    public Point end;

    public int getSegmentId() {
        return segmentId;
    }

    public String getActivity() {
        return activity;
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    /**
     * Where a segment starts or ends.
     */
    public static class Point implements Serializable {

        public static final long serialVersionUID = 1L;

        @SerializedName("geohash")
        public String geohash;
        @SerializedName("poi_id")
        public String poiId;

        public String getGeohash() {
            return geohash;
        }

        public void setPoiId(String poiId) {
            this.poiId = poiId;
        }
    }
}
