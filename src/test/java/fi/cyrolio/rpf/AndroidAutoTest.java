package fi.cyrolio.rpf;

import android.support.v4.media.MediaBrowserCompat;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.service.BauerAndroidAutoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A car connects to the app's media browser service, browses its stations and plays one. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {

    private ListenApiServer server;
    private final Map<String, List<MediaBrowserCompat.MediaItem>> loaded = new HashMap<>();

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    private List<String> browse(MediaBrowserCompat browser, String parentId) throws InterruptedException {
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                loaded.put(id, children);
            }
        });
        assertTrue(runUntil(() -> loaded.containsKey(parentId)));
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : loaded.get(parentId)) titles.add(String.valueOf(item.getDescription().getTitle()));
        return titles;
    }

    @Test
    public void carListsMoreStationsUnderTheirOwnNames() throws Exception {
        server = ListenApiServer.start(8089);
        MediaBrowserCompat browser = new AppHost().connectMediaBrowser(BauerAndroidAutoService.class);
        assertTrue(browse(browser, browser.getRoot()).contains("More stations"));
        assertEquals(Arrays.asList("RPF Hits North", "RPF Chill", "RPF Gold", "Coast FM", "Coast Talk"), browse(browser, "__MORE_STATIONS__").subList(0, 5));
    }

    @Test
    public void carsVoiceSearchPlaysTheStationItNames() throws Exception {
        server = ListenApiServer.start(8089);
        MediaBrowserCompat browser = new AppHost().connectMediaBrowser(BauerAndroidAutoService.class);
        browse(browser, browser.getRoot());
        AppHost.playFromSearch("RPF Hits");
        ListenMainApplication app = ListenMainApplication.getInstance();
        assertTrue(runUntil(app::isPlaying));
        assertEquals("RPF Hits", app.currentStation.getRootAttribute("name"));
    }

    @Test
    public void carPlaysAStationFromItsMediaId() throws Exception {
        server = ListenApiServer.start(8089);
        MediaBrowserCompat browser = new AppHost().connectMediaBrowser(BauerAndroidAutoService.class);
        int coastFm = browse(browser, "__MORE_STATIONS__").indexOf("Coast FM");
        AppHost.playFromMediaId(loaded.get("__MORE_STATIONS__").get(coastFm).getMediaId());
        ListenMainApplication app = ListenMainApplication.getInstance();
        assertTrue(runUntil(app::isPlaying));
        assertEquals("coast_fm", app.currentStation.getId());
    }
}
