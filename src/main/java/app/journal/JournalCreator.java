/*
 * Builds daily activity and connectivity journals from stored events and reads stored journals
 * back. Each create method loads one time range of events from the preference store and turns them
 * into an {"events": [...]} JSON object. It hands that object, with the store's config JSON, to
 * the native helper, pulls out the named journal with a weekDay added, and stores it wrapped with
 * the creation time and time-zone offset. An empty event list, a rejected native response or empty
 * journal JSON stops the chain and yields false. The two read methods prefer the current weekday's
 * journals once the weekly schedule period has elapsed.
 */
package app.journal;

import app.consumption.storage.AnalyticsLogger;
import app.device.DateUtils;
import app.device.JsonUtils;
import app.journal.container.ContainerJournal;
import app.journey.model.DetailedEvent;
import app.journey.model.RawEvent;
import app.monitor.activity.ValueUtils;
import app.storage.purge.PreferenceStore;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.lifecycle.journal.model.ActivityJournal;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ConnectivityJournal;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.norrilor.serendipity.internal.servicelayer.serialisable.event.RetrofitEvent;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalCreator {
    /**
     * timeRange.first and timeRange.second bound the query; JournalCallable passes the start and
     * end of yesterday.
     */
    public boolean createActivityJournal(@NonNull final Context context, @NonNull final PreferenceStore locationData, @NonNull final Pair<Long, Long> timeRange) {
        final List<RawEvent> activityEventList = locationData.getSummaries(context, timeRange.first, timeRange.second);

        new StringBuilder("activityEventList: ").append(activityEventList.size()).toString();

        // An empty summary list means there is nothing to summarise, so false is returned before
        // the native call.
        if (!ValueUtils.isNotEmpty(activityEventList))
            return false;

        final String activityJournalFromEvents = NativeHelper.getInstance().getActivityJournalFromEvents(toJsonObject(activityEventList).toString(), locationData.getConfigJson());
        if (!NativeHelper.validateNativeResponse(activityJournalFromEvents))
            return false;

        // The native result holds journals keyed by name; only the activity_journal entry is kept,
        // and extractJournal yields null if it cannot be read.
        final String journalJson = extractJournal(activityJournalFromEvents, "activity_journal");
        new StringBuilder("createActivityJournalFromEvents: ACTIVITY_JOURNAL: ").append(journalJson).toString();
        if (!JsonUtils.isNonEmptyJson(journalJson))
            return false;

        final ActivityJournal activityJournal;
        final Gson gson = new Gson();
        activityJournal = gson.fromJson(journalJson, ActivityJournal.class);
        // The stored wrapper records when the journal was made (now) and the device's time-zone
        // offset, not the range the journal covers.
        final ContainerJournal journal = new ContainerJournal(activityJournal, System.currentTimeMillis(), DateUtils.getTimeZoneOffset());

        AnalyticsLogger.storeActivityJournal(context, journal);
        return true;
    }

    /**
     * Mirrors createActivityJournal but reads detailed events via getEventsInRange and extracts
     * the connectivity_journal key before storing it as a connectivity journal.
     */
    public boolean createConnectivityJournal(@NonNull final Context context, @NonNull final PreferenceStore locationData, @NonNull final Pair<Long, Long> timeRange) {
        final List<DetailedEvent> connectivityEventList = locationData.getEventsInRange(context, timeRange.first, timeRange.second);

        new StringBuilder("connectivityEventList: ").append(connectivityEventList.size()).toString();

        if (!ValueUtils.isNotEmpty(connectivityEventList))
            return false;

        final String connectivityJournalFromEvents = NativeHelper.getInstance().getConnectivityJournalFromEvents(toJsonObject(connectivityEventList).toString(), locationData.getConfigJson());
        if (!NativeHelper.validateNativeResponse(connectivityJournalFromEvents))
            return false;

        final String journalJson = extractJournal(connectivityJournalFromEvents, "connectivity_journal");
        new StringBuilder("createConnectivityJournalFromEvents: CONNECTIVITY_JOURNAL: ").append(journalJson).toString();
        if (!JsonUtils.isNonEmptyJson(journalJson))
            return false;

        final ConnectivityJournal connectivityJournal;
        final Gson gson = new Gson();
        connectivityJournal = gson.fromJson(journalJson, ConnectivityJournal.class);
        final ContainerJournal journal = new ContainerJournal(connectivityJournal, System.currentTimeMillis(), DateUtils.getTimeZoneOffset());

        AnalyticsLogger.storeConnectivityJournal(context, journal);
        return true;
    }

    /**
     * Return stored activity journals, filtered to the current day of the week
     * once the weekly schedule period since installation has passed.
     *
     * @param context      android application context.
     * @param locationData LocationData access.
     * @return stored journal list.
     */
    @NonNull
    public List<ActivityJournal> getActivityJournals(@NonNull final Context context, @NonNull final PreferenceStore locationData) {
        final long installTimestamp = locationData.getInstallTimestamp();
        final long currentTimestamp = System.currentTimeMillis();
        // Example: with a weekly schedule of 7 days, an install 10 days ago selects only the
        // journals stored for today's weekday. An install 3 days ago skips the filter, and every
        // stored journal is returned.
        if (DateUtils.getDaysSinceInstallation(installTimestamp, currentTimestamp) >= locationData.getWeeklyScheduleDays()) {
            List<ActivityJournal> weeklyJournalList = AnalyticsLogger.getActivityJournalsForDay(context, DateUtils.getDayOfWeek(currentTimestamp));
            if (ValueUtils.isNotEmpty(weeklyJournalList))
                return weeklyJournalList;
        }
        // revert back to default if weekly filtered list was empty.
        return AnalyticsLogger.getAllActivityJournals(context);
    }

    /**
     * Return stored connectivity journals, filtered to the current day of the week
     * once the weekly schedule period since installation has passed.
     *
     * @param context      android application context.
     * @param locationData LocationData access.
     * @return stored journal list.
     */
    @NonNull
    public List<ConnectivityJournal> getConnectivityJournals(@NonNull final Context context, @NonNull final PreferenceStore locationData) {
        final long installTimestamp = locationData.getInstallTimestamp();
        final long currentTimestamp = System.currentTimeMillis();
        // Same rule as getActivityJournals: the weekday filter applies only once the schedule
        // period is reached, and an empty filtered list falls back to all connectivity journals.
        if (DateUtils.getDaysSinceInstallation(installTimestamp, currentTimestamp) >= locationData.getWeeklyScheduleDays()) {
            List<ConnectivityJournal> weeklyJournalList = AnalyticsLogger.getConnectivityJournalsForDay(context, DateUtils.getDayOfWeek(currentTimestamp));
            if (ValueUtils.isNotEmpty(weeklyJournalList))
                return weeklyJournalList;
        }
        // revert back to default if weekly filtered list was empty.
        return AnalyticsLogger.getAllConnectivityJournals(context);
    }

    /**
     * Dissect json to get specific journal.
     *
     * @param result  json with all informations.
     * @param journal specific key to extract.
     * @return json string, or null if it cannot be parsed.
     */
    public final String extractJournal(@NonNull final String result, @NonNull final String journal) {
        String journalJson = null;
        try {
            final JSONObject journals = new JSONObject(result);
            final JSONObject journalObject = journals.getJSONObject(journal);
            // Adds a weekDay entry derived from the journal's "day" string; a missing "day" or a
            // missing journal key throws JSONException, which leaves the result null.
            journalObject.put("weekDay", DateUtils.getDayName(journalObject.getString("day")));
            journalJson = journalObject.toString();
        } catch (JSONException ignored) {
        }
        return journalJson;
    }

    public final JSONObject toJsonObject(@NonNull final List<?> objects) {
        final Gson gson = new Gson();
        JSONObject parent = new JSONObject();
        JSONArray eventsArray = new JSONArray();
        for (final Object o : objects) {
            // Elements must be RawEvent or DetailedEvent; anything that is not a RawEvent is cast
            // to DetailedEvent, so any other type throws ClassCastException.
            final RetrofitEvent re = (o instanceof RawEvent) ? new RetrofitEvent((RawEvent) o) : new RetrofitEvent((DetailedEvent) o);
            try {
                // Each event is serialised by Gson and parsed back into org.json; an event whose
                // JSON cannot be parsed is left out, so the array may be shorter than the input
                // list.
                eventsArray.put(new JSONObject(gson.toJson(re)));
            } catch (JSONException ignored) {
            }
        }
        try {
            // The array is wrapped under "events", which is the shape both native journal builders
            // receive.
            parent.put("events", eventsArray);

            new StringBuilder("events array: ").append(parent.toString()).toString();
        } catch (JSONException ignored) {
        }
        return parent;
    }
}
