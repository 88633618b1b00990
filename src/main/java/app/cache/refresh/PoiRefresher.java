/*
 * Refreshes the stored POI set for one location, with at most one refresh running at a time. The
 * coordinates are turned into a zoom-10 geotile by the native helper, and that tile's x, y and
 * zoom are turned into a tile id. The id is sent to the POI service, and the returned POIs are
 * merged into the stored id-to-geohash map. Each entry is saved as a container POI that keeps its
 * stored last-used time, and the monitor registrar is then told about the new location. The shared
 * static flag keeps a concurrent caller out until the current refresh clears it.
 */
package app.cache.refresh;

import app.location.journey.MonitorRegistrar;
import app.monitor.activity.ValueUtils;
import app.network.FrameworkFacade;
import app.storage.purge.PreferenceStore;
import app.consumption.storage.AnalyticsLogger;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponsePOI;
import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.POI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiRefresher {

    /**
     * Process-wide guard shared by all instances; true while a refresh is in progress.
     */
    public static final AtomicBoolean refreshing = new AtomicBoolean();

    public final void refreshPois(@NonNull Context context, @NonNull PreferenceStore store, @NonNull LatLng latLng) {
        // The atomic compare-and-set lets exactly one caller in. A call made while another refresh
        // holds the flag returns at once and does nothing.
        if (refreshing.compareAndSet(false, true)) {
            final int zoomLevel = 10;
            double lat = latLng.latitude;
            double lng = latLng.longitude;

            // The native helper returns a JSON string with tile_x, tile_y and zoom_level; it is
            // checked before it is parsed.
            String geoTile = NativeHelper.getInstance().getGeoTile(lat, lng, zoomLevel);

            boolean nativeResponseValid = NativeHelper.validateNativeResponse(geoTile);

            String geoTileId = null;
            if (!nativeResponseValid) {
                final String message = "Invalid geotile for " + lat + " ~ " + lng + " ~ " + zoomLevel;
            } else {
                try {
                    JSONObject geoTileObject = new JSONObject(geoTile);
                    final String getGeotileId_message1 = "getGeotileId: geotile: tile_x: " + geoTileObject.getInt ("tile_x");
                    final String getGeotileId_message2 = "getGeotileId: geotile: tile_y: " + geoTileObject.getInt ("tile_y");
                    final String getGeotileId_message3 = "getGeotileId: geotile: zoom_level: " + geoTileObject.getInt("zoom_level");
                    // The tile's own coordinates and zoom, not the raw latitude and longitude,
                    // give the id. The result is kept only if the native helper says it is valid.
                    geoTile = NativeHelper.getInstance().getGeoTileID(geoTileObject.getInt("tile_x"), geoTileObject.getInt("tile_y"), geoTileObject.getInt("zoom_level"));
                    if (NativeHelper.validateNativeResponse(geoTile)) {
                        geoTileId = geoTile;
                    }
                } catch (JSONException e) {
                    // geoTileId stays null
                }
            }

            // A missing id, from bad native output or a JSON error, ends the refresh here. The
            // flag must be cleared first, or no later refresh could ever start.
            if (!ValueUtils.isNotBlank(geoTileId)) {
               refreshing.set(false);
               return;
            }

            final String poiMessage = "getPois: geoTileId: " + geoTileId;

            final List<String> geoTileIds = new ArrayList<>();
            geoTileIds.add(geoTileId);
            // A one-element list is sent because the request takes a list of tile ids.
            final Pair<Boolean, ResponsePOI> poiPair = FrameworkFacade.requestPoi(context, store, geoTileIds);
            final boolean poiSuccess = poiPair.first;
            if (poiSuccess) {
                // The last-update location is recorded whether the request succeeded (here) or
                // failed (the else branch). Only the merge and save steps depend on success.
                store.setPoiLastUpdate(latLng);
                final ResponsePOI responsePOI = poiPair.second;
                if (responsePOI != null) {
                    final List<POI> pois = responsePOI.getPois();
                    if (ValueUtils.isNotEmpty(pois)) {
                        // Maps each returned POI id to its geohash; if the response repeats an id,
                        // its later geohash wins.
                        final Map<String, String> existingAdditionMap = new HashMap<>();
                        for (POI poi : pois) {
                            existingAdditionMap.put(poi.getPoiId(), poi.getGeohash());
                        }

                        if (ValueUtils.isNotEmpty(existingAdditionMap)) {
                            // Loads the stored id-to-geohash map and the id-to-last-used map; the
                            // merge below adds to the first of these in place.
                            final Pair<Map<String, String>, Map<String, Long>> mapPair = store.getCounts(context, true);
                            final Map<String, String> existingPoiMap = mapPair.first;
                            final String poiMapMessage = "storePois: existingPoiMap size: " + existingPoiMap.size();

                            final Map<String, Long> existingPoiMapLastUsed = mapPair.second;
                            final String poiMapLastUsedMessage = "storePois: existingPoiMapLastUsed size: " + existingPoiMapLastUsed.size();


                            // New POIs overwrite the geohash of any stored POI with the same id;
                            // ids not in the response are kept. For example, stored {A: g1} plus
                            // response {A: g2, B: g3} gives {A: g2, B: g3}.
                            for (Map.Entry<String, String> entry : existingAdditionMap.entrySet()) {
                                existingPoiMap.put((String) entry.getKey(), (String) entry.getValue());
                            }

                            final String poiMapMergedMessage = "storePois: existingPoiMap merged size: " + existingPoiMap.size();

                            final List<ContainerPOI> updatedContainerPoiList = new ArrayList<>(existingPoiMap.size());
                            // Builds one container per merged id, taking last-used from the stored
                            // times or 0 if none. Continuing the example, with stored last-used
                            // {A: 500}, the result is (A, g2, 500) and (B, g3, 0).
                            for (Map.Entry entry : existingPoiMap.entrySet()) {
                                String key = (String) entry.getKey();
                                long lastUsed = 0L;
                                if (existingPoiMapLastUsed.containsKey(key)) {
                                    lastUsed = existingPoiMapLastUsed.get(key);
                                }
                                String value = (String) entry.getValue();
                                ContainerPOI containerPOI = new ContainerPOI(key, value, lastUsed);
                                updatedContainerPoiList.add(containerPOI);
                            }

                            final String merged = "storePois: updatedContainerPoiList size: " + updatedContainerPoiList.size();

                            // The whole merged list is saved, not only the new entries. The
                            // registrar is told of the location only after this save.
                            AnalyticsLogger.saveContainerPois(context, updatedContainerPoiList);

                            new MonitorRegistrar().onLocationUpdate(context, store, latLng);
                        }
                    }
                }
            } else {
                store.setPoiLastUpdate(latLng);
            }

            refreshing.set(false);
        }
    }
}
