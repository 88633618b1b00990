/*
 * Intro screen for the rpf app. On creation it reports an app open to the MoPub conversion
 * tracker, and it answers each of the framework's configuration and class lookups by forwarding it
 * to the matching getter on listenApp.
 */
package fi.cyrolio.rpf;

import android.os.Bundle;

import com.bratebex.listen.controller.activity.ListenIntroActivity;
import com.mopub.mobileads.MoPubConversionTracker;

public class BauerIntroActivity extends ListenIntroActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reported after super.onCreate on every creation of this activity, so a recreated
        // activity reports again.
        MoPubConversionTracker conversionTracker = new MoPubConversionTracker(this);
        conversionTracker.reportAppOpen(true);
    }

    @Override
    public int getDefaultConfigRes() {
        return listenApp.getConfigResourceId();
    }

    @Override
    public String getConfigUrl() {
        return listenApp.getConfigUrl();
    }

    @Override
    public Class getStreamingIntentReceiver() {
        return listenApp.getStreamingIntentReceiverClass();
    }

    @Override
    public Class getStreamingService() {
        return listenApp.getStreamingServiceClass();
    }

    @Override
    public Class getOnDemandService() {
        return listenApp.getOnDemandServiceClass();
    }

    @Override
    public Class getIntroActivity() {
        return listenApp.getIntroActivityClass();
    }

    @Override
    public String getAppId() {
        return listenApp.getAppId();
    }
}
