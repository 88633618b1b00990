/* Stand-in for the app framework's feed: fetches its URL with OkHttp 3 (headers, POST data, basic auth), hands the
   response headers to handleHeaders and the body to the subclass's parseData on the main thread, and notifies its
   observers with the Exception when a load or its parsing fails. It reloads every update interval (seconds; -1 loads once),
   tolerates maxLoadErrors failed loads in a row (each retried after 2 s) before reporting one, and pauses its
   reloads while the app is in the background unless background update is on. */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Log;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Feed extends Observable {

    private static final long RETRY_DELAY_MS = 2000;

    private static OkHttpClient client;
    private static OkHttpClient cachingClient;

    protected DocumentBuilder builder;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String url;
    private int updateIntervalSecs = -1;
    private int maxLoadErrors;
    private int loadErrors;
    private boolean backgroundUpdate;
    private Context cacheContext;
    private boolean cache;
    private String user;
    private String password;
    private RequestBody postData;
    private Call call;
    private boolean running;
    /** Bumped by every start and stop, so results of an earlier load are dropped. */
    private int generation;

    private final Runnable reload = new Runnable() {
        @Override
        public void run() {
            synchronized (Feed.this) {
                if (!running) return;
                MainApplication app = MainApplication.getInstance();
                if (!backgroundUpdate && app != null && app.isBackground()) scheduleReload(updateIntervalSecs * 1000L);
                else load();
            }
        }
    };

    public Feed() {
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    private static synchronized OkHttpClient getCachingClient(Context context) {
        if (cachingClient == null) {
            cachingClient = getOkHttpClient().newBuilder()
                    .cache(new Cache(new File(context.getCacheDir(), "feeds"), 4L * 1024 * 1024))
                    .build();
        }
        return cachingClient;
    }

    public synchronized void setUrl(String url) {
        this.url = url;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized void setUpdateInterval(int secs) {
        this.updateIntervalSecs = secs;
    }

    public synchronized void setMaxLoadErrors(int maxLoadErrors) {
        this.maxLoadErrors = maxLoadErrors;
    }

    public synchronized void setBackgroundUpdate(boolean backgroundUpdate) {
        this.backgroundUpdate = backgroundUpdate;
    }

    /** With cache on, responses are kept in the app's cache directory as HTTP caching allows. */
    public synchronized void setCache(Context context, boolean cache) {
        this.cacheContext = context == null ? null : context.getApplicationContext();
        this.cache = cache;
    }

    public synchronized void setHTTPAuthorization(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** The next loads are POST requests with this body. */
    public synchronized void setPostData(RequestBody postData) {
        this.postData = postData;
    }

    public synchronized void clearPostData() {
        this.postData = null;
    }

    public synchronized void replaceHeader(String name, String value) {
        headers.put(name, value);
    }

    public synchronized void removeHeader(String name) {
        headers.remove(name);
    }

    public synchronized void startFeed() {
        stopFeed();
        running = true;
        loadErrors = 0;
        load();
    }

    public synchronized void stopFeed() {
        running = false;
        generation++;
        handler.removeCallbacks(reload);
        if (call != null) call.cancel();
        call = null;
    }

    /** Parses a raw resource as if it had been loaded, on the main thread. */
    public void loadFromResource(Context context, int rawResId) {
        final byte[] data;
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            data = readAll(in);
        } catch (IOException | Resources.NotFoundException e) {
            handler.post(() -> report(e));
            return;
        }
        handler.post(() -> parseData(new ByteArrayInputStream(data)));
    }

    /** Called on the main thread with the response headers, before parseData. */
    public void handleHeaders(Headers headers) {
    }

    /** Parses the body; this default reads it as XML through parseData(InputSource). */
    public void parseData(InputStream data) {
        parseData(new InputSource(data));
    }

    /** This default parses an XML document and notifies the observers with it (or with the Exception). */
    public void parseData(InputSource data) {
        try {
            Document document = builder.parse(data);
            setChanged();
            notifyObservers(document);
        } catch (Exception e) {
            report(e);
        }
    }

    private void load() {
        final int loadGeneration = generation;
        final Request request;
        try {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.header(header.getKey(), header.getValue());
            }
            if (user != null && !headers.containsKey("Authorization")) {
                requestBuilder.header("Authorization", Credentials.basic(user, password == null ? "" : password));
            }
            if (postData != null) requestBuilder.post(postData);
            if (!cache) requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            request = requestBuilder.build();
        } catch (RuntimeException e) {
            // a missing or malformed URL
            handler.post(() -> failed(loadGeneration, new IOException("Bad feed URL: " + url, e)));
            return;
        }
        OkHttpClient httpClient = cache && cacheContext != null ? getCachingClient(cacheContext) : getOkHttpClient();
        call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> failed(loadGeneration, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        IOException e = new IOException("HTTP " + response.code() + " for " + request.url());
                        handler.post(() -> failed(loadGeneration, e));
                        return;
                    }
                    final byte[] data = body == null ? new byte[0] : body.bytes();
                    final Headers responseHeaders = response.headers();
                    handler.post(() -> loaded(loadGeneration, responseHeaders, data));
                } catch (IOException e) {
                    handler.post(() -> failed(loadGeneration, e));
                }
            }
        });
    }

    private void loaded(int loadGeneration, Headers responseHeaders, byte[] data) {
        synchronized (this) {
            if (loadGeneration != generation) return;
            call = null;
            loadErrors = 0;
            if (updateIntervalSecs > 0) scheduleReload(updateIntervalSecs * 1000L);
            else running = false;
        }
        try {
            handleHeaders(responseHeaders);
            parseData(new ByteArrayInputStream(data));
        } catch (RuntimeException e) {
            Log.e("Feed parse failed (" + url + "): " + e);
            report(e);
        }
    }

    private void failed(int loadGeneration, Exception e) {
        boolean tolerated;
        synchronized (this) {
            if (loadGeneration != generation) return;
            call = null;
            loadErrors++;
            tolerated = loadErrors <= maxLoadErrors;
            if (tolerated) scheduleReload(RETRY_DELAY_MS);
            else {
                loadErrors = 0;
                if (updateIntervalSecs > 0) scheduleReload(updateIntervalSecs * 1000L);
                else running = false;
            }
        }
        Log.e("Feed load failed (" + url + "): " + e);
        if (!tolerated) report(e);
    }

    private void scheduleReload(long delayMs) {
        handler.removeCallbacks(reload);
        handler.postDelayed(reload, delayMs);
    }

    private void report(Exception e) {
        setChanged();
        notifyObservers(e);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
