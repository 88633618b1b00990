/*
 * Confirmation screen shown after a successful sign-up or password reset. onCreate shows the text
 * passed in the "successInfo" extra, the back key is swallowed, and the start listening button
 * brings the app's main activity to the front.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.renvolia.framework.utils.Log;

/**
 * The successful sign up or reset password page, with button to return to main screen
 */
public class SuccessActivity extends ListenActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_success);

        if (app == null || !app.frameworkInitialised) return;

        findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

        setTitle(listenApp.getLanguageString("access_account_setup_success_page"));

        final Bundle extras = getIntent().getExtras();

        TextView txtSuccess = (TextView) findViewById(R.id.txtSuccess);
        // Requires the launching intent to carry extras, because getExtras returns null otherwise;
        // ResetPasswordActivity supplies "successInfo".
        txtSuccess.setText(extras.getString("successInfo"));
        Button btnStartListening = (Button) findViewById(R.id.btnStartListening);
        btnStartListening.setText(listenApp.getLanguageString("success_start_listening_button"));

    }

    /**
     * Only logs, replacing the inherited tinting.
     */
    @Override
    protected void tint() {
        Log.d("tint()");
    }

    /* Lifecycle Events *******************************************************************************************************************************/

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the inherited action bar setup on every resume, not only on creation.
        onActionBarInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* Event Handlers *********************************************************************************************************************************/

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Consuming back keeps the user from returning to the form that led here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ignore the back key
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onStartListeningButtonListener(final View view) {
        Intent intent = new Intent(thisActivity, listenApp.getMainActivityClass());
        // REORDER_TO_FRONT brings an existing instance of the main activity forward instead of
        // creating another; this activity itself is not finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

}
