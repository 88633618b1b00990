package com.norrilor.serendipity.api.consumption;

/**
 * Type of the consumed item. Stored by name, so a renamed constant no longer reads back.
 */
public enum ConsumptionItemType {
    MEDIA
}
