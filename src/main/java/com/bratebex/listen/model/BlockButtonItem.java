package com.bratebex.listen.model;

/**
 * One button of a content block: its text and the URL (web or deep link) it opens.
 */
public class BlockButtonItem {

    public String url;
    public String text;
}
