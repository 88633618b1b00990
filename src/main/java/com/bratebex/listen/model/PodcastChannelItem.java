package com.bratebex.listen.model;

/**
 * Gson model of a podcast channel (the "podcast" part of a show). The JSON keys are the field names.
 * podcastChannelFeatured is 1 for a featured channel; podcastChannelEpisodeType is "serial" or
 * "episodic"; podcastChannelTags is comma-separated.
 */
public class PodcastChannelItem {

    public int podcastChannelId;
    public int podcastChannelFeatured;
    public int stationId;
    public String podcastChannelTitle;
    public String podcastChannelDescription;
    public String podcastChannelImageUrl;
    public String podcastChannelWideImageUrl;
    public String podcastChannelEpisodeType;
    public String podcastChannelTags;
}
