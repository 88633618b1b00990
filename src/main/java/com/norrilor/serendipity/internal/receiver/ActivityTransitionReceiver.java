package com.norrilor.serendipity.internal.receiver;

import app.device.DateUtils;
import app.journey.model.Event;
import app.journey.model.RawEvent;
import app.storage.purge.PreferenceStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the activity transitions that ActivityTransitionManager registered: an "activity" event
 * per transition (entry or exit of in_vehicle, on_bicycle, on_foot, running, walking or
 * stationary), and the activity last entered as LAST_ACTIVITY_RECOGNITION.
 */
public class ActivityTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ActivityTransitionResult.hasResult(intent)) {
            return;
        }
        final PreferenceStore store = new PreferenceStore(context);
        final long offset = DateUtils.getTimeZoneOffset();
        final List<Event> events = new ArrayList<>();
        for (ActivityTransitionEvent transition : ActivityTransitionResult.extractResult(intent).getTransitionEvents()) {
            // The event time is given on the elapsed-realtime clock.
            final long timestamp = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - transition.getElapsedRealTimeNanos()) / 1000000L;
            final boolean entry = transition.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER;
            events.add(new RawEvent("activity", activityName(transition.getActivityType()), entry ? "entry" : "exit", timestamp, offset));
            if (entry) {
                store.preferences.edit().putInt("LAST_ACTIVITY_RECOGNITION", transition.getActivityType()).apply();
            }
        }
        store.storeEvents(context, events);
        store.addEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), events.size(), "count_activity");
    }

    public static String activityName(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.STILL:
                return "stationary";
            default:
                return "unknown";
        }
    }
}
