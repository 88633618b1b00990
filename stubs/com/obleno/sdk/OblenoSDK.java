/* Stand-in for the audio-ad SDK. No ad is fetched or shown: once initialised it adds the listener's ids and
   consent to stream URLs, and reports an ad break (AD_BREAK_STARTED) to the listener when the stream's metadata
   announces one while a stream plays (durationMilliseconds with its oblenoContext) that the app's own metadata path
   doesn't open itself (there the insertionType comes with them). */
package com.obleno.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.debug.LoggingBehavior;

import java.util.EnumSet;
import java.util.List;

public class OblenoSDK {

    private static final EnumSet<LoggingBehavior> logging = EnumSet.noneOf(LoggingBehavior.class);
    private static String installId;
    private static String playerId;
    private static OblenoSDKConfig config;
    private static OblenoAdEvent.AdEventListener listener;
    private static String playing;

    /** userAgent may be null. */
    public static void init(Context context, String installId, String playerId, String userAgent, OblenoSDKConfig config) {
        if (installId == null || playerId == null) throw new IllegalArgumentException("install id and player id are needed");
        OblenoSDK.installId = installId;
        OblenoSDK.playerId = playerId;
        OblenoSDK.config = config != null ? config : new OblenoSDKConfig();
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        logging.add(behavior);
    }

    /** The URL with the listener's ids and consent added; null before init. */
    public static String decorateURL(String url) {
        if (installId == null || url == null) return null;
        boolean granted = config.gdprConsentValue == OblenoSDKConfig.GDPRConsent.GRANTED;
        return url + (url.contains("?") ? "&" : "?") + "obleno_installid=" + Uri.encode(installId)
                + "&obleno_playerid=" + Uri.encode(playerId) + "&aw_0_req.gdpr=" + granted;
    }

    public static void onPlay(String mediaUrl) {
        playing = mediaUrl;
    }

    public static void onStop() {
        playing = null;
    }

    public static void onMetadata(List<MetadataItem> metadata) {
        if (metadata == null || installId == null || playing == null) return;
        String insertionType = null, duration = null, context = null;
        for (MetadataItem item : metadata) {
            if ("insertionType".equals(item.key)) insertionType = item.value;
            else if ("durationMilliseconds".equals(item.key)) duration = item.value;
            else if ("oblenoContext".equals(item.key)) context = item.value;
        }
        if (duration == null || (insertionType != null && context != null)) return;
        final OblenoAdEvent event;
        try {
            event = new OblenoAdEvent(OblenoAdEvent.AdEventType.AD_BREAK_STARTED, new AdData(Long.parseLong(duration.trim()), context));
        } catch (NumberFormatException e) {
            if (logging.contains(LoggingBehavior.DEVELOPER_ERRORS)) android.util.Log.e("OblenoSDK", "Bad ad duration: " + duration);
            return;
        }
        final OblenoAdEvent.AdEventListener target = listener;
        if (target != null) new Handler(Looper.getMainLooper()).post(() -> target.onAdEvent(event));
    }

    /** null removes the listener. */
    public static void setAdEventListener(OblenoAdEvent.AdEventListener adEventListener) {
        listener = adEventListener;
    }
}
