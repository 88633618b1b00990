package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.controller.ListenMainApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job A21: GDPR consent through the consent platform's message, which the bundled config enables. */
@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest {

    private ListenApiServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** The shown view with this text, or the nearest of its parents that takes taps. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rejectingRemovesTheMessageAndTheStreamCarriesTheConsent() throws Exception {
        server = ListenApiServer.start(8089);
        AppHost host = new AppHost();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity screen = host.settle(5000, 90000);
        find(screen.getWindow().getDecorView(), "Reject all").performClick();
        screen = host.settle(2000, 30000);
        assertFalse(AppHost.visibleTexts(screen).contains("Reject all"));

        find(screen.getWindow().getDecorView(), "RPF Chill").performClick();
        host.settle(2000, 30000);
        assertTrue(ListenMainApplication.getInstance().streamingServiceBinder.getMediaUrl().contains("&aw_0_req.userConsentV2="));
    }
}
