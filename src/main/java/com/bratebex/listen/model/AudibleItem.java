package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.FuzzyDate;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Class to house core information about an 'audible'. This class is usually populated from JSON data.
 */
public class AudibleItem implements Serializable {

    /**
     * Remote ID of the audible
     */
    public String id;

    /**
     * Title of audible
     */
    public String title;

    /**
     * The show that the audible is associated with.
     */
    public String show;

    /**
     * Duration of the audible in seconds.
     */
    public int duration;

    /**
     * Type of audible
     */
    public String type;

    /**
     * Smart link (Shuttle) URL
     */
    @SerializedName("shuttle_url")
    public String shuttleUrl;

    /**
     * Date the audible was published at.
     */
    @SerializedName("published_at")
    public String publishedAt;

    ////////////////////////////////////////////////////////////////////////////////////
    // Fields for 'listen again'

    @SerializedName("listenagain")
    public ListenAgainItem listenAgain;

    ////////////////////////////////////////////////////////////////////////////////////
    // Fields for 'box set episodes'

    @SerializedName("boxset_episode")
    public BoxSetEpisodeItem boxSetEpisode;

    ////////////////////////////////////////////////////////////////////////////////////
    // Fields for 'podcasts'

    @SerializedName("podcast_episode")
    public PodcastEpisodeItem podcastEpisode;

    /**
     * Get the URL of the artwork for the audible (potentially null)
     */
    public String getImageUrl() {
        // Every getter uses the same precedence: podcast, then box set, then listen again. When
        // more than one is present, the podcast fields win.
        if(podcastEpisode != null) return podcastEpisode.podcastImageUrl;
        if(boxSetEpisode != null) return boxSetEpisode.boxSetEpisodeImageThumbnailUrl;
        if(listenAgain != null) return listenAgain.scheduleLargeImageUrl;
        return null;
    }

    /**
     * Get the URL of the wide artwork for the audible (potentially null)
     */
    public String getImageWideUrl() {
        if(podcastEpisode != null) return podcastEpisode.podcastWideImageUrl;
        if(boxSetEpisode != null) return boxSetEpisode.boxSetEpisodeWideImageUrl;
        if(listenAgain != null) return listenAgain.scheduleWideImageUrl;
        return null;
    }

    /**
     * Get the description of the audible (potentially null).
     */
    public String getDescription() {
        if(podcastEpisode != null) return podcastEpisode.podcastDescription;
        if(boxSetEpisode != null) return boxSetEpisode.boxSetEpisodeDescription;
        if(listenAgain != null) return listenAgain.scheduleDescription;
        return null;
    }

    /**
     * Get the URL to the audio.
     */
    public String getAudioUrl() {
        if(podcastEpisode != null) return podcastEpisode.podcastExtMediaUrl;
        if(boxSetEpisode != null) return boxSetEpisode.boxSetEpisodeMediaUrl;
        if(listenAgain != null) return listenAgain.mediaUrl;
        return null;
    }

    /**
     * Get the ID of the audio
     */
    public int getId() {
        if(podcastEpisode != null) return podcastEpisode.podcastId;
        if(boxSetEpisode != null) return boxSetEpisode.boxSetEpisodeId;
        if(listenAgain != null) return listenAgain.scheduleId;
        // -1 means none of the three parts is set. toAudibleOnDemandItem then stores the id as
        // "-1".
        return -1;
    }

    /**
     * Get the ID string that should be used when analytics requires an ID
     */
    public String getAnalyticsId() {
        // For example, type "podcast_episode" with id 42 gives "podcast_episode:42".
        return type + ":" + getId();
    }

    /**
     * Get a string representation of the time when the file will be deleted if available. Null
     * is expected for non-expiring content.
     *
     * Time string will be in the format: "yyyy-MM-dd HH:mm:ss"
     */
    public String getExpiry() {
        if(podcastEpisode != null) return podcastEpisode.podcastExpiry;
        if(boxSetEpisode != null) return boxSetEpisode.boxSetEpisodeExpiryDate;
        if(listenAgain != null) return listenAgain.scheduleExpiresAt;
        return null;
    }

    /**
     * Get a station code associated with the audible. May be null.
     */
    public String getStationCode() {
        if(podcastEpisode != null) return podcastEpisode.podcastStationCode;
        if(boxSetEpisode != null) return boxSetEpisode.boxSetEpisodeStationCode;
        if(listenAgain != null) return listenAgain.scheduleStationCode;
        return null;
    }

    public String getInfo() {
        StringBuilder sbInfo = new StringBuilder();
        String pubDateText = getPubDateText();
        if(pubDateText != null) sbInfo.append(pubDateText);

        // Add expiry if required
        String expiryText = getExpiryInfo();
        if(expiryText != null) {
            ListenMainApplication app = ListenMainApplication.getInstance();
            sbInfo.append(" " + '\u2022' + " " + app.getLanguageString("later_expires_in") + " " + expiryText);
        }

        sbInfo.append(" " + '\u2022' + " " + getDurationHoursMins());
        return sbInfo.toString();
    }

    public String getInfoNoExpiry() {
        StringBuilder sbInfo = new StringBuilder();
        String pubDateText = getPubDateText();
        if(pubDateText != null) sbInfo.append(pubDateText);
        sbInfo.append(" " + '\u2022' + " " + getDurationHoursMins());
        return sbInfo.toString();
    }

    /**
     * Determine if the audible has a valid time for when it expires
     */
    public boolean hasExpiry() {
        String expiryDateTimeString = getExpiry();
        return expiryDateTimeString != null && !expiryDateTimeString.equals("0000-00-00 00:00:00");
    }

    /**
     * Determines if the audible has expired.
     */
    public boolean isExpired() {
        String expiryDateTimeString = getExpiry();
        // The all-zero string marks content that never expires. A null or unparseable expiry also
        // counts as not expired. Dates are parsed in the device's default time zone.
        if(expiryDateTimeString == null || expiryDateTimeString.equals("0000-00-00 00:00:00")) return false;
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date expiryDate = dtFormat.parse(expiryDateTimeString);
            if(expiryDate.before(new Date())) return true;
        }
        catch (Exception e) { }
        return false;
    }

    /**
     * Provide a string representation of how long remaining until the content will expire.
     * Null is returned if there is no expiry or it can't be parsed.
     */
    public String getExpiryInfo() {
        String expiryDateTimeString = getExpiry();
        if(expiryDateTimeString != null) {
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date expiryDate = dtFormat.parse(expiryDateTimeString);
                // Unlike hasExpiry and isExpired, this does not treat the all-zero string
                // specially.
                return FuzzyDate.getTimeUntil(expiryDate.getTime());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Get a formatted string representing the date
     */
    public String getPubDateText() {
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date pubDate = dtFormat.parse(publishedAt);
            return getFormattedDate(pubDate);
        } catch (Exception e) {
            // The caller gets null here, not an empty string.
            return null;
        }
    }

    /**
     * Get the pub date
     */
    public Date getPubDate() {
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date pubDate = dtFormat.parse(publishedAt);
            return pubDate;
        } catch (Exception e) {
            e.printStackTrace();
            // A publish date that cannot be parsed is replaced by the current time, so the item
            // looks newest.
            return new Date();
        }
    }

    /**
     * Format a date as either '29th Jan' or '2nd Feb' ('29. Jan' for Finland).
     *
     * @param date - Date to format
     * @return Date in text format '20th Jan'
     */
    public static String getFormattedDate(Date date) {
        boolean useDDModMMM = false;

        // Add a suffix to the date, such as 5th, 23rd and 29th
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int date_of_month = cal.get(Calendar.DAY_OF_MONTH);
        int mod_of_10 = date_of_month % 10;

        // Special case for Finland
        if(APIManager.getRegionCode().equals("FI")) {
            // d. MMM
            return new SimpleDateFormat("d'.' MMM").format(date);
        }

        // Special suffix
        if (date_of_month>10 && date_of_month<19) {
            // 11th, 12th... 18th
            useDDModMMM = true;
        } else {
            switch (mod_of_10) {
                case 1:
                case 2:
                case 3:
                    break;
                default:
                    useDDModMMM = true;
            }
        }

        // Format string
        if (useDDModMMM) {
            // The suffix is quoted as a literal inside the pattern. The month name follows the
            // default locale.
            return new SimpleDateFormat("d'th' MMM").format(date);
        } else {
            if(mod_of_10 == 1) {
                return new SimpleDateFormat("d'st' MMM").format(date);
            }
            if(mod_of_10 == 2) {
                return new SimpleDateFormat("d'nd' MMM").format(date);
            }
            if(mod_of_10 == 3) {
                return new SimpleDateFormat("d'rd' MMM").format(date);
            }

            return new SimpleDateFormat("d'th' MMM").format(date);
        }
    }

    public String getDurationHoursMins() {
        // duration is in whole seconds. For example, 7500 gives rawMins 125, hours 2 and mins 5,
        // so the result is "2 <time_hours> 5 <time_minutes>".
        int rawMins = duration / 60;
        int hours = rawMins / 60;
        int mins = rawMins % 60;
        if(duration < 60) { // less than 1 minute
            return String.format("1 %s", ListenMainApplication.getInstance().getLanguageString("time_minute")); // Non-zero length
        }
        if(mins == 0) { // There will be hours but no mins
            if(hours == 1) { // Just 1 hour
                return String.format("%d %s", hours, ListenMainApplication.getInstance().getLanguageString("time_hour"));
            }
            else {// Hours and no minutes
                return String.format("%d %s", hours, ListenMainApplication.getInstance().getLanguageString("time_hours"));
            }
        }
        if(hours == 0) {// There will be mins but no hours
            if(mins == 1) {// Just 1 minute
                return String.format("1 %s", ListenMainApplication.getInstance().getLanguageString("time_minute"));
            }
            else { // Greater than 1 minute (and no hours)
                return String.format("%d %s", mins, ListenMainApplication.getInstance().getLanguageString("time_minutes"));
            }
        }
        return String.format("%d %s %d %s", hours, ListenMainApplication.getInstance().getLanguageString(hours == 1 ? "time_hour" : "time_hours"), mins, ListenMainApplication.getInstance().getLanguageString(mins == 1 ? "time_minute" : "time_minutes"));
    }

    public String getCategory() {
        // Any type other than the two named ones, including an unknown one, counts as "listen
        // again". type must not be null.
        return type.equals("podcast_episode") ? "podcast" : type.equals("boxset_episode") ? "box set" : "listen again";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AudibleItem{");
        sb.append("id='" + getId()+"'");
        sb.append("title='" + title + '\'');
        sb.append(", type='" + type + '\'');
        sb.append('}');
        return sb.toString();
    }

    public AudibleOnDemandItem toAudibleOnDemandItem() {
        AudibleOnDemandItem aodi = new AudibleOnDemandItem();

        aodi.id = String.valueOf(getId());
        aodi.imageUrl = getImageUrl();
        aodi.wideImageUrl = getImageWideUrl();
        aodi.title = title;
        aodi.description = getDescription();
        aodi.hqUrl = getAudioUrl();
        // Both quality slots get the same single audio URL.
        aodi.lqUrl = getAudioUrl();
        aodi.publishedAt = publishedAt;
        aodi.duration = duration;
        aodi.expiry = getExpiry();
        aodi.type = type;
        aodi.smartLink = shuttleUrl;

        // typeId follows the same podcast, box set, listen again precedence. With none present it
        // stays unset.
        if (podcastEpisode != null) {
            aodi.typeId = podcastEpisode.podcastChannelId;
            aodi.season = podcastEpisode.podcastSeasonNumber;
            aodi.episode = podcastEpisode.podcastEpisodeNumber;
        } else if (boxSetEpisode != null) {
            aodi.typeId = boxSetEpisode.boxSetId;
        } else if (listenAgain != null) {
            aodi.typeId = listenAgain.showId;
        }

        aodi.show = show;
        aodi.stationCode = getStationCode();

        // Chromecast data
        aodi.chromecastCustomMetadata = new HashMap<>();
        aodi.chromecastCustomMetadata.put("title", title);
        aodi.chromecastCustomMetadata.put("subtitle", getDescription());
        aodi.chromecastCustomMetadata.put("images", getImageUrl());
        Log.d("CC", aodi.chromecastCustomMetadata.toString());
        try {
            aodi.chromecastCustomData = new JSONObject();
            // Only podcast episodes are tagged "podcast". Box set and listen again items are both
            // sent as "listenagain", with date, duration and station.
            if(type.equals("podcast_episode")) {
                aodi.chromecastCustomData.put("mediaType", "podcast");
            }
            else {
                aodi.chromecastCustomData.put("mediaType", "listenagain");
                aodi.chromecastCustomData.put("publishDate", publishedAt);
                aodi.chromecastCustomData.put("duration", String.valueOf(duration));
                aodi.chromecastCustomData.put("stationCode", getStationCode());
            }
            aodi.chromecastCustomData.put("mediaId", aodi.id);

            Log.d("CC", aodi.chromecastCustomData.toString(2));
        }
        catch (Exception ex) { }

        return aodi;
    }

}
