package com.norrilor.serendipity.internal.servicelayer.serialisable.schedule;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A schedule as it is uploaded. Its JSON is the stored schedule's (activity, connectivity, device or
 * journey schedule), plus the row's id and type.
 */
public class RetrofitSchedule implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("schedule_id")
    public String scheduleId;
    @SerializedName("schedule_type")
    public int scheduleType;
    @SerializedName("day")
    public String day;
    @SerializedName("time_interval")
    public int timeInterval;
    @SerializedName("num_journals")
    public int numJournals;
    @SerializedName("wifi_segments")
    public int[] wifiSegments;
    @SerializedName("net_segments")
    public int[] netSegments;
    @SerializedName("gps_segments")
    public int[] gpsSegments;
    @SerializedName("date")
    public String date;
    @SerializedName("activity_segments")
    public String[] activitySegments;
    @SerializedName("likelihood_segments")
    public int[] likelihoodSegments;
    @SerializedName("journey_segments")
    public int[] journeySegments;
    @SerializedName("calendar_segments")
    public List<Object> calendarSegments;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setScheduleType(int scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setCalendarSegments(List<Object> calendarSegments) {
        this.calendarSegments = calendarSegments;
    }
}
