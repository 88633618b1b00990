/*
 * Holds the app's settings as plain public fields, with the constructor giving each one a starting
 * value before anything fills it in.
 */
package com.bratebex.listen.model;

import java.util.Date;

public class SettingsItem {
    public boolean hqOptions;
    public boolean shouldNag;
    public String streamParams;
    public boolean newsletter;
    public boolean spam;
    public boolean skipLogin;
    public AppLoginType appLoginType;
    public Date expireTime;
    public int newPodcasts;
    public String appIncentiveText;
    public String appRateMeTitle;
    public String appRateMeMessage;
    public String appRateMeYes;
    public String appRateMeNo;
    public String appRateMeLater;
    public int audioPreviewLength;
    public String audioPreviewExpiryText;
    public String oblenoInstallId;
    public String oblenoPlayerId;
    public boolean oblenoGdpr;
    public String deeplink;
    public String appLanguage;
    public String appType;
    public boolean autoplay;

    /**
     * By default, nagging, autoplay and login are on, the app type is "radio", both counts are
     * zero, every other flag is off, and every text, id, date and stream option stays null until
     * set.
     */
    public SettingsItem() {
        hqOptions = false;
        shouldNag = true;
        streamParams = null;
        newsletter = false;
        spam = false;
        skipLogin = false;
        appLoginType = AppLoginType.ENABLED;
        expireTime = null;
        newPodcasts = 0;
        appIncentiveText = null;
        appRateMeTitle = null;
        appRateMeMessage = null;
        appRateMeYes = null;
        appRateMeNo = null;
        appRateMeLater = null;
        audioPreviewLength = 0;
        audioPreviewExpiryText = null;
        oblenoInstallId = null;
        oblenoPlayerId = null;
        oblenoGdpr = false;
        deeplink = null;
        appLanguage = null;
        appType = "radio";
        autoplay = true;
    }

    /**
     * Three login modes; the constructor starts with ENABLED.
     */
    public enum AppLoginType {
        ENABLED,
        OPTIONAL,
        DISABLED
    }
}
