/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into a tappable
 * system notification that opens the app's launch activity. onNewToken writes the new token into
 * the app's Settings under "fcmToken". onMessageReceived reads title, text and link from the data
 * payload when it has entries, and otherwise from the notification payload. Both paths end in
 * sendNotification, which puts the link on the launch intent as the "url" extra and posts the
 * notification on a channel named after the app. A static counter, shared by every instance of the
 * service, numbers the notifications.
 */
package com.bratebex.listen.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bratebex.listen.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvolia.framework.model.Settings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BauerFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = BauerFirebaseMessagingService.class.getSimpleName();
    /**
     * Seeded from the clock cut to an int, which may be negative, and advanced with
     * incrementAndGet, so each notification gets a new id. With a seed of 1000 the first id is
     * 1001 and the next 1002. Being atomic, two messages handled at once still get different ids.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "FCM onNewToken()");

        Log.d(TAG, "FCM Refreshed token: " + token);

        // The settings group is loaded by the app name before the token is set, so the save keeps
        // the values already stored under that name.
        Settings settings = new Settings();
        settings.load(this, getString(R.string.app_name));
        settings.set("fcmToken", token);
        settings.save();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM onMessageReceived()");
        Log.d(TAG, "FCM From: " + remoteMessage.getFrom());

        // When the data map has any entry this branch is taken even if a notification payload is
        // also present, and that payload is ignored.
        Map <String, String> data = remoteMessage.getData();

        // Check if message contains a data payload.
        if (data != null && data.size() > 0) {
            Log.d(TAG, "FCM Message data payload: " + data.toString());

            // Missing keys give null; a null url only means no "url" extra is added in
            // sendNotification.
            String title = data.get("title");
            String message = data.get("message");
            String url = data.get("url");

            Log.d(TAG, "FCM title: " + title);
            Log.d(TAG, "FCM message: " + message);
            Log.d(TAG, "FCM url: " + url);

            sendNotification(title, message, url);
        } else {
            // Check if message contains a notification payload.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                Log.d(TAG, "FCM Title: " + notification.getTitle());
                Log.d(TAG, "FCM Body: " + notification.getBody());
                Log.d(TAG, "FCM ClickAction: " + notification.getClickAction());

                // The click action is passed as the path, so it reaches the activity through the
                // same "url" extra as a data-payload link.
                sendNotification(notification.getTitle(), notification.getBody(), notification.getClickAction());
            } else {
                Log.e(TAG, "FCM notification == null");
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "FCM onDeletedMessages()");
        super.onDeletedMessages();
    }

    private void sendNotification(String messageTitle, String messageBody, String path) {
        Log.e(TAG, "FCM sendNotification()");

        // Launch intent for this app's own package; CLEAR_TOP clears any activities above an
        // existing instance of that activity instead of stacking a new one over them.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (path != null) {
            intent.putExtra("url", path);
        }

        // Each message gets its own request code and notification id, so each notification keeps its
        // own PendingIntent and link; FLAG_ONE_SHOT lets it fire only once.
        int id = nextId.incrementAndGet();
        // FLAG_IMMUTABLE stops the intent's extras being changed by whoever fires it; the id keeps
        // this PendingIntent distinct from those of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request Code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The same string is the channel id here and the channel's id and name below, so the
        // builder and the channel match.
        String channelId = getString(R.string.app_name);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.status)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not add a second one, so this runs
            // on every message without harm.
            notificationManager.createNotificationChannel(channel);
        }

        // Posting with the same id used as the request code means a new message adds a
        // notification rather than replacing an earlier one.
        notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
    }
}
