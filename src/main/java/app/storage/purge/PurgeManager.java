/*
 * Handles stored API errors and deletes year-old local data on a schedule kept in shared
 * preferences. Stored errors with code 422 are grouped by the API name they carry. Each affected
 * API gets its own AnalyticsLogger handler, followed by one shared handler. Separately, a
 * PURGE_TIMESTAMP preference schedules deletion: it is first set 14 months after install, then
 * moved two months past each run. When the caller's timestamp reaches it, rows older than one year
 * before that timestamp are removed from twelve stores: three through direct transactional deletes
 * and the rest through each store's own delete method.
 */
package app.storage.purge;

import app.consumption.storage.ActivityJournalDb;
import app.consumption.storage.AnalyticsDb;
import app.consumption.storage.AnalyticsLogger;
import app.consumption.storage.ConnectivityJournalHelper;
import app.consumption.storage.ConsumptionEventDatabase;
import app.consumption.storage.DeviceEventStore;
import app.consumption.storage.EventDatabase;
import app.consumption.storage.JourneyDatabase;
import app.consumption.storage.FenvaRaDatabase;
import app.consumption.storage.PoiDatabase;
import app.consumption.storage.ScheduleStore;
import app.consumption.storage.SlateDatabase;
import app.consumption.storage.VisitedLocationDatabase;
import app.device.DateUtils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds no state; every call reads and writes its schedule through the given PreferenceStore, so
 * separate instances share the same purge timing.
 */
public class PurgeManager {

    /**
     * Handles stored 422 API errors and, once the purge timestamp has passed,
     * deletes stored data older than one year.
     *
     * @param context context
     */
    public void purge(@NonNull Context context, @NonNull PreferenceStore preferenceStore, long currentTimestamp) {
        //
        // Go through the api errors and see which APIs returned 422
        //

        boolean hasAnalyticsError = false;
        // Flags record which of the four known API names reported a 422; each is only read after
        // the scan.
        boolean hasSlateError = false;
        boolean hasMediaError = false;
        boolean hasConsumptionError = false;

        // Every stored error is scanned, and errors with any code other than 422 are skipped.
        List<APIError> apiErrors = preferenceStore.getAllApiErrors(context);

        for (APIError apiError : apiErrors) {
            if (apiError.getError() == 422) {
                StringBuilder sb = new StringBuilder();

                sb.append("apiError: ")
                        .append(apiError.toString())
                        .toString();


                // API names outside the four cases match nothing and leave every flag unchanged.
                switch (apiError.getApi()) {
                    case "slate":
                        hasSlateError = true;
                        break;
                    case "analytics":
                        hasAnalyticsError = true;
                        break;
                    case "consumption":
                        hasConsumptionError = true;
                        break;
                    case "combined_media_request":
                        hasMediaError = true;
                        break;

                }
            }

            // Once all four flags are set, further errors cannot change the outcome, so the scan
            // stops early; with fewer flags set, the whole list is read.
            if (hasAnalyticsError && hasSlateError && hasMediaError && hasConsumptionError) {
                //If all true
                break;
            }
        }

        // Handlers run in a fixed order, each API-specific one only if its flag is set, and
        // handleApiErrors runs once after them whenever at least one flag is set; with no 422
        // errors, none of them is called.
        if (hasAnalyticsError || hasSlateError || hasMediaError || hasConsumptionError) {
            if (hasAnalyticsError) {
                AnalyticsLogger.handleAnalyticsError(context);
            }

            if (hasSlateError) {
                AnalyticsLogger.handleSlateError(context);
            }

            if (hasMediaError) {
                AnalyticsLogger.handleMediaError(context);
            }

            if (hasConsumptionError) {
                AnalyticsLogger.handleConsumptionError(context);
            }

            AnalyticsLogger.handleApiErrors(context);
        }

        //
        // Below is a non API error purge
        //

        long purgeTimestamp = preferenceStore.sharedPreferences.getLong("PURGE_TIMESTAMP", 0L);

        // A missing preference reads as 0, so the first call sets the schedule; a stored value is
        // never recomputed from the install time.
        if (purgeTimestamp <= 0) {
            // First purge is 14 months after install
            Calendar twoMonthCal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            twoMonthCal.setTimeInMillis(preferenceStore.getInstallTimestamp());
            // For example, an install in January gives a first purge in March of the following
            // year.
            twoMonthCal.add(Calendar.MONTH, 14);
            purgeTimestamp = twoMonthCal.getTimeInMillis();
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // later reads in the same process see it.
            preferenceStore.sharedPreferences.edit().putLong("PURGE_TIMESTAMP", purgeTimestamp).apply();
        }

        StringBuilder sb = new StringBuilder();

        sb.append("runPurge: purgeTimestamp: ")
                .append(DateUtils.formatDate(purgeTimestamp))
                .toString();


        // Equality counts as due, so a call exactly at the purge time runs it; before that, the
        // method ends after the error handling.
        if (currentTimestamp >= purgeTimestamp) {
            sb = new StringBuilder();

            sb.append("runPurge: true: ")
                    .append(DateUtils.formatDate(currentTimestamp))
                    .append(" ~ ")
                    .append(DateUtils.formatDate(purgeTimestamp))
                    .toString();


            Calendar yearCal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            yearCal.setTimeInMillis(currentTimestamp);
            //Current Timestamp minus 1 Year
            yearCal.add(Calendar.YEAR, -1);
            // The cutoff is one calendar year back in the default time zone; adding -1 year to a
            // leap day lands on 28 February because Calendar clamps the day.
            long yearTimestamp = yearCal.getTimeInMillis();

            sb = new StringBuilder();

            sb.append("runPurge: yearTimestamp: ")
                    .append(DateUtils.formatDate(yearTimestamp))
                    .toString();


            //
            // Add 2 months to current timestamp and update purge timestamp
            //

            //2 Months
            Calendar nextPurgeCal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            // The next purge is measured from this call, not from the old purge time, so a late
            // run also pushes later runs back.
            nextPurgeCal.setTimeInMillis(currentTimestamp);
            // Calendar clamps to the month's last day, so a run on 31 December schedules the next
            // one for the end of February.
            nextPurgeCal.add(Calendar.MONTH, 2);
            long nextPurge = nextPurgeCal.getTimeInMillis();

            sb = new StringBuilder();

            sb.append("runPurge: nextPurge: ")
                    .append(DateUtils.formatDate(nextPurge))
                    .toString();


            // The next purge time is saved before any delete runs, so a failed delete below does
            // not bring the purge back sooner; it waits the full two months.
            preferenceStore.sharedPreferences.edit().putLong("PURGE_TIMESTAMP", nextPurge).apply();

            //
            // Run purge
            //

            ActivityJournalDb activityJournalDb = new ActivityJournalDb(context);
            // Each direct delete runs inside a transaction: setTransactionSuccessful is reached
            // only if delete returns, and endTransaction in the finally block commits in that case
            // or rolls back otherwise.
            try {
                activityJournalDb.openDatabase();
                if (activityJournalDb.database.isOpen()) {
                    activityJournalDb.database.beginTransaction();
                    // Rows whose timestamp equals the cutoff are kept; the comparison assumes the
                    // column holds epoch milliseconds like yearTimestamp.
                    String whereClause = "timestamp < " + yearTimestamp;
                    activityJournalDb.database.delete("activity_journal_table", whereClause, null);
                    activityJournalDb.database.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // a failed purge is ignored
            } finally {
                // Cleanup exceptions are swallowed so that one table's failure does not stop the
                // next table's purge; an open database is closed here whether or not the delete
                // succeeded.
                try {
                    if (activityJournalDb.database.isOpen()) {
                        activityJournalDb.database.endTransaction();
                        activityJournalDb.database.close();
                    }
                } catch (Exception ignored) {
                }
            }

            // Same open, delete, commit and close pattern, on connectivity_journal_table.
            ConnectivityJournalHelper connectivityJournalHelper = new ConnectivityJournalHelper(context);
            try {
                connectivityJournalHelper.openDatabase();
                if (connectivityJournalHelper.database.isOpen()) {
                    connectivityJournalHelper.database.beginTransaction();
                    String whereClause = "timestamp < " + yearTimestamp;
                    connectivityJournalHelper.database.delete("connectivity_journal_table", whereClause, null);
                    connectivityJournalHelper.database.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // a failed purge is ignored
            } finally {
                try {
                    if (connectivityJournalHelper.database.isOpen()) {
                        connectivityJournalHelper.database.endTransaction();
                        connectivityJournalHelper.database.close();
                    }
                } catch (Exception ignored) {
                }
            }

            // Same steps, on norrilor_schedule_table.
            ScheduleStore scheduleStore = new ScheduleStore(context);
            try {
                scheduleStore.ensureOpen();
                if (scheduleStore.database.isOpen()) {
                    scheduleStore.database.beginTransaction();
                    String whereClause = "timestamp < " + yearTimestamp;
                    scheduleStore.database.delete("norrilor_schedule_table", whereClause, null);
                    scheduleStore.database.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // a failed purge is ignored
            } finally {
                try {
                    if (scheduleStore.database.isOpen()) {
                        scheduleStore.database.endTransaction();
                        scheduleStore.database.close();
                    }
                } catch (Exception ignored) {
                }
            }

            // The remaining stores apply their own delete methods with the same cutoff; these
            // calls have no catch here, so an exception from one would skip the stores after it
            // and propagate to the caller.
            new JourneyDatabase(context).deleteBefore(yearTimestamp);

            new EventDatabase(context).deleteEventsBefore(yearTimestamp);

            new VisitedLocationDatabase(context).deleteStartedBefore(yearTimestamp);

            new AnalyticsDb(context).deleteOlderThan(yearTimestamp);

            new SlateDatabase(context).deleteOlderThan(yearTimestamp);

            new ConsumptionEventDatabase(context).deleteEventsBefore(yearTimestamp);

            new FenvaRaDatabase(context).deleteBefore(yearTimestamp);

            new PoiDatabase(context).deletePoisUsedBefore(yearTimestamp);

            new DeviceEventStore(context).deleteEventsBefore(yearTimestamp);


        }
    }
}
