/*
 * Represents a show decoded with Gson, whose payload may carry a listen-again show, a podcast
 * channel or a box set under the annotated JSON keys. Each accessor checks those three in a fixed
 * order: listen-again first, then podcast, then box set. It reads the matching field from the
 * first one present, so a show carrying more than one uses the earliest. Titles and descriptions
 * are trimmed on the way out. When no payload is present, the lookups give -1 or null.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

public class ShowItem {

    /**
     * Plain fields matched to JSON keys by their own names; among the accessors, only getTitle
     * reads title, and only as its last fallback.
     */
    public String id, url, type, title;

    @SerializedName("is_featured")
    public boolean isFeatured;
    @SerializedName("boxset")
    public BoxSetItem boxSet;
    @SerializedName("listenagain_show")
    public ListenAgainShowItem listenAgainShow;
    @SerializedName("podcast")
    public PodcastChannelItem podcastChannel;
    @SerializedName("shuttle_url")
    public String shuttleUrl;
    @SerializedName("app_url")
    public String appUrl;

    @Override
    public String toString() {
        return "ShowItem{" +
                "title='" + title + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * Returns the numeric id of the first payload present, not the string id field; -1 means none
     * of the three is set.
     */
    public int getId() {
        if (listenAgainShow != null)
            return listenAgainShow.showId;
        else if (podcastChannel != null)
            return podcastChannel.podcastChannelId;
        else if (boxSet != null)
            return boxSet.boxSetId;
        else
            return -1;
    }

    public String getImageUrl() {
        if (listenAgainShow != null) {
            return listenAgainShow.showWideImageUrl;
        } else if (podcastChannel != null)
            return podcastChannel.podcastChannelWideImageUrl;
        else if (boxSet != null)
            return boxSet.boxSetWideImageUrl;
        else
            return null;
    }

    /**
     * For listen-again shows the square image wins when present and falls back to the standard
     * image; the other kinds use their plain image, unlike getImageUrl, which returns wide images.
     */
    public String getHighlightedImageUrl() {
        if (listenAgainShow != null) {
            if (listenAgainShow.showSquareImageUrl != null) {
                return listenAgainShow.showSquareImageUrl;
            } else {
                return listenAgainShow.showImageUrl;
            }
        } else if (podcastChannel != null)
            return podcastChannel.podcastChannelImageUrl;
        else if (boxSet != null)
            return boxSet.boxSetImageUrl;
        else
            return null;
    }

    public String getTitle() {
        if (listenAgainShow != null) {
            return listenAgainShow.showTitle.trim();
        } else if (podcastChannel != null)
            return podcastChannel.podcastChannelTitle.trim();
        else if (boxSet != null)
            return boxSet.boxSetTitle.trim();
        else if (title != null)
            return title.trim();
        else
            return null;
    }

    /**
     * Differs from getTitle for box sets, which show their subtitle when one exists; it also
     * returns null rather than the plain title field when no payload is set.
     */
    public String getHighlightedTitle() {
        if (listenAgainShow != null) {
            return listenAgainShow.showTitle.trim();
        } else if (podcastChannel != null)
            return podcastChannel.podcastChannelTitle.trim();
        else if (boxSet != null) {
            if (boxSet.boxSetSubtitle != null) {
                return boxSet.boxSetSubtitle.trim();
            } else {
                return boxSet.boxSetTitle.trim();
            }
        } else
            return null;
    }

    public String getDescription() {
        // Empty descriptions count as missing, so an empty listen-again description moves on to
        // the podcast and box-set checks instead of returning an empty string.
        if (listenAgainShow != null && listenAgainShow.showDescription != null && !listenAgainShow.showDescription.isEmpty()) {
            return listenAgainShow.showDescription.trim();
        } else if (podcastChannel != null && podcastChannel.podcastChannelDescription != null && !podcastChannel.podcastChannelDescription.isEmpty()) {
            return podcastChannel.podcastChannelDescription.trim();
        } else if (boxSet != null && boxSet.boxSetDescription != null && !boxSet.boxSetDescription.isEmpty())
            return boxSet.boxSetDescription.trim();
        else
            return null;
    }

    public boolean isSerialPodcast() {
        // True only for podcasts whose episode type is "serial" in any letter case.
        return podcastChannel != null && podcastChannel.podcastChannelEpisodeType != null && podcastChannel.podcastChannelEpisodeType.equalsIgnoreCase("serial");
    }

    /**
     * Anything without listen-again or podcast data is tagged as a box set, including a show with
     * no payload at all.
     */
    public String getAnalyticsType() {
        if (listenAgainShow != null) {
            return "/listenagain/";
        } else if (podcastChannel != null) {
            return "/podcast/";
        } else {
            return "/boxset/";
        }
    }

    public boolean isAdultsOnly() {
        // Only box sets carry the adults-only flag; every other kind reports false.
        return boxSet != null && boxSet.boxSetAdultsOnly;
    }
}
