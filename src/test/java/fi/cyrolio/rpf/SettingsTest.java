package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and rating the app, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ListenApiServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private final AppHost host = new AppHost();

    private Activity start() throws Exception {
        server = ListenApiServer.start(8089);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host.settle(5000, 90000);
    }

    @Test
    public void settingsShowTheStoredChoicesAndKeepTheUsersChanges() throws Exception {
        ListenMainApplication.getInstance().settings.set("hqOnMobileData", true);
        server = ListenApiServer.start(8089);
        Activity screen = AccountTest.startAsNewUser(host);
        AppHost.tap(screen, "Settings");
        host.settle(1000, 1000);

        assertTrue(((CompoundButton) screen.findViewById(R.id.swiHqOnMobileData)).isChecked());
        assertFalse(ShadowLog.getLogsForTag("AnalyticsManager").toString().contains("hq audio"));
        CompoundButton autoplay = screen.findViewById(R.id.swiAutoplay);
        autoplay.performClick();
        assertFalse(autoplay.isChecked());
        assertEquals(2, ListenMainApplication.getInstance().settings.getInt("autoplay"));

        screen.findViewById(R.id.btnGeneralFeedback).performClick();
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@rpf.example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Region from the home card's All stations, then changed from Settings: the main screen shows again. */
    @Test
    public void regionChosenFromAllStationsPlaysAndSettingsChangeIt() throws Exception {
        server = ListenApiServer.start(8089);
        Activity screen = AccountTest.startAsNewUser(host);
        AppHost.tap(screen, "RPF Hits");
        AppHost.tap(host.settle(2000, 20000), "All stations");
        AppHost.tap(host.settle(2000, 20000), "RPF Hits North");
        assertEquals(screen, host.settle(2000, 20000));
        assertEquals("rpf_hits_north", ListenMainApplication.getInstance().settings.getString("lastPlayedStationId"));
        assertTrue(ListenMainApplication.getInstance().isPlaying());

        AppHost.tap(screen, "Settings");
        AppHost.scrollAndTap(host.settle(1000, 1000), "RPF Hits North");
        AppHost.tap(host.settle(2000, 20000), "All stations");
        AppHost.tap(host.settle(2000, 20000), "RPF Hits South");
        assertEquals(screen, host.settle(2000, 20000));
        assertTrue(screen.findViewById(R.id.lytBase).isShown());
        assertTrue(AppHost.visibleTexts(screen).contains("RPF Hits South"));
    }

    @Test
    public void ratePromptComesBackDaysAfterLaterAndOpensTheStore() throws Exception {
        ListenMainApplication app = ListenMainApplication.getInstance();
        app.settings.set("firstRun", true);
        app.settings.set("rateLastDisplayTime", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        start().findViewById(R.id.btnSkip).performClick();
        Activity screen = host.settle(5000, 30000);

        DialogFragment rate = null;
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) rate = (DialogFragment) fragment;
        }
        TextView title = rate.getDialog().findViewById(R.id.txtTitle);
        assertTrue(title.isShown());
        assertEquals("Enjoying RPF Radio?", title.getText().toString());
        rate.getDialog().findViewById(R.id.txtYes).performClick();
        assertEquals("market://details?id=fi.cyrolio.rpf", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(app.settings.contains("rateDisable"));
    }
}
