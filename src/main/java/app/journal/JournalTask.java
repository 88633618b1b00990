/*
 * Bundles the context, preference store and timestamp for one journal run with its own new
 * JournalCreator; JournalCallable reads these fields to pick the time range and build the journal.
 */
package app.journal;

import app.storage.purge.PreferenceStore;

import android.content.Context;

import androidx.annotation.NonNull;

public class JournalTask {
    public final Context context;
    public final PreferenceStore locationData;
    public final long timestamp;
    public final JournalCreator creator;

    public JournalTask(@NonNull final Context context, @NonNull final PreferenceStore locationData, final long timestamp) {
        this.context = context;
        this.locationData = locationData;
        this.timestamp = timestamp;
        this.creator = new JournalCreator();
    }
}
