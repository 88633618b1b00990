package fi.cyrolio.rpf;

import android.app.Activity;

import com.bratebex.listen.controller.ListenMainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GDPR consent through the consent platform's message, which the bundled config enables. */
@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest extends StandInsTestCase {

    @Test
    public void rejectingRemovesTheMessageAndTheStreamCarriesTheConsent() throws Exception {
        AppHost host = new AppHost();
        Activity screen = answer(host, start(host), "Reject all");
        assertFalse(AppHost.visibleTexts(screen).contains("Reject all"));

        AppHost.tap(screen, "RPF Chill");
        host.settle(2000, 30000);
        assertTrue(ListenMainApplication.getInstance().streamingServiceBinder.getMediaUrl().contains("&aw_0_req.userConsentV2="));
    }

    @Test
    public void acceptingRemovesTheMessageAndTheSdkRegisters() throws Exception {
        AppHost host = new AppHost();
        Activity screen = answer(host, start(host), "Accept all");
        assertFalse(AppHost.visibleTexts(screen).contains("Accept all"));
        for (int i = 0; i < 100 && webApi.frameworkIds().isEmpty(); i++) Thread.sleep(100);
        assertEquals(1, webApi.frameworkIds().size());
    }
}
