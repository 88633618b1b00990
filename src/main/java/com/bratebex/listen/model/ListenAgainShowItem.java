package com.bratebex.listen.model;

/**
 * Gson model of a listen-again show (the "listenagain_show" part of a show). The JSON keys are the
 * field names.
 */
public class ListenAgainShowItem {

    public int showId;
    public String showTitle;
    public String showDescription;
    public String showImageUrl;
    public String showSquareImageUrl;
    public String showWideImageUrl;
}
