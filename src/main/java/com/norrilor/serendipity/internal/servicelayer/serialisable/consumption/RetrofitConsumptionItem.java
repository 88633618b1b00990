package com.norrilor.serendipity.internal.servicelayer.serialisable.consumption;

import app.device.DateUtils;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.consumption.model.ContainerConsumptionEvent;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One stored consumption event as the service layer receives it: the consumption fields with its
 * ids, the media opportunity flag and the media accepted there.
 */
public class RetrofitConsumptionItem extends RetrofitConsumption {

  @SerializedName("id") public String id;
  @SerializedName("request_id") public String requestId;
  @SerializedName("event_type") public String eventType;
  @SerializedName("action") public int action;
  @SerializedName("in_opp") public int inOpp;
  @SerializedName("accepted_media") public List<String> acceptedMedia;

  public RetrofitConsumptionItem(@NonNull final ContainerConsumptionEvent event) {
    super(event.getConsumptionItemType().name(), event.getDuration(), event.getAmount(),
        DateUtils.formatDate(event.getStart().getTime()), DateUtils.formatDate(event.getEnd().getTime()),
        event.getActivities(), event.getLocations(), event.getEngageabilities());
    this.id = event.getEventId();
    this.requestId = event.getRequestId();
    this.eventType = event.getConsumptionEventType().name();
    this.action = event.getAction();
    this.inOpp = event.getInOpp();
    this.acceptedMedia = event.getAcceptedMedia();
  }
}
