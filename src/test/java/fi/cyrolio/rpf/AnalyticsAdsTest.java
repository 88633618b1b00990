package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertTrue;

/** Job A26: analytics events and ads as a station is played. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAdsTest {

    private ListenApiServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void playingAStationLogsItsEventAndItsStreamCarriesTheAdIds() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        server = ListenApiServer.start(8089);
        AppHost host = new AppHost();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity screen = host.settle(5000, 90000);
        GdprConsentTest.find(screen.getWindow().getDecorView(), "Accept all").performClick();
        screen = host.settle(2000, 30000);
        GdprConsentTest.find(screen.getWindow().getDecorView(), "RPF Chill").performClick();
        host.settle(2000, 30000);

        assertTrue(ListenMainApplication.getInstance().streamingServiceBinder.getMediaUrl().contains("obleno_installid="));
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.startsWith("Logging event: origin=app,name=play,")));
    }
}
