package app.journal;

import app.device.DateUtils;
import app.storage.purge.PreferenceStore;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

/**
 * Runs one journal creation. The result is true only when a journal was built and stored.
 */
public class JournalCallable implements Callable<Boolean> {
    public final String journalType;
    public final JournalTask task;

    public JournalCallable(@NonNull final Context ctx, @NonNull final PreferenceStore locationData, final long timestamp, @NonNull final String journalType) {
        this.journalType = journalType;
        this.task = new JournalTask(ctx, locationData, timestamp);
    }

    @Override
    public Boolean call() {
        final boolean value;
        switch (journalType) {
            case "activity_journal": {
                // Journals cover the day before task.timestamp, not the day containing it.
                value = task.creator.createActivityJournal(task.context, task.locationData, DateUtils.getStartAndEndOfYesterday(task.timestamp));
                break;
            }
            // Any type other than the activity journal creates the connectivity journal.
            case "connectivity_journal":
            default: {
                value = task.creator.createConnectivityJournal(task.context, task.locationData, DateUtils.getStartAndEndOfYesterday(task.timestamp));
                break;
            }
        }
        return value;
    }
}
