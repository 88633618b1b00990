/*
 * Holds one point of interest read from JSON through Gson field names, with read-only getters and
 * a toString that lists every field.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.poi;

import app.monitor.activity.ValueUtils;
import app.text.StringHelper;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Container class for a point of interest.
 */
public class POI implements Serializable {

  public static final long serialVersionUID = 2682787082859011380L;

  @SerializedName("geohash") public String geohash;
  @SerializedName("name") public String name;
  @SerializedName("poi_id") public String poiId;
  @SerializedName("type") public String type;
  /**
   * Stays null when the JSON has no mode entry.
   */
  @SerializedName("mode") public List<String> mode = null;

  public String getGeohash() {
    return geohash;
  }

  public List<String> getMode() {
    return mode;
  }

  public String getName() {
    return name;
  }

  public String getPoiId() {
    return poiId;
  }

  public String getType() {
    return type;
  }

  @Override @NonNull public String toString() {
    // When ValueUtils.isNotEmpty accepts mode, the items are joined by commas, so [walk, bus]
    // prints walk,bus; otherwise the text null is printed.
    final String modes = ValueUtils.isNotEmpty(mode) ? TextUtils.join(",", mode) : "null";

    // Builds text of the form Poi{type='…', geohash='…', poiId='…', mode=…, name='…'}, with poiId
    // and name printing null when unset.
    return StringHelper.appendAll(StringHelper.appendAll(
        StringHelper.startBuilder("Poi{type='"), type, '\'', ", geohash='"), geohash, '\'',
        ", poiId='").append(poiId).append('\'')
        .append(", mode=").append(modes)
        .append(", name='").append(name).append('\'')
        .append('}').toString();
  }
}
