/* Stand-in for the app framework's activity base: an AppCompatActivity that observes feeds, holds the application
   and a main-thread handler, and shows the framework's start-up dialogs (no network, forced update, disabled,
   time-out; each closes the app) and offers a new version for download. */
package com.renvolia.framework.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.utils.Log;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

public class FrameworkActivity extends AppCompatActivity implements Observer, MessageDialogFragment.MessageDialogListener {

    protected MainApplication app;
    protected FrameworkActivity thisActivity;
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (MainApplication) getApplication();
        thisActivity = this;
        handler = new Handler(Looper.getMainLooper());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    /** Opens the update's download ("url") and closes the app. */
    public void downloadUpdatedApk(JSONObject update) {
        String url = update == null ? null : update.optString("url", null);
        Log.d("downloadUpdatedApk(" + url + ")");
        if (url != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (RuntimeException e) {
                Log.e("downloadUpdatedApk: " + e.getMessage());
            }
        }
        finish();
    }

    public void showNetworkErrorDialog() {
        showClosingDialog("No network connection. Please try again later.");
    }

    public void showForceUpdateDialog() {
        showClosingDialog("A new version of this app is required. Please update it.");
    }

    public void showDisabledDialog() {
        showClosingDialog("This app is not available at the moment.");
    }

    public void showTimeoutDialog() {
        showClosingDialog("The service did not respond in time. Please try again later.");
    }

    private void showClosingDialog(String message) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(app != null ? app.appName : null)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .show();
    }
}
