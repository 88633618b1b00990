package app.schedule.model;

import androidx.annotation.NonNull;

/**
 * Storage record for one serialised schedule. type is 0 (journey schedule), 1 (activity), 2
 * (connectivity) or 3 (device).
 */
public class ContainerSchedule {

    public final String scheduleId;

    public final String serialised;

    public final int type;

    public final long timestamp;

    public final long offset;

    public ContainerSchedule(@NonNull String scheduleId, @NonNull String serialised, int type, long timestamp, long offset) {
        this.scheduleId = scheduleId;
        this.serialised = serialised;
        this.type = type;
        this.timestamp = timestamp;
        this.offset = offset;
    }
}
