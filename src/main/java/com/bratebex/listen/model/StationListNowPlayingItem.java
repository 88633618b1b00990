package com.bratebex.listen.model;

/**
 * The "stationNowPlaying" part of a station list entry. StationListItem null-checks each field.
 */
public class StationListNowPlayingItem {

    public String nowPlayingTrack;
    public String nowPlayingArtist;
    public String nowPlayingImage;
    public String nowPlayingSmallImage;
}
