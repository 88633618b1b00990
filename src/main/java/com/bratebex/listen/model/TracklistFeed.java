/*
 * Parses a JSON array of tracklist items from a feed stream and works out each item's on-demand
 * start and end positions relative to a publication date. Callers set the publication date and
 * offset first, then the inherited feed machinery supplies the stream to parseData. Observers are
 * notified with the parsed list only when the JSON parses. On a syntax error, the method returns
 * early and tracklist keeps its previous contents.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * pubDate must be set with setPubDate before parseData runs. While it is null, each start
 * computation throws, is caught, and the start and end stay 0.
 */
public class TracklistFeed extends Feed {

    /**
     * Parses each item's nowPlayingTime. The instance is shared across all items in a parse, and
     * SimpleDateFormat keeps internal state while parsing.
     */
    private final SimpleDateFormat trackTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Gson gson = new Gson();
    public ArrayList<TracklistItem> tracklist = new ArrayList<>();
    public Date pubDate = null;
    public int tracklistOffsetMs = 0;

    @Override
    public void parseData(InputStream inputStream) {
        Log.d("parseData()");

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // A JSON null or an empty body makes Gson return null, which the next check replaces
            // with an empty list so that observers never receive null.
            tracklist = gson.fromJson(bufferedReader, new TypeToken<ArrayList<TracklistItem>>() {
            }.getType());
            if (tracklist == null) {
                tracklist = new ArrayList<>();
            }

            for (TracklistItem tracklistItem: tracklist) {

                // Positions are relative to the publication date, shifted back by the offset
                try {
                    // Example: nowPlayingTime 10:05:00 with pubDate 10:00:00 gives 300000 ms, and
                    // a 180 s offset then leaves 120000 ms. An unparsable time falls back to the
                    // current time in getNowPlayingDate.
                    tracklistItem.onDemandStartPositionMs = tracklistItem.getNowPlayingDate(trackTimeFormat).getTime() - pubDate.getTime();
                    tracklistItem.onDemandStartPositionMs -= tracklistOffsetMs;
                    // With the numbers above and a 180 s duration: 120000 + 180000 = 300000 ms.
                    tracklistItem.onDemandEndPositionMs = tracklistItem.onDemandStartPositionMs + (tracklistItem.nowPlayingDuration * 1000);
                    // The end is already computed from the unclamped start, so clamping only moves
                    // the start to 0 and leaves the end where it was.
                    if (tracklistItem.onDemandStartPositionMs < 0) {
                        tracklistItem.onDemandStartPositionMs = 0;
                    }
                }
                catch (Exception e) {
                    // One bad item is logged and skipped, so the remaining items still get their
                    // positions.
                    e.printStackTrace();
                }
            }

        }
        catch (JsonSyntaxException e) {
            return;
        }

        setChanged();
        notifyObservers(tracklist);
    }

    public void setTracklistOffsetSecs(int tracklistOffsetSecs) {
        // Converts seconds to milliseconds, for example 30 becomes 30000.
        this.tracklistOffsetMs = (tracklistOffsetSecs * 1000);
     }

    public void setPubDate(long pubDateMs) {
        this.pubDate = new Date(pubDateMs);
    }

    public ArrayList<TracklistItem> getItems() {
        return tracklist;
    }
}
