package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.ResetPasswordActivity;
import com.bratebex.listen.controller.activity.SuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs A3-A6 (log in, create account, reset password, log out), each started from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String EMAIL = "test.listener@example.com";

    private final AppHost host = new AppHost();
    private ListenApiServer server;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = ListenApiServer.start(8089);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        screen = host.settle(5000, 90000);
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
        ((View) screen.findViewById(R.id.txtMenuSettings).getParent()).performClick();
        host.settle(1000, 1000);
        tap(R.id.btnAccountLogin);
        type(R.id.edtEmail, email);
        tap(R.id.btnNext);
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
