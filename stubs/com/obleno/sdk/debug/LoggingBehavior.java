/* Stand-in for the audio-ad SDK's log switches. */
package com.obleno.sdk.debug;

public enum LoggingBehavior {
    ERRORS, DEVELOPER_ERRORS
}
