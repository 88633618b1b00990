package fi.cyrolio.rpf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.BrowserActivity;
import com.bratebex.listen.controller.activity.CarModeActivity;
import com.bratebex.listen.controller.activity.InStreamActivity;
import com.bratebex.listen.controller.activity.NowPlayingActivity;
import com.bratebex.listen.controller.activity.SleepActivity;
import com.bratebex.listen.model.NowPlayingItem;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A live station plays from the main screen, with the stream's metadata and its preroll. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ListenApiServer server;
    private final AppHost host = new AppHost();
    private ListenMainApplication app;
    private final Set<Activity> inStream = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        server = ListenApiServer.start(8089);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * The main screen of a first start, once the user has accepted the consent message: its station plays by
     * itself (autoplay), and this waits for the stream's metadata past the preroll. The in-stream screens that
     * open meanwhile are kept.
     */
    private Activity playing() throws InterruptedException {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof InStreamActivity) inStream.add(activity);
            }

            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        Activity main = AccountTest.startAsNewUser(host);
        app = ListenMainApplication.getInstance();
        return main;
    }

    private static int imageOf(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    /** The play/stop button stops the station and shows its play icon, and a second tap plays the station again. */
    private void stopsAndPlays(View button, int playIcon) throws InterruptedException {
        button.performClick();
        host.settle(1000, 5000);
        assertFalse(app.isPlaying());
        assertEquals(playIcon, imageOf(button));
        button.performClick();
        host.settle(1000, 5000);
        assertTrue(app.isPlaying());
    }

    @Test
    public void playBarShowsTheStreamsMetadataAndStopsAndPlaysTheStation() throws Exception {
        Activity main = playing();
        View bar = main.findViewById(R.id.lytControls);
        NowPlayingItem fromStream = app.nowPlayingFeed.getItem();
        assertNotNull(fromStream);
        assertEquals(fromStream.getTrackInfo(), ((TextView) bar.findViewById(R.id.txtNowPlayingLine2)).getText().toString());
        assertEquals(R.drawable.stop_small_button, imageOf(bar.findViewById(R.id.btnPlayerPlayStop)));

        stopsAndPlays(bar.findViewById(R.id.btnPlayerPlayStop), R.drawable.play_small_button);
    }

    @Test
    public void nowPlayingShowsTheStreamsTrackAndNextAndPreviousChangeStation() throws Exception {
        Activity main = playing();
        main.findViewById(R.id.btnNowPlaying).performClick();
        Activity nowPlaying = host.settle(3000, 20000);
        assertEquals(NowPlayingActivity.class, nowPlaying.getClass());
        assertTrue(AppHost.visibleTexts(nowPlaying).contains(app.nowPlayingFeed.getItem().eventSongTitle));

        nowPlaying.findViewById(R.id.btnPrevious).performClick();
        host.settle(3000, 20000).getWindow().getDecorView().findViewWithTag("rpf_hits_north").performClick();
        host.settle(3000, 20000);
        assertEquals("rpf_hits_north", app.currentStation.getId());
        nowPlaying.findViewById(R.id.btnNext).performClick();
        host.settle(3000, 20000);
        assertEquals("rpf_chill", app.currentStation.getId());
        assertTrue(app.isPlaying());

        AppHost.tap(nowPlaying, "Playlist");
        Activity playlist = host.settle(3000, 20000);
        assertEquals(BrowserActivity.class, playlist.getClass());
        assertEquals(app.getCurrentStationPlaylistUrl(), playlist.getIntent().getStringExtra("url"));
    }

    @Test
    public void carModeStopsAndPlaysTheStation() throws Exception {
        playing().findViewById(R.id.btnNowPlaying).performClick();
        host.settle(3000, 20000).findViewById(R.id.btnCarMode).performClick();
        Activity carMode = host.settle(3000, 20000);
        assertEquals(CarModeActivity.class, carMode.getClass());
        stopsAndPlays(carMode.findViewById(R.id.btnPlayerPlayStop), R.drawable.car_mode_play);
    }

    @Test
    public void streamsPrerollOpensTheInStreamScreenOnce() throws Exception {
        playing();
        // A new round of the station's tracks may begin meanwhile and bring its midroll, a break of its own.
        assertEquals(1, inStream.stream().filter(screen -> screen.getIntent().getStringExtra("url").contains("-preroll")).count());
    }

    @Test
    public void sleepTimerStopsTheStationWhenItRunsOut() throws Exception {
        playing().findViewById(R.id.btnNowPlaying).performClick();
        host.settle(3000, 20000).findViewById(R.id.btnSleep).performClick();
        Activity sleep = host.settle(1000, 10000);
        assertEquals(SleepActivity.class, sleep.getClass());
        EditText time = sleep.findViewById(R.id.edtTime);
        time.getText().insert(4, "3");
        assertEquals("00:03", time.getText().toString());
        sleep.findViewById(R.id.btnSet).performClick();
        host.settle(1000, 1000);
        assertTrue(app.isPlaying());
        host.settle(5000, 5000);
        assertFalse(app.isPlaying());
    }
}
