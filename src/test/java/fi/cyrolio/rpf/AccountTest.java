package fi.cyrolio.rpf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.AccountSetupActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.LoginPasswordActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.ResetPasswordActivity;
import com.bratebex.listen.controller.activity.SuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Log in, create an account, reset the password and log out, each started from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String EMAIL = "test.listener@example.com";

    private final AppHost host = new AppHost();
    private ListenApiServer server;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = ListenApiServer.start(8089);
        screen = startAsNewUser(host);
    }

    /** Starts the app from the launcher and, as a new user does, closes the cast tip and accepts the consent message. */
    static Activity startAsNewUser(AppHost host) throws InterruptedException {
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.settle(5000, 90000);
        // The station that starts by itself opens the stream's preroll screen over the main screen, before or after
        // the user answers; the main screen is back on top once the stream's first track has come. A tap on the
        // cast tip's text keeps it; the first tap elsewhere only closes it.
        ListenMainApplication app = ListenMainApplication.getInstance();
        for (int step = 0, taps = 0; step < 900; step++) {
            Activity top = host.current();
            boolean asked = top instanceof MainActivity && AppHost.visibleTexts(top).contains("Accept all");
            if (asked && taps++ < 3) {
                AppHost.tap(top, "Accept all");
                host.settle(500, 500);
            } else if (!asked && top instanceof MainActivity && app.nowPlayingFeed.getItem() != null) break;
            host.settle(100, 100);
        }
        host.settle(1000, 5000);
        return host.current();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void tap(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        screen = host.settle(3000, 30000);
    }

    private void type(int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Settings tab, then its Log in button, then the email and Next. */
    private void enterEmailFromSettings(String email) throws InterruptedException {
        AppHost.tap(screen, "Settings");
        host.settle(1000, 1000);
        tap(R.id.btnAccountLogin);
        type(R.id.edtEmail, email);
        tap(R.id.btnNext);
    }

    private void enterPassword(String password) throws InterruptedException {
        type(R.id.edtPassword, password);
        tap(R.id.btnNext);
    }

    @Test
    public void loginRequiredStationPlaysAfterLoggingIn() throws Exception {
        AppHost.scrollAndTap(screen, "RPF Gold");
        screen = host.settle(3000, 30000);
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("Sign in to listen to RPF Gold."));
        type(R.id.edtEmail, EMAIL);
        tap(R.id.btnNext);

        enterPassword("wrong");
        assertEquals(LoginPasswordActivity.class, screen.getClass());
        assertEquals(1, Collections.frequency(AppHost.visibleTexts(screen), "The email or password is wrong."));

        enterPassword("listen123");
        ListenMainApplication app = ListenMainApplication.getInstance();
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(app.isUserLoggedIn());
        assertEquals("RPF Gold", app.currentStation.getName());
        assertTrue(app.isPlaying());
    }

    /** An episode that a signed-in listener starts from the Shows tab comes under Continue listening on Home. */
    @Test
    public void episodeStartedFromShowsComesUnderContinueListeningOnHome() throws Exception {
        enterEmailFromSettings(EMAIL);
        enterPassword("listen123");
        // The signed-in listener is asked for consent again.
        screen = StandInsTestCase.answer(host, screen, "Accept all");
        AppHost.tap(screen, "Shows");
        host.settle(1000, 1000);
        AppHost.scrollAndTap(screen, "The Hits Chat");
        host.settle(2000, 20000);
        AppHost.scrollAndTap(screen, "The Hits Chat 11: Live and loud");
        host.settle(2000, 20000);
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.btnPlay).performClick();
        preview.onBackPressed();
        AppHost.tap(screen, "Home");
        host.settle(60000, 60000);
        assertNotNull(AppHost.scrollTo(screen, "Continue listening"));
    }

    @Test
    public void newEmailCreatesAnAccountAndSignsIn() throws Exception {
        enterEmailFromSettings("new.listener@example.com");
        assertEquals(AccountSetupActivity.class, screen.getClass());
        type(R.id.edtName, "New Listener");
        type(R.id.edtPassword, "abcde12");
        type(R.id.edtAge, "30");
        screen.findViewById(R.id.radFemale).performClick();
        tap(R.id.btnNext);
        screen.findViewById(R.id.chkAgree).performClick();
        tap(R.id.btnCreateAccount);
        assertEquals(SuccessActivity.class, screen.getClass());

        tap(R.id.btnStartListening);
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(ListenMainApplication.getInstance().isUserLoggedIn());
        assertTrue(screen.findViewById(R.id.btnAccountLogout).isShown());
    }

    @Test
    public void logoutFromSettingsSignsOut() throws Exception {
        enterEmailFromSettings(EMAIL);
        enterPassword("listen123");
        assertTrue(screen.findViewById(R.id.btnAccountLogout).isShown());

        tap(R.id.btnAccountLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen = host.settle(3000, 30000);
        assertFalse(ListenMainApplication.getInstance().isUserLoggedIn());
        assertTrue(screen.findViewById(R.id.btnAccountLogin).isShown());
    }

    /** A listener whose token ran out while the app was closed is still signed in when it starts again. */
    @Test
    public void expiredTokenIsRenewedOnTheNextStart() throws Exception {
        enterEmailFromSettings(EMAIL);
        enterPassword("listen123");
        ListenMainApplication app = ListenMainApplication.getInstance();
        screen.finish();
        host.settle(1000, 5000);
        // The app reads the JVM's clock, which the host can't move on, so the stored expiry is put in the past.
        app.settings.set("xAuthorizationExpiry", 1L);
        app.settings.save();

        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.settle(5000, 90000);
        assertTrue(app.isUserLoggedIn());
        assertNotNull(app.getAuthorizationToken());
    }

    @Test
    public void resetPasswordSendsAResetForAKnownEmailOnly() throws Exception {
        enterEmailFromSettings(EMAIL);
        tap(R.id.btnForgotPassword);
        assertEquals(EMAIL, ((TextView) screen.findViewById(R.id.edtEmail)).getText().toString());

        type(R.id.edtEmail, "nobody@example.com");
        tap(R.id.btnResetPassword);
        assertEquals("No account uses nobody@example.com.", ShadowToast.getTextOfLatestToast());
        assertEquals(ResetPasswordActivity.class, screen.getClass());

        type(R.id.edtEmail, EMAIL);
        tap(R.id.btnResetPassword);
        assertEquals("Password reset. Check your email for a new password.", ShadowToast.getTextOfLatestToast());
        assertEquals(SuccessActivity.class, screen.getClass());
        assertTrue(((TextView) screen.findViewById(R.id.txtSuccess)).isShown());
    }
}
