/* Stand-in for the audio-ad SDK's ad break data. */
package com.obleno.sdk;

public class AdData {

    private final long durationMilliseconds;
    private final String oblenoContext;

    public AdData(long durationMilliseconds, String oblenoContext) {
        this.durationMilliseconds = durationMilliseconds;
        this.oblenoContext = oblenoContext;
    }

    public long getDurationMilliseconds() {
        return durationMilliseconds;
    }

    public String getOblenoContext() {
        return oblenoContext;
    }
}
