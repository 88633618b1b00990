/* Stand-in for the audio-ad SDK's ad event. */
package com.obleno.sdk;

public class OblenoAdEvent {

    public enum AdEventType {
        AD_BREAK_STARTED
    }

    public interface AdEventListener {
        void onAdEvent(OblenoAdEvent event);
    }

    private final AdEventType type;
    private final AdData adData;

    public OblenoAdEvent(AdEventType type, AdData adData) {
        this.type = type;
        this.adData = adData;
    }

    public AdEventType getType() {
        return type;
    }

    public AdData getAdData() {
        return adData;
    }
}
