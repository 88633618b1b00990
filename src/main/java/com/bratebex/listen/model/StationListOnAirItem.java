/*
 * Holds one on-air episode's fields, from which StationListItem reads the title for show text and
 * the image URL for fallback images.
 */
package com.bratebex.listen.model;

public class StationListOnAirItem {

    public String episodeStart;
    public int episodeDuration;
    public String episodeTitle;
    public String episodeImageUrl;
    public String episodeDescription;

    @Override
    public String toString() {
        return "StationListOnAirItem{" +
                "episodeTitle='" + episodeTitle + '\'' +
                ", episodeDescription='" + episodeDescription + '\'' +
                '}';
    }
}
