package fi.cyrolio.rpf;

import android.app.Activity;
import android.widget.NumberPicker;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An adults-only box set on the Shows tab opens once the age gate is passed. */
@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {

    private ListenApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void adultsOnlyBoxSetOpensAfterTheAgeGate() throws Exception {
        server = ListenApiServer.start(8089);
        AppHost host = new AppHost();
        Activity screen = AccountTest.startAsNewUser(host);
        AppHost.tap(screen, "Shows");
        host.settle(1000, 1000);

        AppHost.scrollAndTap(screen, "Last Orders");
        Activity gate = host.settle(2000, 20000);
        assertEquals(AgeGateActivity.class, gate.getClass());
        assertTrue(AppHost.visibleTexts(gate).toString(), AppHost.visibleTexts(gate).get(0).startsWith("For adults only"));
        ((NumberPicker) gate.findViewById(R.id.numAgeYear)).setValue(2015);
        AppHost.tap(gate, "Enter");
        host.settle(500, 500);
        assertTrue(AppHost.visibleTexts(gate).contains("Sorry, you must be 18 or over to listen to this"));
        AppHost.tap(gate, "Go back");
        assertEquals(screen, host.settle(2000, 20000));

        AppHost.scrollAndTap(screen, "Last Orders");
        gate = host.settle(2000, 20000);
        assertEquals(AgeGateActivity.class, gate.getClass());
        ((NumberPicker) gate.findViewById(R.id.numAgeYear)).setValue(1980);
        AppHost.tap(gate, "Enter");
        screen = host.settle(3000, 30000);
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(AppHost.visibleTexts(screen).toString(), AppHost.visibleTexts(screen).contains("Last Orders 1: Lock-in"));
    }
}
