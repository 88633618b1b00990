/*
 * Represents one tracklist entry as parsed from JSON, plus two on-demand positions that
 * TracklistFeed fills in after parsing. It formats the track duration and the start position as
 * clock-style strings. Identity covers the track id, title and artist only, so two entries that
 * differ only in time or duration are equal.
 */
package com.bratebex.listen.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class TracklistItem {

    private final SimpleDateFormat eventTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int nowPlayingTrackId;
    public String nowPlayingTrack;
    public String nowPlayingArtist;
    public String nowPlayingTime;
    public int nowPlayingDuration;
    public String nowPlayingSmallImage;

    /**
     * Both positions stay 0 until the feed computes them, and they also stay 0 if that computation
     * fails.
     */
    public long onDemandStartPositionMs = 0;
    public long onDemandEndPositionMs = 0;

    @Override
    public String toString() {
        return "TracklistItem{" +
                "nowPlayingTrack='" + nowPlayingTrack + '\'' +
                ", nowPlayingArtist='" + nowPlayingArtist + '\'' +
                ", nowPlayingTime='" + nowPlayingTime + '\'' +
                ", nowPlayingDuration=" + nowPlayingDuration +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TracklistItem that = (TracklistItem) o;
        return nowPlayingTrackId == that.nowPlayingTrackId &&
                Objects.equals(nowPlayingTrack, that.nowPlayingTrack) &&
                Objects.equals(nowPlayingArtist, that.nowPlayingArtist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nowPlayingTrackId, nowPlayingTrack, nowPlayingArtist);
    }

    /**
     * Example: 45 seconds gives "45" with no minutes part, and 185 seconds gives "03:05". Minutes
     * are not capped, so 3700 seconds gives "61:40".
     */
    public String getDurationMinsSecs() {
        int mins = nowPlayingDuration / 60;
        int secs = nowPlayingDuration % 60;
        if (nowPlayingDuration < 60) {
            return String.format("%02d", secs);
        }
        else {
            return String.format("%02d:%02d", mins, secs);
        }
    }

    public String getStartHoursMinsSecs() {
        // Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05", while
        // 125000 ms gives "02:05". Hours wrap at 24, so a start a full day or more in is shown as
        // less than a day.
        int seconds = (int) (onDemandStartPositionMs / 1000) % 60;
        int minutes = (int) ((onDemandStartPositionMs / 60000L) % 60);
        int hours   = (int) ((onDemandStartPositionMs / 3600000L) % 24);

        // Hours are left out when zero
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Any parse failure, including a null nowPlayingTime, yields the current time rather than an
     * exception, so callers always get a Date.
     */
    public Date getNowPlayingDate(SimpleDateFormat simpleDateFormat) {
        try {
            return simpleDateFormat.parse(nowPlayingTime);
        }
        catch (Exception e) {
            return new Date();
        }
    }
}
