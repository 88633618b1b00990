package fi.cyrolio.rpf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The host's part for system services that Robolectric leaves out (named in robolectric.properties, so every
 * run has them): WebView page loads that complete, the geocoder's synchronous postcode search, the caller of each
 * started activity and the task that finishAffinity closes, as the activity manager knows them. The job
 * scheduler that runs enqueued work is named by the job tests that need it, as the SDK's own tests run that
 * work themselves.
 */
public final class HostShadows {

    private HostShadows() {
    }

    /**
     * A WebView loads its page as a device does: the page is fetched with the request's headers, then the
     * client hears that the page started and finished (after an error, that it failed, then finished).
     */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {

        @RealObject
        private WebView webView;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                String error = fetch(url, headers);
                main.post(() -> {
                    WebViewClient client = getWebViewClient();
                    if (client == null) return;
                    client.onPageStarted(webView, url, null);
                    if (error != null) client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, error, url);
                    client.onPageFinished(webView, url);
                });
            }).start();
        }

        /** Fetches an http(s) page; returns null when it came, else what went wrong. */
        private static String fetch(String url, Map<String, String> headers) {
            if (url == null || !url.startsWith("http")) return null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) headers.forEach(connection::setRequestProperty);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    if (in != null) in.readAllBytes();
                }
                return null;
            } catch (Exception e) {
                return e.toString();
            }
        }
    }

    /** The geocoder's postcode search, from a small table of postcodes of the places the stations cover. */
    @Implements(Geocoder.class)
    public static class PostcodeGeocoder {

        private static final Object[][] POSTCODES = {
                {"M11AE", 53.4774, -2.2309},
                {"SW1A1AA", 51.5010, -0.1416},
                {"G21DU", 55.8611, -4.2502},
        };

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            String postcode = name.replace(" ", "").toUpperCase(Locale.ROOT);
            for (Object[] row : POSTCODES) {
                if (row[0].equals(postcode) && found.size() < maxResults) {
                    Address address = new Address(Locale.UK);
                    address.setPostalCode(name);
                    address.setLatitude((Double) row[1]);
                    address.setLongitude((Double) row[2]);
                    found.add(address);
                }
            }
            return found;
        }
    }

    /**
     * The job scheduler runs the work enqueued for a JobIntentService as a device does: the service is created
     * on the main thread and handles the work in a thread of its own.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkRunningJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service;
                try {
                    service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, work.getIntent()))).start();
            });
            return super.enqueue(job, work);
        }
    }

    /** Keeps which activity started each activity, as the activity manager knows the caller of a start. */
    @Implements(Instrumentation.class)
    public static class CallerKeepingInstrumentation extends ShadowInstrumentation {

        /** The started intents and the activities that started them, until the host takes them. */
        public static final Map<Intent, Activity> CALLERS = Collections.synchronizedMap(new IdentityHashMap<>());

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                Intent intent, int requestCode, Bundle options) {
            if (who instanceof Activity) CALLERS.put(intent, (Activity) who);
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    /** Keeps the activities that called finishAffinity, whose task the host then closes as the system does. */
    @Implements(Activity.class)
    public static class TaskClosingActivity extends ShadowActivity {

        /** The activities that finished their affinity, until the host takes them. */
        public static final Set<Activity> AFFINITY_FINISHED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void finishAffinity() {
            AFFINITY_FINISHED.add(activity);
            super.finishAffinity();
        }
    }
}
