package com.bratebex.listen.model;

/**
 * The "brand" part of a station list entry (station lists requested with include=brand).
 */
public class StationListBrandItem {

    public String brandCode;
    public String brandName;
}
