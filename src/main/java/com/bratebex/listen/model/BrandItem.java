package com.bratebex.listen.model;

/**
 * The app's brand from the init feed. Every value is null until the feed supplies it.
 */
public class BrandItem {
    private String code;
    private String name;
    private String color;
    private String whiteLogoImageUrl;
    private String splashLogoImageUrl;
    private String privacyUrl;
    private String termsUrl;
    private String podcastContentPriority;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getWhiteLogoImageUrl() {
        return whiteLogoImageUrl;
    }

    public void setWhiteLogoImageUrl(String whiteLogoImageUrl) {
        this.whiteLogoImageUrl = whiteLogoImageUrl;
    }

    public String getSplashLogoImageUrl() {
        return splashLogoImageUrl;
    }

    public void setSplashLogoImageUrl(String splashLogoImageUrl) {
        this.splashLogoImageUrl = splashLogoImageUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public void setPodcastContentPriority(String podcastContentPriority) {
        this.podcastContentPriority = podcastContentPriority;
    }
}
