package com.norrilor.serendipity.internal.servicelayer.serialisable.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A media opportunity as it is uploaded: the stored opportunity JSON plus its row's id.
 */
public class RetrofitFenvaRa implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("media_opp_id")
    public String mediaOppId;
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("duration")
    public int duration;
    @SerializedName("accepted_media")
    public List<String> acceptedMedia;
    @SerializedName("origin")
    public String origin;

    public String getMediaOppId() {
        return mediaOppId;
    }

    public void setMediaOppId(String mediaOppId) {
        this.mediaOppId = mediaOppId;
    }
}
