/*
 * Produces, stores and reads back media opportunities through NativeHelper and the PreferenceStore
 * passed to each call. createMediaOpportunities asks native code for opportunities built from the
 * schedules. If that cannot run or fails, it asks for defaults from the config instead, and either
 * result goes to saveMediaOpportunities, which turns the "media_opportunities" array into
 * FenvaRaContainers saved as one batch. The two getters read stored entries back, and
 * getMediaOpportunities computes unsaved defaults when today has none. The class keeps no state of
 * its own.
 */
package app.fenvara.manager;

import app.device.DateUtils;
import app.fenvara.container.FenvaRaContainer;
import app.monitor.activity.ValueUtils;
import app.storage.purge.PreferenceStore;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrilor.serendipity.internal.lifecycle.opportunities.model.FenvaRa;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenvaRaManager {

    public void createMediaOpportunities(@NonNull final Context context,
                                         @NonNull final PreferenceStore preferenceStore,
                                         final long currentTime,
                                         @Nullable final String schedule,
                                         @Nullable final String connectivitySchedule,
                                         @Nullable final String activityScheduleString) {
        // Read once so the native call and the default fallback below use the same config.
        final String config = preferenceStore.getConfigJson();

        // Taken once before any native call, so every container saved by this call shares one
        // offset.
        final long timezoneOffSet = DateUtils.getTimeZoneOffset();

        JSONObject scheduleObject = null;
        // Replaces calendar_segments of the first schedule with an empty array before it goes to
        // native code; a parse error, a missing "schedules" key or an empty schedules array raises
        // JSONException and nulls the object, which sends control to the defaults.
        if (ValueUtils.isNotBlank(schedule)) {
            try {
                scheduleObject = new JSONObject(schedule);
                JSONObject sched = scheduleObject.getJSONArray("schedules").getJSONObject(0);
                sched.put("calendar_segments", new JSONArray());
            } catch (JSONException e) {
                scheduleObject = null;
            }
        }
        // Both a parsed schedule and an activity schedule are required here; connectivitySchedule
        // may be null and is passed through as is.
        if (null != scheduleObject && null != activityScheduleString) {
            String scheduleString = scheduleObject.toString();
            String scheduleStringLog = "createMediaOpportunities: schedule: " + scheduleString;
            String connectivityScheduleStringLog = "createMediaOpportunities: connectivitySchedule: " + connectivitySchedule;
            String activityScheduleStringLog = "createMediaOpportunities: activityScheduleString: " + activityScheduleString;

            // Add content preferences
            JSONArray contentPreferences = preferenceStore.getContentPreferences();
            // If the put fails, the context stays an empty object and the native call still runs.
            JSONObject contextJSON = new JSONObject();
            try {
                contextJSON.put("content_preference", contentPreferences);
            } catch (JSONException j) {
                // Do nothing
            }

            String fenvaRaString = NativeHelper.getInstance().getMediaOpportunities2(
                    scheduleString, connectivitySchedule, activityScheduleString, 1800, config, contextJSON.toString());
            // An invalid response is nulled so the blank check below treats it like no result and
            // falls through to the defaults.
            if (!NativeHelper.validateNativeResponse(fenvaRaString)) {
                fenvaRaString = null;
            }
            String fenvaRaStringLog = "fenvaRaString: " + fenvaRaString;

            if (ValueUtils.isNotBlank(fenvaRaString)) {
                saveMediaOpportunities(context, preferenceStore, fenvaRaString, currentTime, timezoneOffSet);
                // Returning here keeps the defaults from also being saved on top of the computed
                // opportunities.
                return;
            }
        }
        // Reached when the schedule is blank or unparseable, the activity schedule is null, or the
        // native result was invalid or blank.
        String defaultFenvaRaString = NativeHelper.getInstance().getDefaultMediaOpportunities(config);
        String defaultFenvaRaStringLog = "defaultFenvaRaString: " + defaultFenvaRaString;
        if (NativeHelper.validateNativeResponse(defaultFenvaRaString)) {
            saveMediaOpportunities(context, preferenceStore, defaultFenvaRaString, currentTime, timezoneOffSet);
        }
    }

    /**
     * Re-serialises each stored opportunity in the time range and wraps them as
     * {"media_opportunities": [...]}; an empty range gives an empty array, while a JSONException
     * during the loop skips the final put and yields "{}".
     */
    public String getMediaOpportunitiesJson(@NonNull final Context context,
                                            @NonNull final PreferenceStore preferenceStore,
                                            long startTimestamp,
                                            long endTimeStamp) {

        JSONObject mediaOpportunitiesJson = new JSONObject();
        JSONArray mediaOpportunitiesArray = new JSONArray();
        Gson gson = new Gson();
        try {
            List<FenvaRa> mediaOpportunities = preferenceStore.getOpportunities(context, startTimestamp, endTimeStamp);
            for (FenvaRa opportunity : mediaOpportunities) {
                mediaOpportunitiesArray.put(new JSONObject(gson.toJson(opportunity)));
            }
            mediaOpportunitiesJson.put("media_opportunities", mediaOpportunitiesArray);
        } catch (JSONException e) {
        }
        return mediaOpportunitiesJson.toString();
    }

    public List<com.norrilor.serendipity.api.opportunities.FenvaRa> getMediaOpportunities(@NonNull final Context context,
                                                                                                  @NonNull final PreferenceStore preferenceStore) {
        // Start and end of the current day from the system clock bound the stored lookup.
        Pair<Long, Long> timePair = DateUtils.getStartAndEndOfDay(System.currentTimeMillis());
        List<com.norrilor.serendipity.api.opportunities.FenvaRa> mediaOpportunities = new ArrayList<>();
        List<FenvaRa> opportunities = preferenceStore.getOpportunities(context, timePair.first, timePair.second);
        // With nothing stored for today, defaults are computed from the config and parsed here but
        // never saved, so the next such call computes them again.
        if (!ValueUtils.isNotEmpty(opportunities)) {
            String config = preferenceStore.getConfigJson();
            String defaultFenvaRaString = NativeHelper.getInstance().getDefaultMediaOpportunities(config);
            String defaultFenvaRaStringLog = "defaultFenvaRaString: " + defaultFenvaRaString;
            if (NativeHelper.validateNativeResponse(defaultFenvaRaString)) {
                opportunities = new ArrayList<>();
                Gson gson = new Gson();
                try {
                    JSONObject jsonContainer = new JSONObject(defaultFenvaRaString);
                    JSONArray array = jsonContainer.getJSONArray("media_opportunities");
                    // A JSONException stops the loop; entries parsed before it are kept and still
                    // returned.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject txObject = array.getJSONObject(i);
                        String jsonOpportunity = txObject.toString();
                        FenvaRa serialized = gson.fromJson(jsonOpportunity, FenvaRa.class);
                        opportunities.add(serialized);
                    }
                } catch (JSONException e) {
                }
            }
        }
        if (ValueUtils.isNotEmpty(opportunities)) {
            for (FenvaRa opportunity : opportunities) {
                // Converts each internal FenvaRa to the public API type handed to callers.
                mediaOpportunities.add(opportunity.getExposedFenvaRa());
            }
        }
        return mediaOpportunities;
    }

    /**
     * Every container from one call gets the same currentTime and offset and its own random id;
     * saving happens once, for the whole batch.
     */
    public void saveMediaOpportunities(@NonNull final Context context,
                                       @NonNull final PreferenceStore preferenceStore,
                                       @NonNull final String fenvaRaString,
                                       long currentTime,
                                       long offset) {

        List<FenvaRaContainer> mediaOpportunities = new ArrayList<>();
        Gson gson = new Gson();
        try {
            JSONObject jsonContainer = new JSONObject(fenvaRaString);
            JSONArray array = jsonContainer.getJSONArray("media_opportunities");
            // A JSONException at any entry ends parsing but keeps the containers built so far,
            // e.g. three entries with the second not an object save only the first.
            for (int i = 0; i < array.length(); i++) {
                JSONObject txObject = array.getJSONObject(i);
                String jsonOpportunity = txObject.toString();
                FenvaRa serialized = gson.fromJson(jsonOpportunity, FenvaRa.class);
                FenvaRaContainer fenvaRa = new FenvaRaContainer(serialized, currentTime, offset);
                mediaOpportunities.add(fenvaRa);
            }
        } catch (JSONException e) {
        }

        // Nothing is written when the input had no entries or failed before the first one.
        if (ValueUtils.isNotEmpty(mediaOpportunities)) {
            preferenceStore.saveResults(context, mediaOpportunities);
        }
    }

}
