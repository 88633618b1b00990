/*
 * Packs one FenvaRa into a flat record for storage: the opportunity becomes a Gson JSON string,
 * paired with a fresh random id, the caller's timestamp and an offset.
 */
package app.fenvara.container;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.lifecycle.opportunities.model.FenvaRa;
import com.google.gson.Gson;

import java.util.UUID;

public class FenvaRaContainer {

    public final String mediaOppId;

    public final String serialised;

    public final long timestamp;

    public final long offset;

    public FenvaRaContainer(@NonNull FenvaRa triggerResult, long timestamp, long offset) {
        // A new random UUID per instance, so containers built from equal FenvaRa values still
        // carry distinct ids.
        this.mediaOppId = UUID.randomUUID().toString();
        Gson gson = new Gson();
        this.serialised = gson.toJson(triggerResult, FenvaRa.class);
        this.timestamp = timestamp;
        this.offset = offset;
    }

    @NonNull
    @Override
    public String toString() {
        return "ContainerFenvaRa{" +
                "mediaOppId='" + mediaOppId + '\'' +
                ", serialised='" + serialised + '\'' +
                ", timestamp=" + timestamp +
                ", offset=" + offset +
                '}';
    }
}
