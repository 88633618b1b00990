package fi.cyrolio.rpf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.renvolia.framework.model.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages; the token is stored, and each message's notification opens its own link in the app. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private ListenApiServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void eachNotificationOpensItsOwnLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        host.pushToken("token-1");
        Settings settings = new Settings();
        settings.load(app, app.getString(R.string.app_name));
        assertEquals("token-1", settings.getString("fcmToken"));

        host.pushMessage(Map.of("title", "Settings", "message", "Have a look", "url", "rpfapp://settings"));
        host.pushMessage(Map.of("title", "Shows", "message", "New shows", "url", "rpfapp://shows"));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());

        Notification first = titled(shown, "Settings");

        server = ListenApiServer.start(8089);
        host.launch(shadowOf(first.contentIntent).getSavedIntent());
        Activity screen = host.settle(5000, 90000);
        assertTrue(page(screen) instanceof SettingsFragment);
    }

    @Test
    public void queueLinkTappedOnTheShowsTabOpensMyList() throws Exception {
        server = ListenApiServer.start(8089);
        AppHost host = new AppHost();
        Activity screen = AccountTest.startAsNewUser(host);
        AppHost.tap(screen, "Shows");
        host.settle(2000, 5000);
        host.pushMessage(Map.of("title", "My list", "message", "Saved for you", "url", "rpfapp://queue"));
        Context app = RuntimeEnvironment.getApplication();
        // The player's own notification is posted too; the user taps the message's.
        titled(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications(), "My list").contentIntent.send();
        // A user waits for the page: the app follows the link some seconds after the notification's launch screen.
        for (int wait = 0; wait < 60 && !(page(screen = host.settle(500, 500)) instanceof MyListFragment); wait++) { }
        assertTrue(page(screen) instanceof MyListFragment);
    }

    private static Notification titled(List<Notification> shown, String title) {
        return shown.stream().filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    private static Fragment page(Activity screen) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(com.bratebex.listen.R.id.lytContentFrame);
    }
}
