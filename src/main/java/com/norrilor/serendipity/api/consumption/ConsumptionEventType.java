package com.norrilor.serendipity.api.consumption;

/**
 * Type of a consumption event. Stored by name, so a renamed constant no longer reads back.
 */
public enum ConsumptionEventType {
    AUDIO
}
