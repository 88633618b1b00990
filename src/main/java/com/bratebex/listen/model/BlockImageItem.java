package com.bratebex.listen.model;

/**
 * One image of a content block. type is e.g. "feed" or "highlighted" (see BlockItem.getImageUrl).
 */
public class BlockImageItem {

    public String type;
    public String url;
}
