/* Stand-in for the consent platform's user consent: the consent string of the user's choice. */
package com.sourcepoint.gdpr_cmplibrary;

public class GDPRUserConsent {

    public final String consentString;
    public final boolean acceptedAll;

    public GDPRUserConsent(String consentString, boolean acceptedAll) {
        this.consentString = consentString;
        this.acceptedAll = acceptedAll;
    }
}
