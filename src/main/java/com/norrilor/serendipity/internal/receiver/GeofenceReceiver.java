package com.norrilor.serendipity.internal.receiver;

import app.device.DateUtils;
import app.journey.model.Event;
import app.journey.model.GeofenceEvent;
import app.journey.model.JourneyEvent;
import app.storage.purge.PreferenceStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives the transitions of the POI geofences that GeofenceManager registered: a public
 * "geospatial" event per POI entered or left (with the POI's position and the 150 m radius), and
 * the same as a journey event.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null || geofencingEvent.hasError() || geofencingEvent.getTriggeringGeofences() == null) {
            return;
        }
        final String transition = geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT ? "exit" : "entry";
        final long timestamp = geofencingEvent.getTriggeringLocation() != null ? geofencingEvent.getTriggeringLocation().getTime() : System.currentTimeMillis();
        final long offset = DateUtils.getTimeZoneOffset();
        final PreferenceStore store = new PreferenceStore(context);

        final List<String> poiIds = new ArrayList<>();
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            poiIds.add(geofence.getRequestId());
        }
        final Map<String, ContainerPOI> pois = store.getPois(context, poiIds.toArray(new String[0]));
        final List<Event> events = new ArrayList<>();
        final List<JourneyEvent> journeyEvents = new ArrayList<>();
        for (String poiId : poiIds) {
            final String geohash = pois.containsKey(poiId) ? pois.get(poiId).getGeohash() : "";
            final LatLng position = NativeHelper.getInstance().geohashDecode(geohash);
            events.add(new GeofenceEvent("geospatial", "public", transition, poiId, geohash,
                    position != null ? position.latitude : 0.0, position != null ? position.longitude : 0.0, 150.0, timestamp, offset));
            journeyEvents.add(new JourneyEvent("geospatial", "public", transition, poiId, geohash, timestamp, offset));
        }
        store.storeEvents(context, events);
        store.saveItems(context, journeyEvents);
        store.addEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), events.size(), "count_geofence");
    }
}
