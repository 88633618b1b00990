package com.norrilor.serendipity.api.engageability;

/**
 * A media format the user can engage with now.
 */
public enum EngageabilityMediaFormat {
    AUDIO
}
