package fi.cyrolio.rpf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, as the system does it: the player services bind, activities
 * start when the app asks for them, and the main looper runs while the app's network calls come back.
 */
public final class AppHost {

    private Activity current;

    /**
     * Binds the app's player services the way the system would, then starts the launcher activity. Frames
     * come as the clock moves on, so an endless animation can't hold the looper at one instant.
     */
    public Activity launch(Intent intent) {
        ShadowChoreographer.setPaused(true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        bind(app, BauerStreamingService.class);
        bind(app, BauerOnDemandService.class);
        startProcess(app);
        current = Robolectric.buildActivity(BauerIntroActivity.class, intent).setup().get();
        return current;
    }

    private static void bind(android.app.Application app, Class<? extends Service> service) {
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    /**
     * Runs the main looper in step with the clock, starting each activity the app asks for, until the app
     * has left its launcher and no new activity has started for quietMillis (or maxMillis have passed).
     * Returns the activity on screen.
     */
    public Activity settle(long quietMillis, long maxMillis) throws InterruptedException {
        long quiet = 0;
        for (long spent = 0; spent < maxMillis && quiet < quietMillis; spent += 100, quiet += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = Robolectric.buildActivity(activityClass(next), next).setup().get();
                quiet = 0;
            }
            if (current instanceof BauerIntroActivity) quiet = 0;
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the views shown on the activity's screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A new registration token, handed to the app's messaging service as the messaging library does. */
    public void pushToken(String token) {
        messagingService().onNewToken(token);
    }

    /**
     * A push message, handed to the app's messaging service as the messaging library does: the service that
     * takes MESSAGING_EVENT with the highest priority gets the message, its data as the message's extras.
     */
    public void pushMessage(Map<String, String> data) {
        Bundle extras = new Bundle();
        extras.putString("from", "000000000000");
        for (Map.Entry<String, String> entry : data.entrySet()) extras.putString(entry.getKey(), entry.getValue());
        messagingService().onMessageReceived(new RemoteMessage(extras));
    }

    @SuppressWarnings("unchecked")
    private static FirebaseMessagingService messagingService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo chosen = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            if (chosen == null || info.priority > chosen.priority) chosen = info;
        }
        try {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(chosen.serviceInfo.name);
            return (FirebaseMessagingService) Robolectric.buildService(service, intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final List<String> INSTALL_TIME_PERMISSIONS = Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);

    /**
     * What the system does as the app's process starts and after install: the manifest's content providers are
     * created (FirebaseApp starts in one), its install-time permissions are granted, and the app-measurement
     * service binds by its START action.
     */
    @SuppressWarnings("unchecked")
    private static void startProcess(android.app.Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create();
            }
            for (String permission : info.requestedPermissions) {
                if (INSTALL_TIME_PERMISSIONS.contains(permission)) shadowOf(app).grantPermissions(permission);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent measurement = new Intent("com.google.android.gms.measurement.START").setComponent(new ComponentName(app, AppMeasurementService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(measurement, measurement.getComponent(),
                Robolectric.buildService(AppMeasurementService.class, measurement).create().get().onBind(measurement));
    }
}
