/* Stand-in for the consent platform's builder: the account, property and privacy manager, and the app's callbacks. */
package com.sourcepoint.gdpr_cmplibrary;

import android.app.Activity;

public class ConsentLibBuilder {

    final int accountId;
    final String propertyName;
    final int propertyId;
    final String pmId;
    final Activity activity;
    boolean staging;
    String authId;
    GDPRConsentLib.OnConsentUIReadyCallback onConsentUIReady = view -> { };
    GDPRConsentLib.OnConsentUIFinishedCallback onConsentUIFinished = view -> { };
    GDPRConsentLib.OnConsentReadyCallback onConsentReady = consent -> { };
    GDPRConsentLib.OnErrorCallback onError = error -> { };

    ConsentLibBuilder(int accountId, String propertyName, int propertyId, String pmId, Activity activity) {
        this.accountId = accountId;
        this.propertyName = propertyName;
        this.propertyId = propertyId;
        this.pmId = pmId;
        this.activity = activity;
    }

    public ConsentLibBuilder setStagingCampaign(boolean staging) {
        this.staging = staging;
        return this;
    }

    public ConsentLibBuilder setAuthId(String authId) {
        this.authId = authId;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIReady(GDPRConsentLib.OnConsentUIReadyCallback callback) {
        onConsentUIReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIFinished(GDPRConsentLib.OnConsentUIFinishedCallback callback) {
        onConsentUIFinished = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentReady(GDPRConsentLib.OnConsentReadyCallback callback) {
        onConsentReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnError(GDPRConsentLib.OnErrorCallback callback) {
        onError = callback;
        return this;
    }

    public GDPRConsentLib build() {
        return new GDPRConsentLib(this);
    }
}
