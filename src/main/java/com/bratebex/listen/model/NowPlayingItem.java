/*
 * Gson-mapped now-playing track whose annotated fields accept either a capitalized key or an
 * event-prefixed alternate. eventStart and eventFinish map by their field names only. getTrackInfo
 * formats the title and artist into one display string.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;

public class NowPlayingItem {
    /**
     * Gson reads either name when parsing and writes the value name, here EventId, when
     * serializing.
     */
    @SerializedName(alternate = { "eventId" }, value = "EventId")
    public int eventId;
    @SerializedName(alternate = { "eventSongTitle" }, value = "TrackTitle")
    public String eventSongTitle;
    @SerializedName(alternate = { "eventSongArtist" }, value = "ArtistName")
    public String eventSongArtist;
    public String eventStart;
    public String eventFinish;
    @SerializedName(alternate = { "eventImageUrlSmall" }, value = "ImageUrlSmall")
    public String eventImageUrlSmall;
    @SerializedName(alternate = { "eventImageUrl" }, value = "ImageUrl")
    public String eventImageUrl;

    private static final SimpleDateFormat eventTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public String toString() {
        return "NowPlayingItem{" +
                "eventId='" + eventId + '\'' +
                ", eventSongTitle='" + eventSongTitle + '\'' +
                ", eventSongArtist='" + eventSongArtist + '\'' +
                ", eventFinish='" + eventFinish + '\'' +
                '}';
    }

    public String getTrackInfo() {
        return getTrackInfo("-");
    }

    /**
     * For the title "Song", the artist "Band" and the delimiter "|", this returns "Song | Band".
     * With no artist it returns "Song". With no title it returns null, even if an artist is
     * present.
     */
    public String getTrackInfo(String delimiter) {
        String output = null;
        if (eventSongTitle != null && !eventSongTitle.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            sb.append(eventSongTitle);

            if (eventSongArtist != null && !eventSongArtist.isEmpty()) {
                sb.append(" ");
                sb.append(delimiter);
                sb.append(" ");
                sb.append(eventSongArtist);
            }

            output = sb.toString();
        }

        return output;
    }
}
