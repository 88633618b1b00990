/*
 * Runs a once-per-calendar-day maintenance pass on a worker thread. A stored timestamp, compared
 * and updated under a static lock, gates it. After the day check, it refreshes monitors and, when
 * online, checks the token and initialises. It runs analytics and two journal tasks in parallel
 * with a time limit. It then builds schedules and media opportunities. Next, it contextualises
 * stored consumption events: native code supplies the activities, locations and engageabilities
 * for each event. Each event also gets an in-opportunity percentage scored against media
 * opportunities. Finally it clears the shared processing flag, starts services and purges old
 * data.
 */
package app.lifecycle.process;

import app.context.json.ActivityListType;
import app.context.json.EngageabilityListType;
import app.context.json.EventJsonBuilder;
import app.context.json.LocationListType;
import app.device.ConnectivityUtils;
import app.device.DateUtils;
import app.stats.journey.GenerateAnalyticsTask;
import app.journal.JournalCallable;
import app.journal.JournalCreator;
import app.fenvara.manager.FenvaRaHolder;
import app.schedule.generator.ScheduleGenerator;
import app.location.journey.MonitorRegistrar;
import app.monitor.activity.ValueUtils;
import app.network.FrameworkFacade;
import app.storage.purge.PreferenceStore;
import app.storage.purge.PurgeManager;
import app.consumption.storage.AnalyticsLogger;
import app.journey.model.GeofenceEvent;
import app.journey.model.RawEvent;
import app.text.StringHelper;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.norrilor.serendipity.internal.consumption.model.ContainerConsumptionEvent;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ActivityJournal;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ConnectivityJournal;
import com.norrilor.serendipity.internal.lifecycle.opportunities.model.FenvaRa;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeCycleProcessor {

    /**
     * Static and shared by all instances. This method only clears it, on the same-day early return
     * and after contextualisation.
     */
    public static AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Serialises the read-compare-write of LIFE_CYCLE_TIMESTAMP. Without it, two concurrent calls
     * could both see a new day and both run the full pass.
     */
    public static final Object lock = new Object();

    @WorkerThread
    public void processLifeCycle(@NonNull final Context context) {
        long lastTimestamp;
        long currentTimestamp;
        PreferenceStore preferences;
        synchronized (lock) {
            preferences = new PreferenceStore(context);
            currentTimestamp = System.currentTimeMillis();
            lastTimestamp = preferences.getLifeCycleTimestamp();
            // A run already happened on this calendar day, so the method stops without doing any
            // work.
            if (!DateUtils.isDifferentDay(currentTimestamp, lastTimestamp)) {
                processing.set(false);
                return;
            }

            // apply() updates the in-memory preferences at once, so a caller that enters the lock
            // next sees the new timestamp.
            preferences.userPreferences.edit()
                    .putLong("LIFE_CYCLE_TIMESTAMP", currentTimestamp)
                    .apply();
        }
        new MonitorRegistrar().refreshUpdates(context, preferences);

        if (ConnectivityUtils.isNetworkConnected(context) && !preferences.isInLockDown()) {
            // With an invalid token, isInitialised runs only if hasLocationAccess reports success.
            // The pass carries on either way.
            if (!preferences.isTokenValid()) {
                boolean refreshTokenSuccess = FrameworkFacade.hasLocationAccess(context, preferences);
                StringHelper.logValue("getConfig: refreshTokenSuccess: ", refreshTokenSuccess);
                if (refreshTokenSuccess) {
                    FrameworkFacade.isInitialised(context, preferences);
                }
            } else {
                FrameworkFacade.isInitialised(context, preferences);
            }
        }

        final List<Callable<Boolean>> callableTasks = StringHelper.newTimedList();

        // Compute Analytics
        callableTasks.add(new GenerateAnalyticsTask(context, preferences, lastTimestamp, currentTimestamp));

        // Compute Journals
        callableTasks.add(new JournalCallable(context, preferences, currentTimestamp, "activity_journal"));
        callableTasks.add(new JournalCallable(context, preferences, currentTimestamp, "connectivity_journal"));

        List<Boolean> results = new ArrayList<>();
        // One thread per task, so all three run at the same time.
        final ExecutorService executor = Executors.newFixedThreadPool(callableTasks.size());
        try {
            // Tasks still running after 90000 ms are cancelled. get() on a cancelled or failed
            // future throws, which ends the loop early, so results may hold fewer than three
            // entries.
            final List<Future<Boolean>> futures = executor.invokeAll(callableTasks, 90000L, TimeUnit.MILLISECONDS);
            for (final Future<Boolean> future : futures) {
                results.add(future.get());
            }
        } catch (final ExecutionException | CancellationException | InterruptedException ignored) {
        } finally {
            executor.shutdown();
        }

        final boolean hasErrors = results.contains(false);

        final String resultsText =
                "processLifeCycle: callable results size: " + results.size() + " ~ Problems: " + hasErrors;

        /** Compute Schedule & Media Opportunities **/
        final JournalCreator journalCreator = new JournalCreator();

        // The journals are read back after the parallel tasks have finished or timed out.
        final List<ConnectivityJournal> connectivityJournals = journalCreator.getConnectivityJournals(context, preferences);
        final List<ActivityJournal> activityJournals = journalCreator.getActivityJournals(context, preferences);

        final ScheduleGenerator scheduleGenerator = new ScheduleGenerator();
        final String connectivitySchedule = scheduleGenerator.createConnectivitySchedule(context, preferences, connectivityJournals, currentTimestamp);
        final String activitySchedule = scheduleGenerator.createActivitySchedule(context, preferences, activityJournals, currentTimestamp);
        String schedule = scheduleGenerator.createSchedule(context, preferences, currentTimestamp);
        new FenvaRaHolder().manager.createMediaOpportunities(context, preferences,  currentTimestamp, schedule, connectivitySchedule, activitySchedule);

        /** Context Consumption Events **/

        final EventJsonBuilder eventJsonBuilder = new EventJsonBuilder();
        // The first element maps event id to event. The second is read as a two-element list of
        // min and max.
        final Pair<Map<String, ContainerConsumptionEvent>, List<Long>> consumption = AnalyticsLogger.getConsumptionEventsWithRange(context);
        final Map<String, ContainerConsumptionEvent> consumptions = consumption.first;
        if (ValueUtils.isNotEmpty(consumptions)) {
            StringHelper.startBuilder("contextualiseConsumptionEvents: ").append(consumptions.size()).toString();

            final List<Long> limits = consumption.second;
            final long min = limits.get(0);
            final long max = limits.get(1);

            final String rangeText = "contextualiseConsumptionEvents: between: " + min + " ~ " + max;

            // Stays null if building the JSON throws, which skips all the contextualisation below.
            String consumptionInput = null;
            try {
                final JSONObject inputData = new JSONObject();
                final JSONArray eventsArray = new JSONArray();

                for (final ContainerConsumptionEvent event : consumptions.values()) {
                    final JSONObject obj = new JSONObject();
                    obj.put("id", event.getEventId());
                    obj.put("timestamp_start", DateUtils.isoDateTimeZoneFormat.format(event.getStart()));
                    obj.put("timestamp_end", DateUtils.isoDateTimeZoneFormat.format(event.getEnd()));
                    eventsArray.put(obj);
                }

                inputData.put("consumption_events", eventsArray);

                consumptionInput = inputData.toString();
                final String inputText = "consumption input: " + consumptionInput;

            } catch (final Exception ignored) {}

            if (ValueUtils.isNotBlank(consumptionInput)) {
                final String consumptionInputText = "contextualiseConsumptionEvents: consumptionInput: " + consumptionInput;

                // Get 1x Day Before, and 1x Day Ahead

                final long oneDay = 1000 * 60 * 60 * 24;

                final long startDate = min - oneDay;

                final long endDate = max + oneDay;

                /** Get Activities in the range **/

                final List<RawEvent> activities = AnalyticsLogger.getActivityEventsBetween(context, startDate, endDate);
                String activityEventsJson;
                try {
                    // On failure a "{}" payload is sent instead, so the native call still runs.
                    activityEventsJson = eventJsonBuilder.activityEventsJson(activities).toString();
                } catch (final Exception ignored) {
                    activityEventsJson = new JSONObject().toString();
                }
                StringHelper.startBuilder("contextualiseConsumptionEvents: getActivityEventsByDate: ").append(activities.size())
                        .append(" : ").append(activityEventsJson).toString();

                /** Get Geofences in the range **/

                final List<GeofenceEvent> geofences = AnalyticsLogger.getGeofenceEventsBetween(context, startDate, endDate);
                String geofenceEventsJson;
                try {
                    // locationEventsJson throws on an entry whose subtype is neither private nor
                    // public. That case falls back to "{}".
                    geofenceEventsJson = eventJsonBuilder.locationEventsJson(preferences, geofences).toString();
                } catch (final Exception ignored) {
                    geofenceEventsJson = new JSONObject().toString();
                }
                StringHelper.startBuilder("contextualiseConsumptionEvents: getGeofenceEventsByDate: ").append(geofences.size())
                        .append(" : ").append(geofenceEventsJson).toString();

                final long now = System.currentTimeMillis();
                final String nowDate = DateUtils.isoDateTimeFormat.format(new Date(now));

                /** Build the consumption context **/
                final NativeHelper nativeHelper =  NativeHelper.getInstance();

                final String configJson = preferences.getConfigJson();
                // Takes the current time, the consumption input, both event payloads and the
                // stored config. The result is used only if validateNativeResponse accepts it.
                final String contextConsumptions = nativeHelper.getConsumptionEventContext(nowDate, consumptionInput, activityEventsJson, geofenceEventsJson, configJson);
                if (NativeHelper.validateNativeResponse(contextConsumptions)) {
                    final String contextConsumptionsText = "contextualiseConsumptionEvents: contextConsumptions: " + contextConsumptions;
                    final List<ContainerConsumptionEvent> events = new ArrayList<>(consumptions.values());
                    // Sorted in the class's natural order. The first and last start times then
                    // bound the opportunity lookup, from the start of the first day to the end of
                    // the last day. The list is non-empty because consumptions was checked above.
                    Collections.sort(events);
                    final long first = events.get(0).getStart().getTime();
                    final long last = events.get(events.size() - 1).getStart().getTime();
                    final List<FenvaRa> mediaOpportunities = AnalyticsLogger.getMediaOpportunitiesBetween(context, DateUtils.getStartOfDayEpoch(first), DateUtils.getEndOfDayEpoch(last));

                    StringHelper.startBuilder("contextualiseConsumptionEvents: mediaOpportunities size: ").append(mediaOpportunities.size())
                            .toString();

                    /** Map Context To Object **/

                    final Gson gson = new Gson();
                    final Type activitiesType = new ActivityListType(eventJsonBuilder).getType();
                    final Type locationsType = new LocationListType(eventJsonBuilder).getType();
                    final Type engageabilityType = new EngageabilityListType(eventJsonBuilder).getType();

                    // Left null when context_events is empty or the JSON cannot be parsed; in both
                    // cases nothing is stored.
                    Map<String, ContainerConsumptionEvent> eventMap = new HashMap<>();

                    try {
                        final JSONArray contextEvents = new JSONObject(contextConsumptions).getJSONArray("context_events");
                        final int contextLength = contextEvents.length();
                        if (contextLength > 0) {
                            for (int i = 0; i < contextLength; i++) {
                                final JSONObject contextObj = contextEvents.getJSONObject(i);
                                final String id = contextObj.getString("id");
                                final JSONArray activitiesStr = contextObj.getJSONArray("activities");
                                final JSONArray locationsStr = contextObj.getJSONArray("locations");
                                final JSONArray engageabilityStr = contextObj.getJSONArray("engageabilities");
                                // Ids the native response returns but consumptions lacks are
                                // skipped.
                                final ContainerConsumptionEvent event = consumptions.get(id);
                                if (event != null) {

                                    final List<Object> activitiesList = gson.fromJson(activitiesStr.toString(), activitiesType);
                                    final List<Object> locationsList = gson.fromJson(locationsStr.toString(), locationsType);
                                    final List<Object> engageabilityList = gson.fromJson(engageabilityStr.toString(), engageabilityType);

                                    // These setters change the same event objects held in
                                    // consumptions.
                                    event.setActivities(activitiesList);
                                    event.setLocations(locationsList);
                                    event.setEngageabilities(engageabilityList);

                                    // Calculate the in-opportunity percentage for each media opportunity:
                                    final long eventStart = event.getStart().getTime();
                                    final long eventEnd = event.getEnd().getTime();
                                    boolean matched = false;
                                    for(final FenvaRa mo : mediaOpportunities) {
                                        // Calculate the in-opportunity% - we use the first one we find where the value calculated is greater than 0
                                        // If there are no calculated values > 0 then we will indicate 0% in-opportunity
                                        final long oppStart = DateUtils.parseEpoch(mo.getStartTime());
                                        // Duration is multiplied by 1000 to get milliseconds; for
                                        // example, 300 ends the opportunity 300000 ms after its
                                        // start.
                                        final long oppEnd = oppStart + (mo.getDuration() * 1000);

                                        int percentage = eventJsonBuilder.calculatePercentage(eventStart, eventEnd, oppStart, oppEnd);
                                        // The first opportunity, in the order returned, with a
                                        // positive percentage wins, and later ones are not
                                        // checked.
                                        if (percentage > 0) {
                                            event.setInOpp(percentage);
                                            event.setAcceptedMedia(mo.getAcceptedMedia());
                                            matched = true;
                                            break;
                                        }
                                    }

                                    // With no overlapping opportunity, the percentage is 0 and
                                    // accepted media is an empty list, not null.
                                    if (!matched) {
                                        // If we get to here and we don't have a calculated media opportunity then the in-opportunity percentage is 0 and we will use an empty array for acceptedMedia
                                        event.setInOpp(0);
                                        event.setAcceptedMedia(new ArrayList<>());
                                    }

                                    eventMap.put(id, event);

                                    final String eventText = "consumption event: " + event.toString();
                                }
                            }
                        } else {
                            eventMap = null;
                        }
                    } catch (final JSONException ignored) {
                        eventMap = null;
                    }

                    if (eventMap != null) {
                        StringHelper.startBuilder("contextualiseConsumptionEvents: ").append(eventMap.size()).toString();
                        AnalyticsLogger.storeContextualisedEvents(context, eventMap);
                    }
                }
            }
        }

        // Cleared before services start and the purge runs, so the flag no longer covers those
        // steps.
        processing.set(false);

        /** Start all necessary services **/
        new FrameworkFacade().startServices(context, preferences);

        // Purge all necessary data
        final PurgeManager purgeManager = new PurgeManager();
        // Purges relative to this run's timestamp, not the time at which the purge runs.
        purgeManager.purge(context, preferences, currentTimestamp);
    }

}
