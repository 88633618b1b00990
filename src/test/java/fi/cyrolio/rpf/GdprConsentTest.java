package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;

import com.bratebex.listen.controller.ListenMainApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.listenapi.ListenApiServer;
import standin.webapi.SerendipityApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job A21: GDPR consent through the consent platform's message, which the bundled config enables. */
@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest {

    private ListenApiServer server;
    private SerendipityApiServer webApi;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (webApi != null) webApi.stop();
        System.clearProperty("serendipity.webapi.url");
    }

    /** A first-time user answers the consent message (a first tap may only close the Cast intro over it). */
    static Activity answer(AppHost host, Activity screen, String answer) throws InterruptedException {
        for (int taps = 0; taps < 3 && AppHost.visibleTexts(screen).contains(answer); taps++) {
            AppHost.tap(screen, answer);
            screen = host.settle(3000, 30000);
        }
        return screen;
    }

    private Activity start(AppHost host) throws Exception {
        server = ListenApiServer.start(8089);
        webApi = AppHost.startSerendipityApi();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host.settle(5000, 90000);
    }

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
        System.out.println("PROBE " + webApi.requests());
        assertEquals(1, webApi.frameworkIds().size());
    }
}
