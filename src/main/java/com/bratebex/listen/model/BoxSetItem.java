package com.bratebex.listen.model;

/**
 * Gson model of a box set (the "boxset" part of a show). The JSON keys are the field names.
 */
public class BoxSetItem {

    public int boxSetId;
    public int stationId;
    public String boxSetTitle;
    public String boxSetSubtitle;
    public String boxSetDescription;
    public String boxSetImageUrl;
    public String boxSetWideImageUrl;
    public boolean boxSetAdultsOnly;
}
