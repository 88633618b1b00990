/*
 * Binds the rpf app to the shared listen framework. It supplies the app id, the bundled and remote
 * configuration sources, and the service, receiver and intro activity classes that the framework
 * should use.
 */
package fi.cyrolio.rpf;

import com.bratebex.listen.controller.ListenMainApplication;

import fi.cyrolio.rpf.receiver.StreamingIntentReceiver;

public class Application extends ListenMainApplication {

    private static final String APP_ID = "rpf";
    /**
     * Bundled configuration, returned by getConfigResourceId and used by BauerIntroActivity as its
     * default config.
     */
    protected static final int CONFIG_RESOURCE_ID = R.raw.bauer_rpf_android_config_9_6;
    protected static final String CONFIG_URL = "https://apps1.example/startup/stationapps/rpf_android_config_9_6.xml";

    @Override
    public Class getStreamingServiceClass() {
        return BauerStreamingService.class;
    }

    @Override
    public Class getOnDemandServiceClass() {
        return BauerOnDemandService.class;
    }

    @Override
    public Class getStreamingIntentReceiverClass() {
        return StreamingIntentReceiver.class;
    }

    @Override
    public Class getIntroActivityClass() {
        return BauerIntroActivity.class;
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }

    @Override
    public int getConfigResourceId() {
        return CONFIG_RESOURCE_ID;
    }

    @Override
    public String getConfigUrl() {
        return CONFIG_URL;
    }
}
