/*
 * Builds schedules in native code from stored records and saves the results. Activity and
 * connectivity schedules start from journal lists, which journalsToJson nests under a "days"
 * array. The general schedule starts from journeys grouped by day in journeysToJson.
 * createSchedule picks between a same-weekday projection and the journey history by days since
 * install. Non-blank results are saved through AnalyticsLogger as a ContainerSchedule whose third
 * argument is 0, 1 or 2 by source, and failures are counted by day of year.
 * parseConnectivitySchedule turns a connectivity schedule string back into the API object for a
 * listener.
 */
package app.schedule.generator;

import app.consumption.storage.AnalyticsLogger;
import app.device.DateUtils;
import app.journey.model.Journey;
import app.monitor.activity.ValueUtils;
import app.schedule.model.ContainerSchedule;
import app.storage.purge.PreferenceStore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrilor.serendipity.api.connectivity.ConnectivitySchedule;
import com.norrilor.serendipity.api.connectivity.ConnectivityScheduleDay;
import com.norrilor.serendipity.api.connectivity.OnConnectivityScheduleRetrievedListener;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ActivityJournal;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ConnectivityJournal;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.google.gson.Gson;

import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleGenerator {

    /**
     * Returns the validated native activity schedule, or null when the list is empty
     * (journalsToJson returns null) or validation fails; only a non-blank result is saved, with 1
     * as the ContainerSchedule value and scheduleDue as its time.
     */
    public String createActivitySchedule(@NonNull Context context,
                                         @NonNull final PreferenceStore preferenceStore,
                                         @NonNull List<ActivityJournal> journals,
                                         long scheduleDue) {

        String checkString = "createActivityScheduleFromJournals: " + journals.size();

        JSONObject scheduleInput = journalsToJson(journals, "activity_journals");
        if (null == scheduleInput) {
            return null;
        }
        String logString = "createScheduleFromJournals: scheduleInput: " + scheduleInput.toString();

        String configJson = preferenceStore.getConfigJson();
        // The native call receives the day-wrapped journals and the stored config JSON, both as
        // strings.
        String activityScheduleObject = NativeHelper.getInstance().getActivitySchedule(scheduleInput.toString(), configJson);

        String activityScheduleObjectLog = "activityScheduleObject: " + activityScheduleObject;
        if (NativeHelper.validateNativeResponse(activityScheduleObject)) {
            if (ValueUtils.isNotBlank(activityScheduleObject)) {
                final String scheduleId = UUID.randomUUID().toString();
                final long timezoneOffSet = DateUtils.getTimeZoneOffset();
                final ContainerSchedule containerSchedule =
                        new ContainerSchedule(scheduleId, activityScheduleObject, 1, scheduleDue, timezoneOffSet);
                AnalyticsLogger.saveSchedule(context, containerSchedule);
            }
            return activityScheduleObject;
        } else {
            // A failure is only counted under a fixed key with the day of year; no detail is kept.
            AnalyticsLogger.logCount(context, DateUtils.getDayOfYear(System.currentTimeMillis()), "count_activity_schedule_failed");
            return null;
        }
    }

    /**
     * Mirrors createActivitySchedule but saves with 2 as the ContainerSchedule value and
     * currentTime as its time.
     */
    public String createConnectivitySchedule(@NonNull Context context,
                                           @NonNull final PreferenceStore preferenceStore,
                                           @NonNull List<ConnectivityJournal> journals,
                                           long currentTime) {
        String checkString = "createConnectivityScheduleFromJournals: " + journals.size();
        // An empty list returns before any JSON is built; journalsToJson would return null for it
        // anyway.
        if (!ValueUtils.isNotEmpty(journals)) {
            return null;
        }

        JSONObject scheduleInput = journalsToJson(journals, "connectivity_journals");
        if (null == scheduleInput) {
            return null;
        }
        String logString = "createScheduleFromJournals: scheduleInput: " + scheduleInput.toString();

        String connectivityScheduleObject = NativeHelper.getInstance().getConnectivitySchedule(scheduleInput.toString(), preferenceStore.getConfigJson());
        String connectivityScheduleObjectLog = "connectivityScheduleObject: " + connectivityScheduleObject;
        if (NativeHelper.validateNativeResponse(connectivityScheduleObject)) {
            if (ValueUtils.isNotBlank(connectivityScheduleObject)) {
                final String scheduleId = UUID.randomUUID().toString();
                final long timezoneOffSet = DateUtils.getTimeZoneOffset();
                final ContainerSchedule containerSchedule =
                        new ContainerSchedule(scheduleId, connectivityScheduleObject, 2, currentTime, timezoneOffSet);
                AnalyticsLogger.saveSchedule(context, containerSchedule);
            }
            return connectivityScheduleObject;
        } else {
            AnalyticsLogger.logCount(context, DateUtils.getDayOfYear(System.currentTimeMillis()), "count_connectivity_schedule_failed");
            return null;
        }
    }

    /**
     * Groups journeys into day buckets in list order: a new bucket opens when a journey does not
     * start on the same day as the bucket's first journey, so same-day journeys merge only when
     * adjacent. Starts Mon 09:00, Mon 18:00, Tue 08:00 give two days, [A, B] and [C]; Mon, Tue,
     * Mon gives three. An empty list yields {} without a "days" key, as does a JSONException
     * midway.
     */
    public final JSONObject journeysToJson(@NonNull List<Journey> journeys) {
        JSONObject journeyContainer = new JSONObject();
        JSONArray daysArray = new JSONArray();
        if (!ValueUtils.isNotEmpty(journeys)) {
            return journeyContainer;
        }
        try {
            long lastTs = 0L;
            JSONObject dayObject = null;
            JSONArray dayJourneys = new JSONArray();
            for (int i = 0; i < journeys.size(); i++) {
                Journey journey = journeys.get(i);
                long startTimestamp = journey.startTimestamp;
                long endTimestamp = journey.endTimestamp;
                long timezoneOffset = journey.offset;

                // lastTs of 0 marks that no bucket is open yet; the i > 0 check skips closing on
                // the first journey, when dayObject is still null.
                if ((0L == lastTs) || !DateUtils.isSameDay(lastTs, startTimestamp)) {
                    if (i > 0) {
                        dayObject.put("day", DateUtils.formatDateWithOffset(lastTs, journey.offset));
                        dayObject.put("journeys", dayJourneys);
                        daysArray.put(dayObject);
                    }
                    dayObject = new JSONObject();
                    dayJourneys = new JSONArray();
                    // a day is keyed by the start of its first journey
                    lastTs = startTimestamp;
                }
                JSONObject journeyObject = new JSONObject();
                journeyObject.put("start_time", DateUtils.formatDateWithOffset(startTimestamp, timezoneOffset));
                journeyObject.put("end_time", DateUtils.formatDateWithOffset(endTimestamp, timezoneOffset));
                journeyObject.put("segments", new JSONArray(journey.segments));
                dayJourneys.put(journeyObject);
                // The final journey closes the open bucket, since no later journey will reach the
                // close above.
                if (i == (journeys.size() - 1)) {
                    dayObject.put("day", DateUtils.formatDateWithOffset(lastTs, timezoneOffset));
                    dayObject.put("journeys", dayJourneys);
                    daysArray.put(dayObject);
                }
            }
            journeyContainer.put("days", daysArray);
        } catch (JSONException e) {
            // do nothing
        }
        return journeyContainer;
    }

    /**
     * Loads journeys bounded by the later of upperBound and the end of the install day, drops
     * those with weekDay 7 or 1, and returns the validated native schedule, or null when none
     * remain or validation fails; nothing is saved here.
     */
    public String createScheduleFromJourneys(@NonNull Context context,
                                             @NonNull final PreferenceStore preferenceStore,
                                             long upperBound) {

        List<Journey> journeys = AnalyticsLogger.getJourneys(context, Math.max(upperBound, DateUtils.getEndOfDayEpoch(preferenceStore.getInstallTimestamp())));

        String checkJourneyList = "journeyList: before: " + journeys.size();
        // Removal through the iterator edits the list returned by getJourneys in place, so that
        // list must support removal.
        final ListIterator<Journey> iterator = journeys.listIterator();
        while (iterator.hasNext()) {
            final Journey item = iterator.next();
            final int journey_weekDay = item.weekDay;
            if (7 == journey_weekDay || 1 == journey_weekDay) {
                String removed = "Journey: removing: getWeekDay " + item.weekDay;
                iterator.remove();
            }
        }

        String checkFilteredJourneyList = "journeyList: after: " + journeys.size();

        if (journeys.size() > 0) {
            JSONObject journeyContainer = journeysToJson(journeys);

            String daysForSchedule = "daysForSchedule: " + journeyContainer.toString();
            String scheduleObject = NativeHelper.getInstance().getSchedule(journeyContainer.toString(), preferenceStore.getConfigJson());
            String scheduleObjectLog = "schedule: " + scheduleObject;

            if (NativeHelper.validateNativeResponse(scheduleObject)) {
                return scheduleObject;
            }
        }

        return null;
    }

    /**
     * Before the configured number of weekly schedule days have passed since install, the schedule
     * comes from the filtered journey history. After that it comes from journeys for today's day
     * of week, falling back to the history when that gives nothing valid. A non-blank result is
     * saved with 0 as the ContainerSchedule value and scheduleDue as its time; otherwise the
     * failure is counted and the null or blank value is still returned.
     */
    public String createSchedule(@NonNull Context context,
                                 @NonNull final PreferenceStore preferenceStore,
                                 long scheduleDue) {

        // Holds the install timestamp: the start of the day count below and the bound passed to
        // createScheduleFromJourneys.
        long upperBound = preferenceStore.getInstallTimestamp();

        String schedule = null;
        // If getDaysSinceInstallation returns 3 and getWeeklyScheduleDays returns 7, then 3 < 7
        // takes the journey path; 7 or more takes the weekday projection.
        if (DateUtils.getDaysSinceInstallation(upperBound, scheduleDue) < preferenceStore.getWeeklyScheduleDays()) {
            schedule = createScheduleFromJourneys(context, preferenceStore, upperBound);
        } else {
            // Journeys are picked by the current day of week from the clock, not by scheduleDue.
            final List<Journey> sevenDaysFullSchedule = AnalyticsLogger.getJourneys(context,
                    DateUtils.getDayOfWeek(System.currentTimeMillis()),
                    DateUtils.getEndOfDayEpoch(preferenceStore.getInstallTimestamp()));

            if (ValueUtils.isNotEmpty(sevenDaysFullSchedule)) {
                JSONObject journeyContainerToday = journeysToJson(sevenDaysFullSchedule);
                String scheduleProjection = NativeHelper.getInstance().getSchedule(journeyContainerToday.toString(), preferenceStore.getConfigJson());
                if (NativeHelper.validateNativeResponse(scheduleProjection)) {
                    schedule = scheduleProjection;
                }
            }
            // Covers both an empty weekday list and an invalid projection.
            if (!ValueUtils.isNotBlank(schedule)) {
                schedule = createScheduleFromJourneys(context, preferenceStore, upperBound);
            }

        }

        if (ValueUtils.isNotBlank(schedule)) {
            final String scheduleId = UUID.randomUUID().toString();
            final long timezoneOffSet = DateUtils.getTimeZoneOffset();
            final ContainerSchedule containerSchedule =
                    new ContainerSchedule(scheduleId, schedule, 0, scheduleDue, timezoneOffSet);
            AnalyticsLogger.saveSchedule(context, containerSchedule);
            return schedule;
        } else {
            AnalyticsLogger.logCount(context, DateUtils.getDayOfYear(System.currentTimeMillis()), "count_schedule_failed");
            return schedule;
        }
    }

    /**
     * Returns the preference store's stored summary for the two given times, unchanged.
     */
    public String getScheduleForRange(@NonNull Context context,
                                      @NonNull final PreferenceStore preferenceStore,
                                      long scheduleTime,
                                      long previousScheduleTime) {

        return preferenceStore.getSummaryString(context, scheduleTime, previousScheduleTime);
    }

    /**
     * Returns null for an empty list, otherwise {"days": [...]} with one entry per journal in list
     * order, each {"day": d, <type>: rest}, where rest is the journal's JSON without day, weekDay
     * and id. The type string both names the key and picks the Gson class: "connectivity_journals"
     * means ConnectivityJournal, any other value ActivityJournal.
     */
    public final JSONObject journalsToJson(@NonNull List<?> journals, @NonNull String type) {

        JSONObject journalsContainer = new JSONObject();

        if (!ValueUtils.isNotEmpty(journals)) {
            return null;
        }
        Gson gson = new Gson();
        JSONArray daysArray = new JSONArray();

        try {
            for (int i = 0; i < journals.size(); i++) {

                JSONObject dayObject = new JSONObject();
                JSONObject journalObject = null;
                if (type.equals("connectivity_journals")) {
                    journalObject = new JSONObject(gson.toJson(journals.get(i), ConnectivityJournal.class));
                    // A journal without a day field throws here and ends the loop; the container
                    // then lacks "days" and serialises as "{}", which is not null, so callers
                    // still send it to native code.
                    String day = journalObject.getString("day");
                    // day moves up to the entry level; weekDay and id are left out of what native
                    // code receives.
                    journalObject.remove("day");
                    journalObject.remove("weekDay");
                    journalObject.remove("id");
                    dayObject.put("day", day);
                    dayObject.put(type, journalObject);

                } else {
                    journalObject = new JSONObject(gson.toJson(journals.get(i), ActivityJournal.class));
                    String day = journalObject.getString("day");
                    journalObject.remove("day");
                    journalObject.remove("weekDay");
                    journalObject.remove("id");
                    dayObject.put("day", day);
                    dayObject.put(type, journalObject);
                }

                daysArray.put(dayObject);
            }
            journalsContainer.put("days", daysArray);
        } catch (JSONException e) {
            // do nothing that object stays empty
        }

        return journalsContainer;
    }

    /**
     * Every path answers through onSuccess: null for blank input or a JSONException, otherwise the
     * parsed schedule, so callers must read null as no schedule.
     */
    public void parseConnectivitySchedule(@NonNull final OnConnectivityScheduleRetrievedListener listener,
                                          @Nullable String connectivityScheduleObject) {
        if (!ValueUtils.isNotBlank(connectivityScheduleObject)) {
            listener.onSuccess(null);
            return;
        }
        try {
            JSONObject scheduleObject = new JSONObject(connectivityScheduleObject);
            // All fields sit under "connectivity_schedule"; any missing key or wrong type throws
            // JSONException and gives null.
            String timeDay = scheduleObject.getJSONObject("connectivity_schedule").getString("day");
            int timeInterval = scheduleObject.getJSONObject("connectivity_schedule").getInt("time_interval");
            int numberOfJournals = scheduleObject.getJSONObject("connectivity_schedule").getInt("num_journals");
            JSONArray wifiSegments = scheduleObject.getJSONObject("connectivity_schedule").getJSONArray("wifi_segments");
            JSONArray netSegments = scheduleObject.getJSONObject("connectivity_schedule").getJSONArray("net_segments");
            JSONArray gpsSegments = scheduleObject.getJSONObject("connectivity_schedule").getJSONArray("gps_segments");
            // Each segment array is copied element by element into an int array of the same
            // length.
            int[] wifiSegmentsArray = new int[wifiSegments.length()];
            int[] netSegmentsArray = new int[netSegments.length()];
            int[] gpsSegmentsArray = new int[gpsSegments.length()];

            for (int i = 0; i < wifiSegmentsArray.length; i++) {
                wifiSegmentsArray[i] = wifiSegments.getInt(i);
            }

            for (int i = 0; i < netSegmentsArray.length; i++) {
                netSegmentsArray[i] = netSegments.getInt(i);
            }
            for (int i = 0; i < gpsSegmentsArray.length; i++) {
                gpsSegmentsArray[i] = gpsSegments.getInt(i);
            }

            // The day is upper-cased with Locale.ROOT so the enum lookup does not depend on the
            // device locale; a name with no matching constant makes valueOf throw
            // IllegalArgumentException, which the JSONException catch does not handle.
            ConnectivitySchedule schedule = new ConnectivitySchedule(
                    ConnectivityScheduleDay.valueOf(timeDay.toUpperCase(Locale.ROOT)),
                    timeInterval,
                    numberOfJournals,
                    wifiSegmentsArray,
                    netSegmentsArray,
                    gpsSegmentsArray
            );
            listener.onSuccess(schedule);

        } catch (JSONException e) {
            listener.onSuccess(null);
        }
    }
}
