package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;

import standin.listenapi.ListenApiServer;
import standin.webapi.SerendipityApiServer;

/** A job run from the launcher against both stand-ins: the Listen API and the Serendipity web API. */
public abstract class StandInsTestCase {

    protected ListenApiServer server;
    protected SerendipityApiServer webApi;

    @After
    public void stopStandIns() {
        if (server != null) server.stop();
        if (webApi != null) webApi.stop();
        System.clearProperty("serendipity.webapi.url");
    }

    /** Starts both stand-ins, then the app from the launcher; returns the screen it settles on. */
    protected Activity start(AppHost host) throws Exception {
        server = ListenApiServer.start(8089);
        webApi = AppHost.startSerendipityApi();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host.settle(5000, 90000);
    }

    /** A first-time user answers the consent message (a first tap may only close the Cast intro over it). */
    static Activity answer(AppHost host, Activity screen, String answer) throws InterruptedException {
        for (int taps = 0; taps < 3 && AppHost.visibleTexts(screen).contains(answer); taps++) {
            AppHost.tap(screen, answer);
            screen = host.settle(3000, 30000);
        }
        return screen;
    }
}
