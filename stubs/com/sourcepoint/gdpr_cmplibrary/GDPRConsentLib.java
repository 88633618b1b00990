/* Stand-in for the consent platform. run() answers with the consent stored on this device for the property, or
   shows a plain consent message (Accept all / Reject all) through onConsentUIReady; showPm() always shows it. The
   choice is stored, given to onConsentReady as a consent string (the account, property, choice and time, Base64),
   and the view is handed back through onConsentUIFinished. A missing account, property name or property id is
   reported to onError. */
package com.sourcepoint.gdpr_cmplibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class GDPRConsentLib {

    public interface OnConsentUIReadyCallback {
        void run(View view);
    }

    public interface OnConsentUIFinishedCallback {
        void run(View view);
    }

    public interface OnConsentReadyCallback {
        void run(GDPRUserConsent consent);
    }

    public interface OnErrorCallback {
        void run(ConsentLibException error);
    }

    private final ConsentLibBuilder config;

    GDPRConsentLib(ConsentLibBuilder config) {
        this.config = config;
    }

    public static ConsentLibBuilder newBuilder(int accountId, String propertyName, int propertyId, String pmId, Activity activity) {
        return new ConsentLibBuilder(accountId, propertyName, propertyId, pmId, activity);
    }

    private SharedPreferences store() {
        return config.activity.getSharedPreferences("consent_platform", Context.MODE_PRIVATE);
    }

    private String storeKey() {
        return config.accountId + "/" + config.propertyId + "/" + (config.staging ? "stage" : "public") + "/" + config.authId;
    }

    /** Gives the stored consent, or asks the user. */
    public void run() {
        config.activity.runOnUiThread(() -> {
            if (!valid()) return;
            String stored = store().getString(storeKey(), null);
            if (stored != null) config.onConsentReady.run(new GDPRUserConsent(stored, decodedChoice(stored)));
            else show();
        });
    }

    /** Shows the privacy manager: the consent message, whatever was chosen before. */
    public void showPm() {
        config.activity.runOnUiThread(() -> {
            if (valid()) show();
        });
    }

    private boolean valid() {
        if (config.accountId <= 0 || config.propertyId <= 0 || config.propertyName == null || config.propertyName.isEmpty()) {
            config.onError.run(new ConsentLibException("Invalid account (" + config.accountId + "), property (" + config.propertyId + ") or property name (" + config.propertyName + ")"));
            return false;
        }
        return true;
    }

    private void show() {
        Activity activity = config.activity;
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(activity);
        message.setTextColor(Color.BLACK);
        message.setText("We and our partners use your data to personalise ads and measure listening on " + config.propertyName + ". Do you agree?");
        view.addView(message);
        Button accept = new Button(activity);
        accept.setText("Accept all");
        accept.setOnClickListener(v -> choose(view, true));
        view.addView(accept);
        Button reject = new Button(activity);
        reject.setText("Reject all");
        reject.setOnClickListener(v -> choose(view, false));
        view.addView(reject);
        config.onConsentUIReady.run(view);
    }

    private void choose(View view, boolean acceptAll) {
        String consent = consentString(acceptAll, System.currentTimeMillis() / 1000);
        store().edit().putString(storeKey(), consent).apply();
        config.onConsentReady.run(new GDPRUserConsent(consent, acceptAll));
        config.onConsentUIFinished.run(view);
    }

    private String consentString(boolean acceptAll, long time) {
        String text = config.accountId + "." + config.propertyId + "." + (acceptAll ? "all" : "none") + "." + time;
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static boolean decodedChoice(String consent) {
        try {
            String text = new String(Base64.decode(consent, Base64.URL_SAFE), StandardCharsets.UTF_8);
            return text.contains(".all.");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
