package com.bratebex.listen.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;

/** The Listen API's show list and listen-again track list, as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class ListenFeedsTest {

    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A show whose title stands only in its podcast part is sorted by it, and the lookup by name passes it over. */
    @Test
    public void showTitledOnlyInItsPodcastSortsByThatTitle() {
        ShowsFeed feed = new ShowsFeed();
        feed.parseData(json("[{\"id\":\"2\",\"title\":\"Zebra Hour\"},{\"id\":\"1\",\"podcast\":{\"podcastChannelTitle\":\"Aardvark Tales\"}}]"));

        assertEquals("Aardvark Tales", feed.getShows().get(0).getTitle());
        assertEquals("2", feed.getShowItemByName("zebra hour").id);
    }

    /** The stream's delay moves each track back, and each keeps its own length; the first starts with the recording. */
    @Test
    public void tracksMoveBackByTheStreamDelayAndKeepTheirLength() throws Exception {
        TracklistFeed feed = new TracklistFeed();
        feed.setPubDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-04 10:00:00").getTime());
        feed.setTracklistOffsetSecs(20);
        feed.parseData(json("[{\"nowPlayingTime\":\"2024-03-04 10:00:00\",\"nowPlayingDuration\":212},"
                + "{\"nowPlayingTime\":\"2024-03-04 10:03:32\",\"nowPlayingDuration\":198}]"));

        assertEquals(0, feed.tracklist.get(0).onDemandStartPositionMs);
        assertEquals(192000, feed.tracklist.get(0).onDemandEndPositionMs);
        assertEquals(192000, feed.tracklist.get(1).onDemandStartPositionMs);
        assertEquals(390000, feed.tracklist.get(1).onDemandEndPositionMs);
    }
}
