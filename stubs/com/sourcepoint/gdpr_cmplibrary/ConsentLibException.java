/* Stand-in for the consent platform's error. */
package com.sourcepoint.gdpr_cmplibrary;

public class ConsentLibException extends Exception {

    public final String consentLibErrorMessage;

    public ConsentLibException(String message) {
        super(message);
        consentLibErrorMessage = message;
    }
}
