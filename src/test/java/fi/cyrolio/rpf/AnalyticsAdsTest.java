package fi.cyrolio.rpf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Analytics events and ads as a station plays and stops, and the SDK's upload of the listening the next
 * day. The SDK reads the device's clock, as on a device, so that a day can pass; its work runs as the system's
 * job scheduler runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "com.norrilor.serendipity."}, shadows = HostShadows.WorkRunningJobScheduler.class)
public class AnalyticsAdsTest extends StandInsTestCase {

    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void aStationPlayedAndStoppedIsMeasuredItsStreamCarriesTheAdIdsAndTheListeningIsUploadedTheNextDay() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        AppHost host = new AppHost();
        Activity screen = answer(host, start(host), "Accept all");
        AppHost.tap(screen, "RPF Chill");
        screen = host.settle(5000, 30000);
        String url = ListenMainApplication.getInstance().streamingServiceBinder.getMediaUrl();
        assertTrue(url, url.contains("obleno_installid=") && url.contains("&aw_0_req.userConsentV2="));

        for (Notification shown : shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions) {
                if ("Stop".contentEquals(action.title)) action.actionIntent.send();
            }
        }
        host.settle(3000, 30000);
        for (int i = 0; i < 50 && !logged("SerendipityManager", "notifyConsumptionEvent.onSuccess()"); i++) Thread.sleep(100);

        assertTrue(logged("FA", "Logging event: origin=app,name=play,"));
        assertTrue(logged("BauerNielsen", "Measurement play") && logged("BauerNielsen", "Measurement stop"));
        assertTrue(logged("SerendipityManager", "notifyConsumptionEvent.onSuccess()"));

        host.aDayPasses();
        String frameworkId = webApi.frameworkIds().iterator().next();
        for (int i = 0; i < 300 && webApi.uploads(frameworkId, "core/consumption").isEmpty(); i++) host.settle(100, 100);
        JsonObject listened = webApi.uploads(frameworkId, "core/consumption").get(0).getAsJsonArray("consumption_items").get(0).getAsJsonObject();
        assertEquals("AUDIO", listened.get("event_type").getAsString());
        assertTrue(listened.get("duration").getAsInt() > 0);
    }
}
