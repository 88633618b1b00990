package com.bratebex.listen.model;

/**
 * Gson model of one podcast episode (the "podcast_episode" part of an audible). The JSON keys are the
 * field names.
 */
public class PodcastEpisodeItem {

    public int podcastId;
    public int podcastChannelId;
    public int podcastSeasonNumber;
    public int podcastEpisodeNumber;
    public String podcastImageUrl;
    public String podcastWideImageUrl;
    public String podcastDescription;
    public String podcastExtMediaUrl;
    public String podcastExpiry;
    public String podcastStationCode;
}
