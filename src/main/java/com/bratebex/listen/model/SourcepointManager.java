/*
 * Builds and configures the consent library, reading every account setting from the global config
 * feed under the base app id, and keeps the latest user consent. One shared instance is created on
 * the first getInstance call. buildGDPRConsentLib must run before getConsent can return anything:
 * its callbacks hand consent UI views to the activity to show and remove, and store the consent
 * object once it is ready.
 */
package com.bratebex.listen.model;

import android.util.Log;
import android.view.View;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.utils.APIManager;
import com.sourcepoint.gdpr_cmplibrary.ConsentLibBuilder;
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib;
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent;

public class SourcepointManager {

    private static final String TAG = "SourcepointManager";

    private static SourcepointManager instance = null;

    protected ListenMainApplication app = ListenMainApplication.getInstance();

    /**
     * Replaced on each build; the callbacks read this field when they fire, so a later build also
     * redirects callbacks of libraries built earlier.
     */
    private SourcepointEventHandler eventHandler = null;
    /**
     * Null until the consent-ready callback fires.
     */
    private GDPRUserConsent userConsent = null;

    public interface SourcepointEventHandler {
        void showSourcepointView(View view, boolean hasFullScreen);
        void removeSourcepointView(View view, boolean isSourcepointUI);
    }

    private SourcepointManager() { }

    public static SourcepointManager getInstance() {
        if (instance == null) {
            instance = new SourcepointManager();
        }
        return instance;
    }

    /**
     * The activity is passed to the builder and kept as the handler that shows and removes the
     * consent views.
     */
    public GDPRConsentLib buildGDPRConsentLib(MainActivity eventHandler, boolean hasFullScreen) {
        Log.d(TAG, "buildGDPRConsentLib()");
        this.eventHandler = eventHandler;
        final ConsentLibBuilder libConsent = GDPRConsentLib.newBuilder(
                getAccountId(),
                getSiteName(),
                getPropertyId(),
                getPMId(),
                eventHandler);
        libConsent.setStagingCampaign(isStagingCampaign());

        // The user id is attached as auth id only for logged-in users; anonymous users get none.
        if(app.isUserLoggedIn()) {
            Log.d(TAG, "authId: " + app.getUserId_2());
            libConsent.setAuthId(app.getUserId_2());
        }

        libConsent
                .setOnConsentUIReady(view -> {
                    Log.d(TAG, "onConsentUIReady()");
                    this.eventHandler.showSourcepointView(view, hasFullScreen);
                })
                .setOnConsentUIFinished(view -> {
                    Log.d(TAG, "onConsentUIFinished()");
                    // The hasFullScreen flag given at build time is passed on as the second
                    // argument.
                    this.eventHandler.removeSourcepointView(view, hasFullScreen);
                })
                .setOnConsentReady(userConsent -> {
                    Log.i(TAG, "onConsentReady()");
                    this.userConsent = userConsent;
                })
                .setOnError(e -> {
                    Log.e(TAG, "Something went wrong: ", e);
                    Log.e(TAG, "ConsentLibErrorMessage: " + e.consentLibErrorMessage);
                });
        return libConsent.build();
    }

    /**
     * A missing or non-numeric value makes parseInt throw, and 0 is returned instead;
     * getPropertyId follows the same rule.
     */
    private int getAccountId() {
        String accountId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointAccountId");
        try {
            int accountIdNumber = Integer.parseInt(accountId);
            Log.d(TAG, "accountId: " + accountIdNumber);
            return accountIdNumber;
        }
        catch(Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    private String getSiteName() {
        String siteName = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointSiteName");
        Log.d(TAG, "siteName: " + siteName);
        return siteName;
    }

    private int getPropertyId() {
        String propertyId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointPropertyId");
        try {
            int propertyIdNumber = Integer.parseInt(propertyId);
            Log.d(TAG, "propertyId: " + propertyIdNumber);
            return propertyIdNumber;
        }
        catch(Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    private String getPMId() {
        String pmId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointPrivacyManagerId");
        Log.d(TAG, "pmId: " + pmId);
        return pmId;
    }

    /**
     * parseBoolean gives true only for "true" in any case; a missing or other value gives false.
     */
    private boolean isStagingCampaign() {
        String stagingCampaign = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointStagingCampaign");
        try {
            boolean stagingCampaignBoolean = Boolean.parseBoolean(stagingCampaign);
            Log.d(TAG, "stagingCampaign: " + stagingCampaignBoolean);
            return stagingCampaignBoolean;
        }
        catch(Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An exception while reading the config value also yields false, so the feature is off unless
     * the setting is "true" ignoring case.
     */
    public boolean isEnabled() {
        try {
            String sourcepointEnabledString = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointEnabled");
            return Boolean.parseBoolean(sourcepointEnabledString);
        }
        catch(Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null until the consent-ready callback has run for a built library.
     */
    public String getConsent() {
        if(userConsent != null) {
            return userConsent.consentString;
        }
        return null;
    }
}
