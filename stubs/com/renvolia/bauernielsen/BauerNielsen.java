/* Stand-in for the audience-measurement SDK. Nothing is measured or sent: once initialised with the host's app id
   it follows the app's players and logs each play and stop with the host's content metadata. */
package com.renvolia.bauernielsen;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.utils.Log;

public class BauerNielsen implements AudioEventListener {

    private static BauerNielsen instance;

    private final BauerNielsenProtocol host;
    private String appId;
    private boolean willSwitchContent;

    private BauerNielsen(BauerNielsenProtocol host) {
        this.host = host;
    }

    public static synchronized BauerNielsen getInstance(BauerNielsenProtocol host) {
        if (instance == null) instance = new BauerNielsen(host);
        return instance;
    }

    public void init() {
        appId = host.getNielsenAppId();
        Log.d("Measurement stand-in: app " + appId + ", sfcode " + host.getSfCode() + ", " + host.getBuildType());
        if (host.getAppContext() instanceof MainApplication) ((MainApplication) host.getAppContext()).addAudioEventListener(this);
    }

    public void cleanUp() {
        if (host.getAppContext() instanceof MainApplication) ((MainApplication) host.getAppContext()).removeAudioEventListener(this);
        appId = null;
    }

    /** The next play starts new content. */
    public void setWillSwitchContent(boolean willSwitchContent) {
        this.willSwitchContent = willSwitchContent;
    }

    /** The measurement's opt-out page, once initialised. */
    public String getOptOutUrl() {
        return appId == null ? null : "https://www.nielsen.com/legal/privacy-statement/digital-measurement/";
    }

    @Override
    public void audioEventReceived(AudioEvent event) {
        if (appId == null) return;
        switch (event.state) {
            case PLAYING:
                Log.d("Measurement " + (willSwitchContent ? "play (new content) " : "play ") + host.getStationId() + ": " + host.getContentMetaData());
                willSwitchContent = false;
                break;
            case PAUSED:
            case STOPPED:
            case IDLE:
                Log.d("Measurement stop " + host.getStationId());
                break;
            default:
                break;
        }
    }
}
