/*
 * Plain data holder for one consumption record, exchanged as JSON through Gson field names and
 * also Java-serializable; callers read and write its public fields directly.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.consumption;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Serialisable consumption object for the service layer.
 */
public class RetrofitConsumption implements Serializable {

  /**
   * Kept fixed so serialized instances stay readable after compatible class changes.
   */
  public static final long serialVersionUID = -4249428358939246806L;

  @SerializedName("type") public String type;
  @SerializedName("duration") public int duration;
  @SerializedName("amount") public int amount;
  @SerializedName("start") public String start;
  @SerializedName("end") public String end;
  /**
   * Typed as Object, so Gson fills these lists with its generic maps, lists, strings and numbers
   * rather than model classes.
   */
  @SerializedName("activities") public List<Object> consumptionActivities;
  @SerializedName("locations") public List<Object> consumptionLocations;
  @SerializedName("engageabilities") public List<Object> consumptionEngageabilities;

  public RetrofitConsumption() {
  }

  /**
   * Stores the given lists by reference, so later changes to them show through this object.
   */
  public RetrofitConsumption(@NonNull final String type, final int duration, final int amount,
      @NonNull final String start, @NonNull final String end,
      @NonNull final List<Object> consumptionActivities,
      @NonNull final List<Object> consumptionLocations,
      @NonNull final List<Object> consumptionEngageabilities) {
    this.type = type;
    this.duration = duration;
    this.amount = amount;
    this.start = start;
    this.end = end;
    this.consumptionActivities = consumptionActivities;
    this.consumptionLocations = consumptionLocations;
    this.consumptionEngageabilities = consumptionEngageabilities;
  }
}
