package com.norrilor.serendipity.api.consumption;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Describes a consumption action that a consumer has completed.
 */
public class ConsumptionEvent {

    /**
     * Fields are public and mutable, so metaData can be set to null after construction. The getter
     * and toString guard against that.
     */
    public Date start;
    public Date end;
    public ConsumptionItemType consumptionItemType;
    public double amount;
    public int duration;
    public int action;
    public JSONArray metaData;
    public ConsumptionEventType consumptionEventType;

    /**
     * Construct an ConsumptionEvent
     *
     * @param start                Date on which the action started
     * @param end                  Date on which the action ended
     * @param consumptionItemType  type of the consumed item
     * @param amount               Amount of items completed
     * @param duration             Activity duration
     * @param action               Specifies the action taken
     * @param metaDataArray        additional metadata; an empty array is used when null
     * @param consumptionEventType Specifies the type of consumption event
     */
    public ConsumptionEvent(@NonNull Date start,
                            @NonNull Date end,
                            @NonNull ConsumptionItemType consumptionItemType,
                            double amount,
                            int duration,
                            int action,
                            @Nullable JSONArray metaDataArray,
                            @NonNull ConsumptionEventType consumptionEventType) {
        this.start = start;
        this.end = end;
        this.consumptionItemType = consumptionItemType;
        this.amount = amount;
        this.duration = duration;
        this.action = action;
        // A null argument becomes an empty array, so a freshly built event never holds null
        // metadata.
        this.metaData = metaDataArray == null ? new JSONArray() : metaDataArray;
        this.consumptionEventType = consumptionEventType;
    }

    public int getAction() {
        return action;
    }

    public double getAmount() {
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

    public JSONArray getMetaData() {
        // When the field is null, this returns a new empty array each time. Changes made to that
        // array are not kept on the event.
        return metaData == null ? new JSONArray() : metaData;
    }

    public Date getStart() {
        return start;
    }

    @NonNull
    @Override
    public String toString() {
        String metaDataString = "[]";
        if (metaData != null) {
            try {
                // Indents by four spaces. If formatting fails, the text falls back to "[]".
                metaDataString = metaData.toString(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Requires consumptionItemType to be non-null, since name() is called on it. A null event
        // type prints as an empty string.
        return "ConsumptionEvent{" +
                "\nmStart=" + start +
                "\n, mEnd=" + end +
                "\n, mConsumptionItemType=" + consumptionItemType.name() +
                "\n, mAmount=" + amount +
                "\n, mDuration=" + duration +
                "\n, mAction=" + action +
                "\n, mMetaData=" + metaDataString +
                "\n, mConsumptionEventType=" + (consumptionEventType != null ? consumptionEventType.name() : "") +
                '}';
    }
}
