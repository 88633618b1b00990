package com.norrilor.serendipity.internal.lifecycle.journal.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One day's connectivity journal as the native code produces it. "day" is the journal's date and
 * "weekDay" its lower-case day name ("monday".."sunday"), added when the journal is extracted.
 */
public class ConnectivityJournal {

    @SerializedName("id")
    public String id;
    @SerializedName("day")
    public String day;
    @SerializedName("weekDay")
    public String weekDay;
    /**
     * The journal's time segments, kept as parsed JSON.
     */
    @SerializedName("segments")
    public List<Object> segments;

    public String getWeekDay() {
        return weekDay;
    }
}
