/*
 * Reports listening sessions to the Serendipity SDK. A lazily created singleton holds the
 * application and an SDK client. setEnabled records a "true" flag, and initialise sets up the SDK
 * once when enabled and consent is given. sendConsumptionEvent builds a start/finish window and a
 * played fraction from the played and total milliseconds, and sends them only if the SDK reports
 * itself initialised. SDK callbacks only log.
 */
package com.bratebex.listen.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bratebex.listen.controller.ListenMainApplication;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.api.consumption.ConsumptionEventNotifyError;
import com.norrilor.serendipity.api.consumption.ConsumptionEventType;
import com.norrilor.serendipity.api.consumption.ConsumptionItemType;
import com.norrilor.serendipity.api.consumption.OnConsumptionEventNotifyListener;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.initialise.InitialiseError;
import com.norrilor.serendipity.api.initialise.OnInitialiseListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerendipityManager {

    public static final String TYPE_CONSUME_LIVE = "live";
    public static final String TYPE_CONSUME_OD = "ondemand";

    public static final int ACTION_DEFAULT = 1;

    private static final String TAG = "SerendipityManager";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Uses the default locale and serves only to log the start and finish times.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");

    private static SerendipityManager instance = null;

    private ListenMainApplication app;
    private Serendipity serendipity;
    private boolean enabled = false;

    private SerendipityManager() {
    }

    public static SerendipityManager getInstance() {
        if (instance == null) {
            instance = new SerendipityManager();
            instance.app = ListenMainApplication.getInstance();
            // The SDK client is built once with the instance and reused by every initialise and
            // send call.
            instance.serendipity = new Serendipity(instance.app.getApplicationContext());
        }
        return instance;
    }

    public void setEnabled(String enabled) {
        Log.d(TAG, "setEnabled(" + enabled + ")");

        // Any value other than a case-insensitive "true", including null, disables reporting.
        this.enabled = enabled != null && enabled.equalsIgnoreCase("true");
    }

    public void initialise(boolean consentsGranted) {
        Log.d(TAG, "initialise(" + consentsGranted + ")");
        Log.d(TAG, "enabled: " + enabled);
        Log.d(TAG, "Serendipity.isInitialised(): " + Serendipity.isInitialised(app));

        // All three conditions must hold. Once the SDK reports itself initialised, later calls do
        // nothing, and when consent is withheld nothing is passed to the SDK.
        if (enabled && consentsGranted && !Serendipity.isInitialised(app)) {
            // Consent is passed to the SDK before initialise is started.
            serendipity.consentsGranted(consentsGranted);

            final ClientConfiguration clientConfig = new ClientConfiguration(CLIENT_ID, CLIENT_SECRET);
            serendipity.initialise(clientConfig, new OnInitialiseListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "initialise.onSuccess()");
                }

                @Override
                public void onError(@NonNull InitialiseError initialiseError, @NonNull String errorStr) {
                    Log.e(TAG, "initialise.onError()");
                    Log.e(TAG, "initialiseError: " + initialiseError.name());
                }
            });
        }
    }

    public void sendConsumptionEvent(String type, String id, String title, int playedMills, int durationMills) {
        Log.d(TAG, "sendConsumptionEvent(" + id + ", " + title + ", " + playedMills + ", " + durationMills + ")");
        Log.d(TAG, "initialised: " + Serendipity.isInitialised(app));
        // Calculate the record stating when they finished listening.
        Calendar calendarFinish = Calendar.getInstance();
        calendarFinish.setTimeInMillis(System.currentTimeMillis());
        Date finishedDate = calendarFinish.getTime();
        Log.d(TAG, "finishedDate: " + dateFormat.format(finishedDate.getTime()));

        // Calculate the record stating when they started listening.
        // Move backwards the amount of time the user played for the broadcast.
        calendarFinish.add(Calendar.MILLISECOND, -playedMills);
        // Start is finish minus playedMills; 90,000 ms played ending at 10:01:30 gives a start of
        // 10:00:00.
        Date startedDate = calendarFinish.getTime();
        Log.d(TAG, "startedDate: " + dateFormat.format(startedDate.getTime()));

        // Calculate the duration as a percentage.
        double durationPercentage = ((float) playedMills / (float) durationMills);
        // durationPercentage is a fraction, not a percent: 90,000 of 180,000 ms gives 0.5, logged
        // as 50.00%. A zero durationMills yields Infinity, or NaN when nothing was played, because
        // the division is done in float.
        Log.d(TAG, "amount: " + String.format("%.2f", 100.0 * durationPercentage) + "%");

        // Action represents some form of interaction, such as a play/pause as well as a volume change.
        // Default: 1
        int action = ACTION_DEFAULT;
        Log.d(TAG, "action: " + action);

        // When the SDK is not initialised, the computed values are only logged and nothing is
        // sent.
        if (Serendipity.isInitialised(app)) {
            // Generate the content metadata.
            JSONArray whatArray = new JSONArray();

            JSONObject jObject = new JSONObject();
            try {
                jObject.put("content_title", title);
                jObject.put("content_id", id);
                jObject.put("content_type", type);

                whatArray.put(jObject);
                // toString(2) can also throw JSONException, which skips sending the event.
                Log.d(TAG, "metaDataArray: " + whatArray.toString(2));

                // Played time is sent as whole seconds; 90,500 ms becomes 90.
                final ConsumptionEvent consumptionEvent = new ConsumptionEvent(
                        startedDate,
                        finishedDate,
                        ConsumptionItemType.MEDIA,
                        durationPercentage,
                        playedMills / 1000,
                        action,
                        whatArray,
                        ConsumptionEventType.AUDIO);

                // The delivery result is only logged; a failed event is not retried here.
                serendipity.notifyConsumptionEvent(consumptionEvent, new OnConsumptionEventNotifyListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "notifyConsumptionEvent.onSuccess()");
                    }

                    @Override
                    public void onError(@NonNull ConsumptionEventNotifyError consumptionEventNotifyError, @NonNull String errorStr) {
                        Log.e(TAG, "notifyConsumptionEvent.onError()");
                        Log.e(TAG, "consumptionEventNotifyError: " + consumptionEventNotifyError.name());
                    }
                });
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
