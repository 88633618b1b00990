/*
 * Captures List of JourneyStats as a Gson TypeToken, keeping the element type for deserialisation.
 */
package app.stats.journey;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.JourneyStats;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JourneyStatsListType extends TypeToken<List<JourneyStats>> {

    public JourneyStatsListType(StatsGenerator generator) {
    }
}
