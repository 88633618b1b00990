/*
 * Records one battery reading (health, status, voltage, percentage and temperature) with its
 * timestamp and offset, mapped to JSON by Gson names and Java-serializable. Events are ordered by
 * timestamp alone, so lists of them sort chronologically. toString renders the timestamp as a
 * date.
 */
package com.norrilor.serendipity.internal.storage.model;

import app.device.DateUtils;
import app.text.StringHelper;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Captures the device battery state at a timestamp.
 */
public class ContainerDeviceEvent implements Serializable, Comparable<ContainerDeviceEvent> {

  public static final long serialVersionUID = 7198929472545144060L;

  @SerializedName("battery_health") public int batteryHealth;
  @SerializedName("battery_status") public int batteryStatus;
  @SerializedName("battery_voltage") public int batteryVoltage;
  @SerializedName("battery_percentage") public int batteryPercentage;
  @SerializedName("battery_temperature") public double batteryTemperature;
  @SerializedName("timestamp") public long timestamp;
  @SerializedName("offset") public long offset;

  /**
   * The only constructor, so every field is set at creation; there is no no-arg form.
   */
  public ContainerDeviceEvent(final int batteryHealth, final int batteryStatus,
      final int batteryVoltage, final int batteryPercentage, final double batteryTemperature,
      final long timestamp, final long offset) {

    this.batteryHealth = batteryHealth;
    this.batteryStatus = batteryStatus;
    this.batteryVoltage = batteryVoltage;
    this.batteryPercentage = batteryPercentage;
    this.batteryTemperature = batteryTemperature;
    this.timestamp = timestamp;
    this.offset = offset;
  }

  /**
   * Long.compare avoids the overflow that subtracting and casting to int could hit; timestamps
   * 1000 and 2000 give a negative result. Events with equal timestamps compare as 0 even when
   * their battery values differ, so this ordering does not match equals.
   */
  @Override public int compareTo(@NonNull final ContainerDeviceEvent other) {
    return Long.compare(this.timestamp, other.timestamp);
  }

  public int getBatteryHealth() {
    return batteryHealth;
  }

  public int getBatteryPercentage() {
    return batteryPercentage;
  }

  public int getBatteryStatus() {
    return batteryStatus;
  }

  public double getBatteryTemperature() {
    return batteryTemperature;
  }

  public int getBatteryVoltage() {
    return batteryVoltage;
  }

  public long getOffset() {
    return offset;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Only the timestamp goes through DateUtils.formatDate; offset and the battery values print as
   * raw numbers.
   */
  @Override public @NonNull String toString() {
    return StringHelper.startBuilder("ContainerDeviceEvent{batteryHealth=")
        .append(batteryHealth).append(", batteryStatus=").append(batteryStatus)
        .append(", batteryVoltage=").append(batteryVoltage).append(", batteryPercentage=")
        .append(batteryPercentage).append(", batteryTemperature=").append(batteryTemperature)
        .append(", timestamp=").append(DateUtils.formatDate(timestamp)).append(", offset=")
        .append(offset).append('}').toString();
  }
}
