/* Stand-in for the app framework's live streaming service (an Android service bound by the application). It plays
   the station's high- or low-quality URL through MediaPlayer: BUFFERING, then PLAYING; STOPPED on stop; IDLE when
   the stream ends; ERROR once reconnection attempts are used up; NEXT and PREVIOUS for the skip requests. While
   playing it reads the stream's ICY metadata over HTTP and sends each new title as METADATA ("metadata" holds the
   raw text), delayed by the app's metadata offset. */
package com.renvolia.framework.player;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class StreamingService extends AudioService {

    private static final int NOTIFICATION_ID = 7301;
    private static final int DEFAULT_RETRY_DELAY_MS = 2000;

    private static AudioLibrary audioLibrary = AudioLibrary.EXO;

    public class StreamingServiceBinder extends Binder {

        public StreamingService getStreamingService() {
            return StreamingService.this;
        }

        public void setMediaButtons(MediaButtonConfig config) {
            StreamingService.this.setMediaButtons(config);
        }

        /** The URL playing, or the one the next start plays. */
        public String getMediaUrl() {
            return playingUrl != null ? playingUrl : station == null ? null : station.getUrl(hq);
        }
    }

    private final IBinder binder = new StreamingServiceBinder();
    private Station station;
    private boolean hq;
    private String playingUrl;
    private int retries;
    private Call metadataCall;
    private final Object metadataToken = new Object();

    /** Both libraries play through MediaPlayer here. */
    public static void setAudioLibrary(AudioLibrary library) {
        audioLibrary = library;
    }

    public static AudioLibrary getAudioLibrary() {
        return audioLibrary;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected AudioEvent.AudioType getAudioType() {
        return AudioEvent.AudioType.LIVE;
    }

    @Override
    protected int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    protected void onBecomingNoisy() {
        app.stopStreaming();
    }

    public void initStream(Station station, boolean hq, boolean playing) {
        boolean otherStation = this.station != null && station != null && !String.valueOf(station.name).equals(this.station.name);
        this.station = station;
        this.hq = hq;
        if (playing && otherStation && isPlaying()) {
            stopStreaming();
            startStreaming();
        }
    }

    public void startStreaming() {
        if (station == null) {
            Log.e("startStreaming: no stream set");
            return;
        }
        String url = station.getUrl(hq);
        if (isPlaying() && url != null && url.equals(playingUrl)) return;
        stopMetadata();
        retries = 0;
        playingUrl = url;
        play(url, 0);
    }

    public void stopStreaming() {
        handler.removeCallbacks(retry);
        stopMetadata();
        releasePlayer();
        playingUrl = null;
        if (state != PlayerState.STOPPED) changeState(PlayerState.STOPPED);
    }

    public void processNextRequest() {
        send(PlayerState.NEXT);
    }

    public void processPreviousRequest() {
        send(PlayerState.PREVIOUS);
    }

    @Override
    protected void onStarted() {
        retries = 0;
        startMetadata(playingUrl);
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        if (mp != player) return;
        stopMetadata();
        releasePlayer();
        playingUrl = null;
        changeState(PlayerState.IDLE);
    }

    private final Runnable retry = () -> {
        if (playingUrl != null) play(playingUrl, 0);
    };

    @Override
    protected void failed(String reason) {
        stopMetadata();
        if (playingUrl != null && retries < app.getMaxRetryCount()) {
            retries++;
            Log.e("Stream failed (" + reason + "), reconnecting: attempt " + retries);
            releasePlayer();
            int delay = app.getRetryTimeout() >= 0 ? app.getRetryTimeout() : DEFAULT_RETRY_DELAY_MS;
            handler.postDelayed(retry, delay);
            return;
        }
        playingUrl = null;
        super.failed(reason);
    }

    //+ ICY metadata ----------------------------------------------------------------------------

    private void startMetadata(String url) {
        if (url == null || !url.startsWith("http")) return;
        Request.Builder request = new Request.Builder().url(url).header("Icy-MetaData", "1");
        if (app.getUserAgent() != null) request.header("User-Agent", app.getUserAgent());
        final Call call = Feed.getOkHttpClient().newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build().newCall(request.build());
        metadataCall = call;
        new Thread(() -> readMetadata(call), "icy-metadata").start();
    }

    private void stopMetadata() {
        if (metadataCall != null) metadataCall.cancel();
        metadataCall = null;
        handler.removeCallbacksAndMessages(metadataToken);
    }

    private void readMetadata(Call call) {
        try (Response response = call.execute()) {
            String metaInt = response.header("icy-metaint");
            if (!response.isSuccessful() || metaInt == null || response.body() == null) return;
            int interval = Integer.parseInt(metaInt.trim());
            String contentType = String.valueOf(response.header("Content-Type")).toLowerCase();
            final int delayMs = Math.max(0, app.getMetadataOffsetMs(contentType.contains("aac")));
            InputStream in = response.body().byteStream();
            String last = null;
            while (!call.isCanceled()) {
                skipFully(in, interval);
                int blocks = in.read();
                if (blocks < 0) break;
                if (blocks == 0) continue;
                byte[] block = new byte[blocks * 16];
                readFully(in, block);
                final String metadata = new String(block, StandardCharsets.UTF_8).replace("\u0000", "").trim();
                if (metadata.isEmpty() || metadata.equals(last)) continue;
                last = metadata;
                handler.postAtTime(() -> {
                    if (call != metadataCall) return;
                    Bundle data = new Bundle();
                    data.putString("metadata", metadata);
                    send(PlayerState.METADATA, data);
                }, metadataToken, SystemClock.uptimeMillis() + delayMs);
            }
        } catch (IOException | RuntimeException e) {
            if (!call.isCanceled()) Log.e("Stream metadata: " + e);
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) throw new IOException("end of stream");
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        for (int offset = 0; offset < buffer.length; ) {
            int n = in.read(buffer, offset, buffer.length - offset);
            if (n < 0) throw new IOException("end of stream");
            offset += n;
        }
    }
}
