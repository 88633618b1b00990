package app.device;

import androidx.annotation.NonNull;

public class ElapsedTime {

    // Nanoseconds elapsed since startTimeNanos; tag and baseName are not used.
    public static long elapsedNanosSince(@NonNull String tag, @NonNull String baseName, long startTimeNanos) {

        // startTimeNanos must also come from System.nanoTime. Wall-clock millis give meaningless
        // results here.
        long elapsedTimeNanos = (System.nanoTime() - startTimeNanos);

        return elapsedTimeNanos;
    }
}
