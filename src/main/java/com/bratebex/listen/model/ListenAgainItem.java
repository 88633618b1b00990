/*
 * Gson-mapped record for one item, where the JSON keys start with a capital (ShowId, ScheduleTitle
 * and so on) except mediaUrl.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

public class ListenAgainItem {

    @SerializedName("ShowId")
    public int showId;
    @SerializedName("ScheduleDescription")
    public String scheduleDescription;
    @SerializedName("ScheduleId")
    public int scheduleId;
    @SerializedName("ScheduleTitle")
    public String scheduleTitle;
    @SerializedName("ScheduleStationCode")
    public String scheduleStationCode;
    @SerializedName("ScheduleWideImageUrl")
    public String scheduleWideImageUrl;
    @SerializedName("ScheduleLargeImageUrl")
    public String scheduleLargeImageUrl;
    /**
     * Unlike the other keys, this one starts in lowercase, so the JSON must spell it exactly
     * mediaUrl.
     */
    @SerializedName("mediaUrl")
    public String mediaUrl;
    /**
     * The expiry is kept as the raw string; no date parsing happens here.
     */
    @SerializedName("ScheduleExpiresAt")
    public String scheduleExpiresAt;


    /**
     * Prints only the title and media URL.
     */
    @Override
    public String toString() {
        return "ListenAgainItem{" +
                "scheduleTitle='" + scheduleTitle + '\'' +
                ", mediaUrl='" + mediaUrl + '\'' +
                '}';
    }
}
