package com.bratebex.listen.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;

/** A listen-again track list as Now Playing lays it over the recording. */
@RunWith(RobolectricTestRunner.class)
public class TracklistFeedTest {

    /** The stream's delay moves each track back, and each keeps its own length; the first starts with the recording. */
    @Test
    public void tracksMoveBackByTheStreamDelayAndKeepTheirLength() throws Exception {
        TracklistFeed feed = new TracklistFeed();
        feed.setPubDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-04 10:00:00").getTime());
        feed.setTracklistOffsetSecs(20);
        feed.parseData(new ByteArrayInputStream(("[{\"nowPlayingTime\":\"2024-03-04 10:00:00\",\"nowPlayingDuration\":212},"
                + "{\"nowPlayingTime\":\"2024-03-04 10:03:32\",\"nowPlayingDuration\":198}]").getBytes(StandardCharsets.UTF_8)));

        assertEquals(0, feed.tracklist.get(0).onDemandStartPositionMs);
        assertEquals(192000, feed.tracklist.get(0).onDemandEndPositionMs);
        assertEquals(192000, feed.tracklist.get(1).onDemandStartPositionMs);
        assertEquals(390000, feed.tracklist.get(1).onDemandEndPositionMs);
    }
}
