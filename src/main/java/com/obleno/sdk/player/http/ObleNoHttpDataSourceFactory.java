/*
 * Builds ExoPlayer HTTP data sources that use the PlayerSettings timeout for both connecting and
 * reading, follow redirects between HTTP and HTTPS, and send one extra request header. The base
 * factory calls createDataSourceInternal with its default request properties, and each call builds
 * a fresh DefaultHttpDataSource from the stored settings.
 */
package com.obleno.sdk.player.http;

import com.obleno.sdk.player.settings.PlayerSettings;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class ObleNoHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final int connectTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final String userAgent;
    private final TransferListener listener;
    private final int readTimeoutMillis;
    /**
     * Holds only the most recently created source; each call to createDataSourceInternal
     * overwrites it.
     */
    private DefaultHttpDataSource dataSource;

    public ObleNoHttpDataSourceFactory(String userAgent, TransferListener listener) {
        // The same timeout is used for connecting and reading.
        this(userAgent, listener, PlayerSettings.timeoutMillis, PlayerSettings.timeoutMillis);
    }

    private ObleNoHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
                                         int readTimeoutMillis) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        // Fixed to true, since no constructor takes this value.
        this.allowCrossProtocolRedirects = true;
    }

    @Override
    protected final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        this.dataSource = new DefaultHttpDataSource(this.userAgent, null, this.listener, this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects, defaultRequestProperties);
        // Set per source after construction, so every request it makes carries this header
        // alongside the default properties.
        this.dataSource.setRequestProperty("X-ObleNo-Player", "6.9.5");
        return this.dataSource;
    }
}
