/*
 * Holds one box-set episode as Gson deserializes it, with each field bound to a capitalised JSON
 * key through @SerializedName. toString prints only the title and the media URL.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

public class BoxSetEpisodeItem{

    @SerializedName("BoxSetEpisodeDescription")
    public String boxSetEpisodeDescription;

    @SerializedName("BoxSetEpisodeExpiryDate")
    public String boxSetEpisodeExpiryDate;

    @SerializedName("BoxSetEpisodeId")
    public int boxSetEpisodeId;

    @SerializedName("BoxSetEpisodeImageThumbnailUrl")
    public String boxSetEpisodeImageThumbnailUrl;

    @SerializedName("BoxSetEpisodeMediaUrl")
    public String boxSetEpisodeMediaUrl;

    @SerializedName("BoxSetEpisodeStationCode")
    public String boxSetEpisodeStationCode;

    @SerializedName("BoxSetEpisodeTitle")
    public String boxSetEpisodeTitle;

    /**
     * Links the episode to its parent box set. If the JSON lacks this key, Gson leaves the int at
     * 0.
     */
    @SerializedName("BoxSetId")
    public int boxSetId;

    @SerializedName("BoxSetEpisodeWideImageUrl")
    public String boxSetEpisodeWideImageUrl;

    @Override
    public String toString() {
        return "BoxSetEpisodeItem{" +
                "boxSetEpisodeTitle='" + boxSetEpisodeTitle + '\'' +
                ", boxSetEpisodeMediaUrl='" + boxSetEpisodeMediaUrl + '\'' +
                '}';
    }
}
