/*
 * Holds one consumption event together with its event and request identifiers and the context
 * lists gathered around it, so it can be Java-serialized and sorted by start time. Callers build
 * it either with the core fields only, then fill inOpp and the four lists through the setters, or
 * with every field at once. compareTo orders events by start, and toString renders every field,
 * pretty-printing the metadata.
 */
package com.norrilor.serendipity.internal.consumption.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrilor.serendipity.api.consumption.ConsumptionEventType;
import com.norrilor.serendipity.api.consumption.ConsumptionItemType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ContainerConsumptionEvent implements Serializable, Comparable<ContainerConsumptionEvent> {

    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to load with InvalidClassException.
     */
    public static final long serialVersionUID = 350586122087801306L;

    public String eventId;
    public String requestId;
    public Date start;
    public Date end;
    public ConsumptionItemType consumptionItemType;
    public int amount;
    public int duration;
    public int action;
    /**
     * Stored as given and may be null; unlike ConsumptionEvent, no empty array is substituted, so
     * readers should check for null.
     */
    public JSONArray metaData;
    public ConsumptionEventType consumptionEventType;
    public int inOpp;
    public List<Object> activities;
    public List<Object> locations;
    public List<Object> engageabilities;
    public List<String> acceptedMedia;

    /**
     * Leaves every field null or zero; start must be assigned before compareTo is used, or it
     * throws NullPointerException.
     */
    public ContainerConsumptionEvent() {
    }

    /**
     * Sets only the core fields; inOpp stays 0 and the four lists stay null until the setters fill
     * them.
     */
    public ContainerConsumptionEvent(@NonNull String eventId, @NonNull String requestId, @NonNull Date start, @NonNull Date end, @NonNull ConsumptionItemType consumptionItemType, int amount, int duration, int action, @NonNull ConsumptionEventType consumptionEventType, @Nullable JSONArray metaData) {
        this.eventId = eventId;
        this.requestId = requestId;
        this.start = start;
        this.end = end;
        this.consumptionItemType = consumptionItemType;
        this.amount = amount;
        this.duration = duration;
        this.action = action;
        this.metaData = metaData;
        this.consumptionEventType = consumptionEventType;
    }

    /**
     * Sets every field at once, with the lists stored by reference rather than copied.
     */
    public ContainerConsumptionEvent(@NonNull String eventId,
                                     @NonNull String requestId,
                                     @NonNull Date start,
                                     @NonNull Date end,
                                     @NonNull ConsumptionItemType consumptionItemType,
                                     int amount,
                                     int duration,
                                     int action,
                                     @NonNull ConsumptionEventType consumptionEventType,
                                     @Nullable JSONArray metaData,
                                     int inOpp,
                                     @NonNull List<Object> activities,
                                     @NonNull List<Object> locations,
                                     @NonNull List<Object> engageabilities,
                                     @NonNull List<String> acceptedMedia) {
        this.eventId = eventId;
        this.requestId = requestId;
        this.start = start;
        this.end = end;
        this.consumptionItemType = consumptionItemType;
        this.amount = amount;
        this.duration = duration;
        this.action = action;
        this.metaData = metaData;
        this.consumptionEventType = consumptionEventType;
        this.inOpp = inOpp;
        this.activities = activities;
        this.locations = locations;
        this.engageabilities = engageabilities;
        this.acceptedMedia = acceptedMedia;
    }

    /**
     * Orders events by start date, earliest first, so sorting a list yields chronological order;
     * events with equal starts compare as 0 whatever their other fields, and both starts must be
     * non-null.
     */
    @Override
    public int compareTo(ContainerConsumptionEvent event) {
        return this.start.compareTo(event.start);
    }

    /**
     * Returns the stored list itself, so callers that modify it change this event; the same holds
     * for the other list getters.
     */
    public List<String> getAcceptedMedia() {
        return acceptedMedia;
    }

    public int getAction() {
        return action;
    }

    public List<Object> getActivities() {
        return activities;
    }

    public int getAmount() {
        return amount;
    }

    public ConsumptionEventType getConsumptionEventType() {
        return consumptionEventType;
    }

    public ConsumptionItemType getConsumptionItemType() {
        return consumptionItemType;
    }

    public int getDuration() {
        return duration;
    }

    public Date getEnd() {
        return end;
    }

    public List<Object> getEngageabilities() {
        return engageabilities;
    }

    public String getEventId() {
        return eventId;
    }

    public int getInOpp() {
        return inOpp;
    }

    public List<Object> getLocations() {
        return locations;
    }

    public JSONArray getMetaData() {
        return metaData;
    }

    public String getRequestId() {
        return requestId;
    }

    public Date getStart() {
        return start;
    }

    public void setAcceptedMedia(List<String> acceptedMedia) {
        this.acceptedMedia = acceptedMedia;
    }

    public void setActivities(List<Object> activities) {
        this.activities = activities;
    }

    public void setEngageabilities(List<Object> engageabilities) {
        this.engageabilities = engageabilities;
    }

    public void setInOpp(int inOpp) {
        this.inOpp = inOpp;
    }

    public void setLocations(List<Object> locations) {
        this.locations = locations;
    }

    @NonNull
    @Override
    public String toString() {
        // Default shown when metaData is null or cannot be rendered.
        String metaDataString = "[]";
        if (metaData != null) {
            try {
                // An indent factor of 4 puts each element on its own line indented by four spaces,
                // so [1,2] prints over four lines.
                metaDataString = metaData.toString(4);
            } catch (JSONException e) {
                // On a rendering failure the stack trace is printed and the "[]" default is kept,
                // so the metadata part never makes toString throw.
                e.printStackTrace();
            }
        }

        // Enum and list fields use their own toString, and null values, such as the lists after
        // the short constructor, print as null.
        return "ContainerConsumptionEvent{" +
                "eventId='" + eventId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", consumptionItemType=" + consumptionItemType +
                ", amount=" + amount +
                ", duration=" + duration +
                ", action=" + action +
                ", metaData=" + metaDataString +
                ", consumptionEventType=" + consumptionEventType +
                ", inOpp=" + inOpp +
                ", activities=" + activities +
                ", locations=" + locations +
                ", engageabilities=" + engageabilities +
                ", acceptedMedia=" + acceptedMedia +
                '}';
    }

}
