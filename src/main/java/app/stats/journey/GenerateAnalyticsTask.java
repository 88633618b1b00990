/*
 * Generates and saves analytics for one time window as a Callable, so it can be submitted to an
 * executor. Each call builds a new StatsGenerator from the held context and store, then passes it
 * the start and end times.
 */
package app.stats.journey;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

import app.storage.purge.PreferenceStore;

public class GenerateAnalyticsTask implements Callable {

    public final Context context;
    public final PreferenceStore store;
    public final long startTime;
    public final long endTime;

    public GenerateAnalyticsTask(@NonNull final Context context,
                                 @NonNull final PreferenceStore store,
                                 final long startTime,
                                 final long endTime) {
        this.context = context;
        this.store = store;
        this.startTime = startTime;
        this.endTime = endTime;
    }


    @Override
    public Object call() {
        final StatsGenerator statsGenerator = new StatsGenerator(this.context, this.store);
        statsGenerator.generateAndSaveAnalytics(this.startTime, this.endTime);
        // The result is always true, whatever generation did.
        return true;
    }
}
