package com.bratebex.listen.model;

/**
 * The ad unit ids of the init feed. Each is null until the feed supplies it.
 */
public class AdCallItem {
    public String appAndroidInterstitialAdId;
    public String appAndroidBannerAdId;
    public String appAndroidTransitionalAdId;
}
