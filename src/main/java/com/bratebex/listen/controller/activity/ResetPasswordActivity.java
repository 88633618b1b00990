/*
 * Requests a password reset for an entered email address through the app's shared init feed and
 * reports the outcome. The Send key or the reset button builds a reset URL from the email, and
 * startFeeds points the feed at it with this activity as its observer. When the feed notifies,
 * update stops the feed and detaches all its observers. On the UI thread it then either shows the
 * feed's error toast or records an analytics event and opens SuccessActivity. onDestroy detaches
 * this activity in case the request is still pending when the screen closes.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.google.android.material.textfield.TextInputLayout;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.Observable;

/**
 * The reset password activity to enter your email address
 */
public class ResetPasswordActivity extends ListenActivity {

    private EditText edtEmail;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        if (app == null || !app.frameworkInitialised) return;

        findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

        setTitle(listenApp.getLanguageString("access_reset_password_page"));

        AnalyticsManager.getInstance().sendPageView("/login/password/forgot/");

        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtEmail.setOnEditorActionListener(actionListener);
        // Pre-fills the address passed as the "email" extra; when that extra is absent the field
        // starts empty.
        edtEmail.setText(getIntent().getStringExtra("email"));

        edtEmail.setContentDescription(listenApp.getLanguageString("access_reset_password_email_edit"));

        TextView txtHeadingTitle = (TextView) findViewById(R.id.txtHeadingTitle);
        txtHeadingTitle.setText(listenApp.getLanguageString("reset_password_header"));
        TextView txtResetPasswordInfo = (TextView) findViewById(R.id.txtResetPasswordInfo);
        txtResetPasswordInfo.setText(listenApp.getLanguageString("reset_password_info"));
        TextInputLayout lytEmail = (TextInputLayout) findViewById(R.id.lytEmail);
        lytEmail.setHint(listenApp.getLanguageString("login_email_hint"));
        lytEmail.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));

        Button btnResetPassword = (Button) findViewById(R.id.btnResetPassword);
        btnResetPassword.setText(listenApp.getLanguageString("reset_password_button"));

        btnResetPassword.setTextColor(listenApp.getAppColor());

    }

    /**
     * Overrides the inherited tinting with a log call only, so this screen keeps the colours set
     * in onCreate.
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from the shared feed so that a response arriving after the
        // screen closes is not delivered to it.
        listenApp.initFeed.deleteObserver(thisActivity);
    }

    /* Event Handlers *********************************************************************************************************************************/

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            // Only the IME Send action triggers the request; returning false for other actions
            // lets the default editor handling run.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                //If "Send" button pressed - request the password reset
                onResetPasswordButtonListener(null);
                handled = true;
            }

            return handled;
        }
    };

    public void onBackButtonListener(final View view) {
        finish();
    }

    /**
     * Wired to the layout's button; the view argument is not read, which is why the editor
     * listener can pass null.
     */
    public void onResetPasswordButtonListener(final View view) {
        // The raw text of the field goes to APIManager.getResetUrl to form the request URL.
        startFeeds(APIManager.getResetUrl(edtEmail.getText().toString()));
    }

    @Override
    public void update(Observable observable, Object object) {
        super.update(observable, object);

        if (observable == listenApp.initFeed) { // reset password

            // Stopping the feed and clearing every observer makes this a one-shot request: later
            // notifications reach no activity until startFeeds registers again.
            listenApp.initFeed.stopFeed();
            listenApp.initFeed.deleteObservers();

            // Toasts and the activity launch must run on the main thread, so they are posted there
            // whatever thread delivered the notification.
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The feed's error flag and toastMessage describe the load that just finished,
                    // and are read here after the feed was stopped.
                    if (listenApp.initFeed.error) {
                        Toast.makeText(thisActivity, listenApp.initFeed.toastMessage, Toast.LENGTH_LONG).show();
                    } else {
                        AnalyticsManager.getInstance().sendEvent("login", "forgot password", null, 0);
                        Toast.makeText(thisActivity, "Password reset. Check your email for a new password.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(thisActivity, SuccessActivity.class);
                        intent.putExtra("successInfo", listenApp.getLanguageString("success_reset_password_info"));
                        startActivity(intent);
                    }
                }
            });

        }
    }

    /* Private Methods ********************************************************************************************************************************/

    private void startFeeds(final String url) {
        // Stopping first means the URL and load settings below change while the feed is idle. A
        // repeat press does not register twice, because Observable.addObserver ignores an observer
        // that is already present.
        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(0);
        listenApp.initFeed.setUrl(url);
        listenApp.initFeed.startFeed();
    }

}
