package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.NoDataActivity;
import com.bratebex.listen.controller.activity.NoInternetActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started from the launcher loads its config, languages and init feed and routes on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ListenApiServer server;
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("listenapi.loginType");
    }

    private Activity start() throws InterruptedException {
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host.settle(5000, 90000);
    }

    @Test
    public void launcherShowsTheMainScreenWithTheStationsOfTheInitFeed() throws Exception {
        server = ListenApiServer.start(8089);
        Activity screen = start();
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("RPF Chill"));
    }

    @Test
    public void loginRequiredByTheInitFeedRoutesToLogin() throws Exception {
        System.setProperty("listenapi.loginType", "enabled");
        server = ListenApiServer.start(8089);
        assertEquals(LoginActivity.class, start().getClass());
    }

    @Test
    public void unreachableApiShowsTheNoDataScreenWhoseExitClosesTheApp() throws Exception {
        Activity screen = start();
        assertEquals(NoDataActivity.class, screen.getClass());
        AppHost.tap(screen, "Exit");
        assertTrue(host.settle(1000, 5000).isDestroyed());
    }

    @Test
    public void noNetworkShowsTheNoInternetScreen() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(NoInternetActivity.class, start().getClass());
    }
}
