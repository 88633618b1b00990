/* Stand-in for the audio-ad SDK's configuration: the listener's GDPR consent. */
package com.obleno.sdk;

public class OblenoSDKConfig {

    public enum GDPRConsent {
        GRANTED, DENIED
    }

    public GDPRConsent gdprConsentValue = GDPRConsent.DENIED;
}
