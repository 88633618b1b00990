/*
 * Immutable record pairing an analytics identifier with its serialised payload, a timestamp and an
 * offset, all fixed at construction.
 */
package app.analytics.model;

import androidx.annotation.NonNull;

public class ContainerAnalytics {
    public final String analyticsId;
    public final String serialised;
    public final long timestamp;
    public final long offset;

    /**
     * Both strings are annotated non-null; the serialisedAnalytics argument is stored in the field
     * named serialised, which toString prints in quotes alongside the other three values.
     */
    public ContainerAnalytics(@NonNull final String analyticsId, @NonNull final String serialisedAnalytics, final long timestamp, final long offset) {
        this.analyticsId = analyticsId;
        this.serialised = serialisedAnalytics;
        this.timestamp = timestamp;
        this.offset = offset;
    }

    @NonNull
    @Override
    public String toString() {
        return new StringBuilder()
                .append("ContainerAnalytics{")
                .append("analyticsId='").append(analyticsId).append('\'')
                .append(", serialised='").append(serialised).append('\'')
                .append(", timestamp=").append(timestamp)
                .append(", offset=").append(offset)
                .append('}')
                .toString();
    }
}
