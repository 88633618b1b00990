package com.norrilor.serendipity.api;

import app.context.current.SerendipityClient;

import android.content.Context;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.api.connectivity.OnConnectivityScheduleRetrievedListener;
import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.api.consumption.OnConsumptionEventNotifyListener;
import com.norrilor.serendipity.api.contentpreference.OnContentPreferenceGetListener;
import com.norrilor.serendipity.api.contentpreference.OnContentPreferenceSetListener;
import com.norrilor.serendipity.api.context.OnCurrentContextRetrievedListener;
import com.norrilor.serendipity.api.demographic.DemographicData;
import com.norrilor.serendipity.api.demographic.OnDemographicDataGetListener;
import com.norrilor.serendipity.api.demographic.OnDemographicDataSetListener;
import com.norrilor.serendipity.api.engageability.OnEngageabilityRetrievedListener;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.initialise.OnInitialiseListener;
import com.norrilor.serendipity.api.opportunities.OnMediaOpportunitiesRetrievedListener;
import com.norrilor.serendipity.api.userdata.OnDeleteUserDataListener;
import com.norrilor.serendipity.api.userdata.OnExportUserDataListener;

import org.json.JSONArray;

/**
 * The entry point to the Serendipity SDK.
 * Create a Serendipity object with the application context and use the instance to
 * access the exposed methods.
 */
public class Serendipity {

    /**
     * Holds the application context, never the one passed in, so this long-lived object keeps no
     * shorter-lived context such as an activity alive.
     */
    public final SerendipityClient core;
    public final Context context;

    /**
     * The annotation is only a lint hint, so a null context is still checked at runtime and fails
     * with a RuntimeException.
     */
    public Serendipity(@NonNull Context context) {
        if (context == null) {
            throw new RuntimeException("Serendipity context null");
        }

        this.context = context.getApplicationContext();
        // Created after the context field is assigned, so the client receives the application
        // context.
        this.core = new SerendipityClient(this.context);
    }

    /**
     * Runs the SDK processing for the application context.
     *
     * @param context Application context
     */
    public static void process(@NonNull Context context) {
        // Unwraps to the application context first, unlike isInitialised and with, which pass on
        // the context exactly as given.
        SerendipityClient.warmUp(context.getApplicationContext());
    }

    /**
     * Check if the SDK is initialised
     *
     * @param context application context
     * @return boolean whether the SDK is initialised or not
     */
    public static boolean isInitialised(@NonNull Context context) {
        return SerendipityClient.isInitialised(context);
    }

    /**
     * Hands the given context to the SDK.
     *
     * @param context the application
     */
    public static void with(@NonNull Context context) {
        SerendipityClient.with(context);
    }

    /**
     * Delete all the user’s personal data:
     *
     * @param listener Callback interface
     */
    public void deleteUserData(@NonNull OnDeleteUserDataListener listener) {
        core.deleteUserData(context, listener);
    }

    /**
     * Export all the user’s personal data:
     *
     * @param listener Callback interface
     */
    public void exportUserData(@NonNull final OnExportUserDataListener listener) {
        core.exportUserData(context, listener);
    }

    /**
     * @param listener Callback interface
     */
    public void getConnectivitySchedule(@NonNull final OnConnectivityScheduleRetrievedListener listener) {
        core.getConnectivitySchedule(context, listener);
    }

    /**
     * Retrieve all the content preferences
     *
     * @param listener Callback interface
     */
    public void getContentPreferences(@NonNull final OnContentPreferenceGetListener listener) {
        // Content preference, current context and demographic calls hand the client no context,
        // unlike the export, schedule, engageability and opportunity calls.
        core.getContentPreferences(listener);
    }

    /**
     * @param listener Callback interface
     */
    public void getCurrentContext(@NonNull final OnCurrentContextRetrievedListener listener) {
        core.getCurrentContext(listener);
    }

    /**
     * Retrieve all the demographic data:
     *
     * @param listener Callback interface
     */
    public void getDemographicData(@NonNull final OnDemographicDataGetListener listener) {
        core.getDemographicData(listener);
    }

    /**
     * @param listener Callback interface
     */
    public void getEngageability(@NonNull final OnEngageabilityRetrievedListener listener) {
        core.getEngageability(context, listener);
    }

    /**
     * @param listener Callback interface
     */
    public void getMediaOpportunities(@NonNull final OnMediaOpportunitiesRetrievedListener listener) {
        core.getMediaOpportunities(context, listener);
    }

    /**
     * Notify the library of the status of the user’s consents
     *
     * @param consentGranted whether the user granted consent
     */
    public void consentsGranted(boolean consentGranted) {
        // Writes the flag straight into the client's shared preferences. apply() updates memory at
        // once but writes to disk in the background. Renaming the key would lose every consent
        // value already stored.
        core.preferences.sharedPreferences.edit().putBoolean("IS_USER_CONSENT_GRANTED", consentGranted).apply();
    }

    /**
     * Initialise the Serendipity library
     *
     * @param clientConfig Client config containing the clientId and the secret
     * @param listener     Callback interface
     */
    public void initialise(@NonNull ClientConfiguration clientConfig, @NonNull final OnInitialiseListener listener) {
        // Passes the stored application context, not one supplied by the caller.
        core.initialise(context, clientConfig, listener);
    }

    /**
     * Notify Serendipity of a completed consumption action
     *
     * @param consumptionEvent entity describing the user's consumption
     * @param responseListener listener to handle any response from the notification
     */
    public void notifyConsumptionEvent(@NonNull final ConsumptionEvent consumptionEvent, @NonNull final OnConsumptionEventNotifyListener responseListener) {
        core.notifyConsumptionEvent(context, consumptionEvent, responseListener);
    }

    /**
     * Set the user's content preferences
     *
     * @param preferenceData Content Preferences
     * @param listener       Callback interface
     */
    public void setContentPreferences(@NonNull final JSONArray preferenceData, @NonNull OnContentPreferenceSetListener listener) {
        core.setContentPreferences(preferenceData, listener);
    }

    /**
     * Set the user's demographic data
     *
     * @param demographicData demographic data
     * @param listener        Callback interface
     */
    public void setDemographicData(@NonNull final DemographicData demographicData, @NonNull OnDemographicDataSetListener listener) {
        core.setDemographicData(demographicData, listener);
    }
}
