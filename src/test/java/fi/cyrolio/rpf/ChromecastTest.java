package fi.cyrolio.rpf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.bratebex.listen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The first start shows the cast intro beside the cast button, and the cast button looks for devices. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

    private static final String CAST_INTRO = "Tap to listen on your TV or speaker";

    private ListenApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartShowsTheCastIntroAndTheCastButtonFindsNoDevice() throws Exception {
        server = ListenApiServer.start(8089);
        AppHost host = new AppHost();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity main = host.settle(5000, 90000);
        MenuItem castButton = ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu().findItem(R.id.media_route_menu_item);
        assertTrue(AppHost.visibleTexts(main).contains(CAST_INTRO));
        assertTrue(castButton.isVisible());
        // A tap on the intro's text keeps it; a tap elsewhere closes it.
        for (int taps = 0; taps < 3 && AppHost.visibleTexts(main).contains(CAST_INTRO); taps++) {
            AppHost.tap(main, "Accept all");
            host.settle(500, 500);
        }
        assertFalse(AppHost.visibleTexts(main).contains(CAST_INTRO));

        castButton.getActionView().performClick();
        host.settle(3000, 3000);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof MediaRouteChooserDialog && chooser.isShowing());
        assertEquals(0, ((ListView) chooser.findViewById(R.id.mr_chooser_list)).getCount());
    }
}
