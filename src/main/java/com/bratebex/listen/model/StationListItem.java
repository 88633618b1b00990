/*
 * Holds one station's listing data in public fields and derives display text, image URLs and share
 * messages from its now-playing and on-air sub-records. Image getters prefer the now-playing image
 * and fall back to the on-air episode image, accepting only values that start with "http". Text
 * getters prefer track info and fall back to the episode title, then the strapline. Split lookups
 * search the child stations by name and fall back to this station. Equality and hashing use
 * stationId only, while ordering compares names case-insensitively, so two stations can compare as
 * 0 yet be unequal.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Objects;

public class StationListItem implements Comparable<StationListItem> {

    /**
     * Initial value of stationStreamDelay, which keeps it unless something assigns the field.
     */
    private static final int DEFAULT_STREAM_DELAY_SECS = 99;

    public int stationId;
    public String stationCode;
    public String stationType;
    public String stationName;
    public String stationHeaderLogo;
    public String stationListenBarLogo;
    public String stationBrandColour;
    public String stationStudioEmail;
    public String stationPlaylistUrl;
    public String stationTwitter;
    public String stationSmartLink;
    public ArrayList<StationListItem> stationRelated;
    public StationListNowPlayingItem stationNowPlaying;
    public StationListOnAirItem stationOnAir;
    public ArrayList<StationListItem> stationSplits;
    public String stationStrapline;
    public int stationStreamDelay = DEFAULT_STREAM_DELAY_SECS;

    public int brandOrder;

    /**
     * getBrandCode returns this only when brand is null.
     */
    private String stationBrandCode;
    private StationListBrandItem brand;

    @Override
    public String toString() {
        return "StationListItem{" +
                "stationName='" + stationName + '\'' +
                ", stationCode='" + stationCode + '\'' +
                ", stationStreamDelay='"+stationStreamDelay + '\'' +
                '}';
    }

    public String getNowPlayingImageUrl() {
        String nowPlayingImageUrl = null;

        if (stationNowPlaying != null) {
            if ((stationNowPlaying.nowPlayingImage != null) && stationNowPlaying.nowPlayingImage.startsWith("http")) {
                nowPlayingImageUrl = stationNowPlaying.nowPlayingImage;
            } else {
                if ((stationOnAir != null) && (stationOnAir.episodeImageUrl != null) && stationOnAir.episodeImageUrl.startsWith("http")) {
                    nowPlayingImageUrl = stationOnAir.episodeImageUrl;
                }
            }
        } else {
            if ((stationOnAir != null) && (stationOnAir.episodeImageUrl != null) && stationOnAir.episodeImageUrl.startsWith("http")) {
                nowPlayingImageUrl = stationOnAir.episodeImageUrl;
            }
        }
        return nowPlayingImageUrl;
    }

    /**
     * Same selection as the full-size image getter, but the fallback is the full-size episode
     * image, because the on-air record has only one image field.
     */
    public String getNowPlayingSmallImageUrl() {
        String nowPlayingSmallImageUrl = null;

        if (stationNowPlaying != null) {
            if ((stationNowPlaying.nowPlayingSmallImage != null) && stationNowPlaying.nowPlayingSmallImage.startsWith("http")) {
                nowPlayingSmallImageUrl = stationNowPlaying.nowPlayingSmallImage;
            } else {
                if ((stationOnAir != null) && (stationOnAir.episodeImageUrl != null) && stationOnAir.episodeImageUrl.startsWith("http")) {
                    nowPlayingSmallImageUrl = stationOnAir.episodeImageUrl;
                }
            }
        } else {
            if ((stationOnAir != null) && (stationOnAir.episodeImageUrl != null) && stationOnAir.episodeImageUrl.startsWith("http")) {
                nowPlayingSmallImageUrl = stationOnAir.episodeImageUrl;
            }
        }

        return nowPlayingSmallImageUrl;
    }

    public String getName() {
        return stationName;
    }

    /**
     * Returns the strapline when there is no non-empty episode title, so the result can still be
     * null if the strapline is unset.
     */
    public String getShowInfo() {
        return ((stationOnAir != null) && (stationOnAir.episodeTitle != null) && !stationOnAir.episodeTitle.isEmpty())
                ? stationOnAir.episodeTitle
                : stationStrapline;
    }

    public String getShowImageUrl() {
        String showImageUrl = null;
        if ((stationOnAir != null) && (stationOnAir.episodeImageUrl != null) && stationOnAir.episodeImageUrl.startsWith("http")) {
            showImageUrl = stationOnAir.episodeImageUrl;
        }
        return showImageUrl;
    }

    /**
     * Never returns null, so callers get "" when no episode title is available.
     */
    public String getShow() {
        String show = null;
        if ((stationOnAir != null) && (stationOnAir.episodeTitle != null) && !stationOnAir.episodeTitle.isEmpty()) {
            show = stationOnAir.episodeTitle;
        }
        return (show != null) ? show : "";
    }

    public boolean hasShow() {
        return ((stationOnAir != null) && (stationOnAir.episodeTitle != null) && !stationOnAir.episodeTitle.isEmpty());
    }

    /**
     * stationNowPlaying must be non-null here and in getTrack and getArtist, since none of them
     * checks it.
     */
    public boolean hasTrackInfo() {
        return ((stationNowPlaying.nowPlayingTrack != null) && !stationNowPlaying.nowPlayingTrack.isEmpty());
    }

    public String getTrack() {
        return stationNowPlaying.nowPlayingTrack;
    }

    public String getArtist() {
        return stationNowPlaying.nowPlayingArtist;
    }

    /**
     * Example: track "Song" with artist "Band" gives "Song - Band". An empty or null artist gives
     * just "Song", and a missing or empty track gives null.
     */
    public String getTrackInfo() {
        String trackInfo = null;

        if ((stationNowPlaying != null) && (stationNowPlaying.nowPlayingTrack != null) && !stationNowPlaying.nowPlayingTrack.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(stationNowPlaying.nowPlayingTrack);
            if ((stationNowPlaying.nowPlayingArtist != null) && !stationNowPlaying.nowPlayingArtist.isEmpty()) {
                sb.append(" - ");
                sb.append(stationNowPlaying.nowPlayingArtist);
            }
            trackInfo = sb.toString();
        }

        return trackInfo;
    }

    /**
     * Can still return null when there is no track, no episode title and no strapline.
     */
    public String getTrackOrShowInfo() {
        String trackOrShowInfo = getTrackInfo();
        if (trackOrShowInfo == null) {
            trackOrShowInfo = getShowInfo();
        }
        return trackOrShowInfo;
    }

    public String getStationTwitter() {
        return stationTwitter == null ? "" : stationTwitter;
    }

    public String getStationSmartLink() {
        return stationSmartLink == null ? "" : stationSmartLink;
    }

    /**
     * Because getShowInfo falls back to the strapline, showInfo is non-null whenever a strapline
     * is set. In that case the track-only template is used only when both the episode and the
     * strapline are absent. The #TRACK#, #EPISODE# and #STATION# placeholders are replaced in each
     * template, with the station name applied last.
     */
    public String getShareInfo() {

        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();

        String trackInfo = getTrackInfo();
        String showInfo = getShowInfo();

        String shareMessage;
        if ((trackInfo != null) && (showInfo != null)) {
            shareMessage = listenMainApplication.getLanguageString("share_station_track_episode").replace("#TRACK#", trackInfo).replace("#EPISODE#", showInfo);
        } else if (trackInfo != null) {
            shareMessage = listenMainApplication.getLanguageString("share_station_track").replace("#TRACK#", trackInfo);
        } else {
            shareMessage = listenMainApplication.getLanguageString("share_station_episode").replace("#EPISODE#", (showInfo != null) ? showInfo : "");
        }
        return shareMessage.replace("#STATION#", stationName);
    }

    public String getStudioEmail(String splitName) {
        return getStationListItemInSplit(splitName).stationStudioEmail;
    }

    public String getPlaylistUrl(String splitName) {
        return getStationListItemInSplit(splitName).stationPlaylistUrl;
    }

    /**
     * A linear, case-sensitive match on stationName where the first match wins. It returns this
     * station when there are no splits or no split matches, so the email and playlist getters
     * always read from some station. Each split entry must have a non-null stationName.
     */
    private StationListItem getStationListItemInSplit(String splitName) {
        if (stationSplits != null) {
            for (StationListItem station : stationSplits) {
                if (station.stationName.equals(splitName)) {
                    return station;
                }
            }
        }
        return this;
    }

    public String getBrandCode() {
        return (brand != null) ? brand.brandCode : stationBrandCode;
    }

    public String getBrandName() {
        return (brand != null) ? brand.brandName : "";
    }

    public StationListBrandItem getBrand() {
        return brand;
    }

    /**
     * stationType and the argument must be non-null, and only stations of type "radio" can match.
     */
    public boolean isBrand(String brandCode) {
        return stationType.equals("radio") && brandCode.equals(getBrandCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StationListItem that = (StationListItem) o;
        // Only the id counts, so two items with different names but the same id are equal and
        // share a hash.
        return Objects.equals(stationId, that.stationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stationId);
    }

    @Override
    public int compareTo(StationListItem o) {
        // Lowercases with the default locale, and both names must be non-null.
        return stationName.toLowerCase().compareTo(o.stationName.toLowerCase());
    }

    /**
     * Returns null when there is no now-playing record or its track is empty. The image URLs are
     * copied without the "http" check the image getters apply.
     */
    public NowPlayingItem toNowPlayingItem() {
        Log.d("NOW toNowPlayingItem()");
        NowPlayingItem nowPlayingItem = null;
        if (stationNowPlaying != null) {
            if (stationNowPlaying.nowPlayingTrack != null && !stationNowPlaying.nowPlayingTrack.isEmpty()) {
                nowPlayingItem = new NowPlayingItem();
                Log.d("NOW nowPlayingTrack:"+stationNowPlaying.nowPlayingTrack);
                nowPlayingItem.eventSongTitle = stationNowPlaying.nowPlayingTrack;
                Log.d("NOW nowPlayingArtist:"+stationNowPlaying.nowPlayingArtist);
                nowPlayingItem.eventSongArtist = stationNowPlaying.nowPlayingArtist;
                nowPlayingItem.eventImageUrl = stationNowPlaying.nowPlayingImage;
                nowPlayingItem.eventImageUrlSmall = stationNowPlaying.nowPlayingSmallImage;
            }
        }
        return nowPlayingItem;
    }
}
