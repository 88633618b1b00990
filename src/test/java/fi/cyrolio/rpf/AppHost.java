package fi.cyrolio.rpf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.controller.activity.InStreamActivity;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.google.android.gms.measurement.AppMeasurementService;
import com.norrilor.serendipity.SdkTestCase;
import com.norrilor.serendipity.internal.receiver.LocationReceiver;
import com.renvolia.bauernielsen.BauerNielsen;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.api.retrofit.WebApiClient;
import standin.webapi.SerendipityApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, as the system does it: the player services bind, activities
 * start, pause, stop, resume and finish as the system runs them, results reach their callers, permission
 * requests are allowed, media plays, and the main looper runs while the app's network calls come back.
 * HostShadows (named in robolectric.properties) add the system services that Robolectric leaves out.
 */
public final class AppHost {

    /** An activity on the back stack, with the screen that started it and the request it answers. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final ShadowActivity.IntentForResult request;
        final List<Screen> results = new ArrayList<>();
        boolean paused, stopped;
        ShadowActivity.PermissionsRequest answered;

        Screen(ActivityController<? extends Activity> controller, Screen caller, ShadowActivity.IntentForResult request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** The back stack, the screen on top first. */
    private final LinkedList<Screen> stack = new LinkedList<>();
    private Activity last;
    private Bitmap frame;

    /**
     * Binds the app's player services the way the system would, then starts the launcher activity. Frames
     * come as the clock moves on, so an endless animation can't hold the looper at one instant.
     */
    public Activity launch(Intent intent) {
        ShadowChoreographer.setPaused(true);
        android.app.Application app = bindPlayerServices();
        startProcess(app);
        stack.push(new Screen(Robolectric.buildActivity(BauerIntroActivity.class, intent).setup(), null, null));
        return current();
    }

    /** The player's side of the system: media sources open as mediaInfo finds them, and the app's player services bind. */
    private static android.app.Application bindPlayerServices() {
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        android.app.Application app = RuntimeEnvironment.getApplication();
        bind(app, BauerStreamingService.class);
        bind(app, BauerOnDemandService.class);
        return app;
    }

    private static void bind(android.app.Application app, Class<? extends Service> service) {
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    /**
     * Starts the Serendipity web API stand-in on a free port of this machine and points the SDK at it, as the
     * start command does.
     */
    public static SerendipityApiServer startSerendipityApi() throws IOException {
        SerendipityApiServer server = SerendipityApiServer.start(0);
        System.setProperty("serendipity.webapi.url", server.url());
        WebApiClient.instance = null;
        return server;
    }

    /** The activity on screen (once the app has closed its last screen, that screen). */
    public Activity current() {
        if (!stack.isEmpty()) last = stack.getFirst().activity();
        return last;
    }

    /**
     * Runs the main looper in step with the clock, as the system runs the app's screens and draws their frames,
     * until the app has left its launcher and no new activity has started for quietMillis (or maxMillis have passed).
     * An ad break that the stream brings (the in-stream screen) is waited out, as a user waits, however long.
     * Returns the activity on screen.
     */
    public Activity settle(long quietMillis, long maxMillis) throws InterruptedException {
        long quiet = 0;
        for (long spent = 0; (spent < maxMillis || current() instanceof InStreamActivity) && quiet < quietMillis; spent += 100, quiet += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            draw();
            if (step()) quiet = 0;
            if (current() instanceof BauerIntroActivity || current() instanceof InStreamActivity) quiet = 0;
        }
        return current();
    }

    /** The frame the system draws of the top screen's window: views that scroll by animation move on. */
    private void draw() {
        if (stack.isEmpty()) return;
        View window = current().getWindow().getDecorView();
        if (window.getWidth() == 0 || window.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
            frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        }
        window.draw(new Canvas(frame));
    }

    /**
     * Does what the system does after the app has run: answers permission requests, starts screens for the
     * screens that asked for them, and finishes screens (with the screens below, where one finished its affinity).
     */
    private boolean step() {
        boolean changed = false;
        if (!stack.isEmpty()) allowPermissions(stack.getFirst());
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity from = HostShadows.CallerKeepingInstrumentation.CALLERS.remove(next.intent);
            if (next.intent.getComponent() != null) {
                start(next, stack.stream().filter(screen -> screen.activity() == from).findFirst().orElse(null));
                changed = true;
            }
        }
        for (Screen screen : new ArrayList<>(stack)) {
            if (HostShadows.TaskClosingActivity.AFFINITY_FINISHED.remove(screen.activity())) {
                for (Screen below : stack.subList(stack.indexOf(screen), stack.size())) below.activity().finish();
            }
        }
        for (Screen screen : new ArrayList<>(stack)) {
            if (stack.contains(screen) && screen.activity().isFinishing()) {
                finish(screen);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Starts the activity an intent names for the screen that asked (its caller): a singleTask activity, or one
     * asked for with CLEAR_TOP, that is on the stack already comes forward and the screens above it go;
     * REORDER_TO_FRONT brings it forward as it is; else a new instance goes on top. The screen on top pauses
     * first, and stops (as the screens that go stop and are destroyed) once the one that comes forward has resumed.
     */
    private void start(ShadowActivity.IntentForResult request, Screen caller) {
        Intent intent = request.intent;
        Screen top = stack.peekFirst();
        Screen existing = null;
        for (Screen screen : stack) {
            if (screen.activity().getClass().getName().equals(intent.getComponent().getClassName()) && !screen.activity().isFinishing()) {
                existing = screen;
                break;
            }
        }
        int flags = intent.getFlags();
        List<Screen> gone = new ArrayList<>();
        if (top != null) pause(top);
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) gone.add(remove(stack.getFirst()));
            existing = null;
        }
        if (existing != null && (launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TASK || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            while (stack.getFirst() != existing) gone.add(remove(stack.getFirst()));
            resume(existing, intent);
        } else if (existing != null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            stack.remove(existing);
            stack.push(existing);
            resume(existing, intent);
            if (top != existing) stop(top);
        } else {
            Screen screen = new Screen(Robolectric.buildActivity(activityClass(intent), intent), caller, request);
            stack.push(screen);
            screen.controller.setup();
            if (top != null && !screen.activity().isFinishing()) stop(top);
        }
        for (Screen screen : gone) end(screen);
    }

    private static int launchMode(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A screen has finished: it pauses and goes, the screen below comes forward if it was on top (unless it is
     * finishing too), and only then does the screen that went stop and get destroyed.
     */
    private void finish(Screen screen) {
        boolean top = stack.getFirst() == screen;
        pause(screen);
        remove(screen);
        if (top && !stack.isEmpty() && !stack.getFirst().activity().isFinishing()) resume(stack.getFirst(), null);
        end(screen);
    }

    /** A screen leaves the back stack: it finishes, and its caller is handed its result. */
    private Screen remove(Screen screen) {
        if (!screen.activity().isFinishing()) screen.activity().finish();
        if (screen.caller != null && screen.request.requestCode >= 0) screen.caller.results.add(screen);
        stack.remove(screen);
        return screen;
    }

    /** A screen that has left the back stack stops and is destroyed. */
    private static void end(Screen screen) {
        stop(screen);
        screen.controller.destroy();
    }

    private static void pause(Screen screen) {
        if (!screen.paused) screen.controller.pause();
        screen.paused = true;
    }

    private static void stop(Screen screen) {
        pause(screen);
        if (!screen.stopped) screen.controller.stop();
        screen.stopped = true;
    }

    /** Brings a screen back on top: it restarts if it had stopped, gets a new intent and the results waiting for it, and resumes. */
    private static void resume(Screen screen, Intent intent) {
        if (screen.stopped) screen.controller.restart();
        if (intent != null) screen.controller.newIntent(intent);
        for (Screen done : screen.results) {
            ShadowActivity finished = shadowOf(done.activity());
            shadowOf(screen.activity()).receiveResult(done.request.intent, finished.getResultCode(), finished.getResultIntent());
        }
        screen.results.clear();
        if (screen.paused) screen.controller.resume();
        screen.paused = screen.stopped = false;
    }

    /** The user allows what the screen asks for. */
    private static void allowPermissions(Screen screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity()).getLastRequestedPermission();
        if (request == null || request == screen.answered) return;
        screen.answered = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * What a media source holds, as the player finds when it opens it: a live stream (its server answers with
     * icy- headers) plays without an end; a recording lasts what its server announces (X-Content-Duration) or
     * what its WAV or Ogg Vorbis header says. A source that can't be opened fails as it starts.
     */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        int millis;
        try {
            millis = durationMillis(ReflectionHelpers.<String>getField(source, "dataSource"));
        } catch (IOException | RuntimeException e) {
            ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 50);
            failing.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
            return failing;
        }
        if (millis >= 0) return new ShadowMediaPlayer.MediaInfo(millis, 50);
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 50);
        live.events.clear();
        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        return live;
    }

    /** The length of a source in milliseconds, -1 for a live stream. */
    private static int durationMillis(String location) throws IOException {
        Uri uri = Uri.parse(location);
        if ("android.resource".equals(uri.getScheme())) {
            try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))) {
                return durationMillis(in.readAllBytes());
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            for (String header : connection.getHeaderFields().keySet()) {
                if (header != null && header.toLowerCase().startsWith("icy-")) return -1;
            }
            String announced = connection.getHeaderField("X-Content-Duration");
            if (announced != null) return (int) (Double.parseDouble(announced) * 1000);
            return durationMillis(in.readNBytes(1 << 20));
        } finally {
            connection.disconnect();
        }
    }

    /** The length of a WAV (data size over byte rate) or Ogg Vorbis (last granule over sample rate) file. */
    private static int durationMillis(byte[] file) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        String magic = new String(file, 0, 4, java.nio.charset.StandardCharsets.US_ASCII);
        if (magic.equals("RIFF")) return (int) (bytes.getInt(40) * 1000L / bytes.getInt(28));
        if (magic.equals("OggS")) {
            int rate = bytes.getInt(40);
            for (int i = file.length - 4; i >= 0; i--) {
                if (file[i] == 'O' && file[i + 1] == 'g' && file[i + 2] == 'g' && file[i + 3] == 'S') return (int) (bytes.getLong(i + 6) * 1000 / rate);
            }
        }
        throw new IOException("Unknown media format");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user taps the middle of the shown view that reads text: whatever is on top there gets the touch. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("Nothing on screen reads " + text + ": " + visibleTexts(activity));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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

    /** The user scrolls the screen's lists to a view reading text, then taps it. */
    public static void scrollAndTap(Activity activity, String text) {
        scrollTo(activity, text);
        tap(activity, text);
    }

    /**
     * The user scrolls the screen's lists (each list across a few times first, then down) until a view reading
     * text shows; returns it, or null.
     */
    public static View scrollTo(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        java.util.Map<View, Integer> swiped = new java.util.HashMap<>();
        for (int i = 0; i < 100 && find(root, text) == null; i++) {
            List<androidx.recyclerview.widget.RecyclerView> lists = new ArrayList<>();
            lists(root, lists);
            androidx.recyclerview.widget.RecyclerView across = null, down = null;
            for (androidx.recyclerview.widget.RecyclerView list : lists) {
                if (across == null && list.canScrollHorizontally(1) && swiped.getOrDefault(list, 0) < 10) across = list;
                if (down == null && list.canScrollVertically(1)) down = list;
            }
            if (across != null) {
                across.scrollBy(across.getWidth() / 2, 0);
                swiped.merge(across, 1, Integer::sum);
            } else if (down != null) {
                down.scrollBy(0, down.getHeight() / 2);
            } else {
                break;
            }
        }
        View view = find(root, text);
        if (view != null) view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        return view;
    }

    private static void lists(View view, List<androidx.recyclerview.widget.RecyclerView> lists) {
        if (!view.isShown()) return;
        if (view instanceof androidx.recyclerview.widget.RecyclerView) lists.add((androidx.recyclerview.widget.RecyclerView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), lists);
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
     * created (FirebaseApp starts in one), its install-time permissions are granted, the app's singletons that
     * keep the Application they were made with start afresh (an earlier run in this JVM left them), and the
     * app-measurement service binds by its START action.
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
        for (Class<?> type : Arrays.asList(SerendipityManager.class, SourcepointManager.class, AnalyticsManager.class, BauerNielsen.class,
                ListeningManager.class)) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        Intent measurement = new Intent("com.google.android.gms.measurement.START").setComponent(new ComponentName(app, AppMeasurementService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(measurement, measurement.getComponent(),
                Robolectric.buildService(AppMeasurementService.class, measurement).create().get().onBind(measurement));
    }

    /**
     * A day passes, and the phone is on the move the next morning: the device's clock goes on a day, then for 18
     * minutes fused location hands the SDK's location receiver a fix a minute, as Play services do. Under Robolectric
     * only instrumented classes read the device's clock, so a test that has the SDK see the day instruments its packages.
     */
    public void aDayPasses() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (int n = 0; n < 18; n++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            Location fix = SdkTestCase.location(53.4774 + n * 0.0005, -2.2309, ShadowSystem.currentTimeMillis());
            app.sendBroadcast(SdkTestCase.locationIntent(fix).setClass(app, LocationReceiver.class));
            settle(100, 100);
        }
    }

    /**
     * What the system does with a car's command to play a media id: it calls the callback binder of the app's media
     * session (the session that the media browser service's token names) from the car's package.
     */
    public static void playFromMediaId(String mediaId) {
        carCommand("onPlayFromMediaId", mediaId);
    }

    /** What the system does with a car's voice search: as playFromMediaId, with the words the driver said. */
    public static void playFromSearch(String query) {
        carCommand("onPlayFromSearch", query);
    }

    private static void carCommand(String command, String argument) {
        MediaSessionCompat session = ReflectionHelpers.getField(MediaSessionHandler.getInstance(MainApplication.getInstance()), "mSession");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session.getMediaSession(), "mCbStub"), command,
                ClassParameter.from(String.class, "com.google.android.projection.gearhead"), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 10001), ClassParameter.from(String.class, argument), ClassParameter.from(Bundle.class, null));
    }

    /**
     * What a car does for Android Auto: the system binds the app's player services and its media browser service
     * (for the browser's SERVICE_INTERFACE), and a MediaBrowserCompat connects to it. Returns the browser, connected.
     */
    public MediaBrowserCompat connectMediaBrowser(Class<? extends Service> service) {
        android.app.Application app = bindPlayerServices();
        ComponentName component = new ComponentName(app, service);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                Robolectric.buildService(service, intent).create().get().onBind(intent));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        ShadowLooper.idleMainLooper();
        return browser;
    }
}
