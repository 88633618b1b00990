/*
 * Wraps an activity or connectivity journal as a flat record: the journal as Gson JSON, a fresh
 * random id, a weekday number from the journal's day name, and the caller's timestamp and offset.
 * The two constructors differ only in the class passed to Gson, and the record itself does not say
 * which kind of journal it holds.
 */
package app.journal.container;

import app.device.DateUtils;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.lifecycle.journal.model.ActivityJournal;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ConnectivityJournal;
import com.google.gson.Gson;

import java.util.UUID;

public class ContainerJournal {

    public final String journalId;

    public final String serialised;

    public final int weekDay;

    public final long timestamp;

    public final long offset;

    public ContainerJournal(@NonNull ActivityJournal journal, long timestamp, long offset){
        // Each instance gets a new random UUID, even when built twice from the same journal.
        journalId = UUID.randomUUID().toString();
        Gson gson = new Gson();
        // Serialising against the declared class fixes which type Gson uses to write the fields.
        serialised = gson.toJson(journal, ActivityJournal.class);
        weekDay = DateUtils.dayNameToNumber(journal.getWeekDay());
        this.timestamp = timestamp;
        this.offset = offset;
    }

    public ContainerJournal(@NonNull ConnectivityJournal journal, long timestamp, long offset){
        journalId = UUID.randomUUID().toString();
        Gson gson = new Gson();
        serialised = gson.toJson(journal, ConnectivityJournal.class);
        weekDay = DateUtils.dayNameToNumber(journal.getWeekDay());
        this.timestamp = timestamp;
        this.offset = offset;
    }

    @NonNull
    @Override
    public String toString() {
        return "ContainerJournal{" +
                "journalId='" + journalId + '\'' +
                ", serialised='" + serialised + '\'' +
                ", weekDay=" + weekDay +
                ", timestamp=" + timestamp +
                ", offset=" + offset +
                '}';
    }
}
