/* Stand-in for the audio-ad SDK's stream metadata entry (key='value' in the stream's metadata). */
package com.obleno.sdk;

public class MetadataItem {

    public final String key;
    public final String value;

    public MetadataItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
