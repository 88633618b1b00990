/*
 * Wraps one on-demand audio item with the extra metadata the listen screens show, and turns its
 * raw fields into display text. Timestamps arrive as "yyyy-MM-dd HH:mm:ss" strings and are parsed
 * again on each call. A parse failure is swallowed and becomes a null, false or zero result rather
 * than an exception. getInfo joins the publish date, expiry state and duration into one line, with
 * labels taken from the application's language strings. The getters for title, show, handle and
 * smart link return an empty string instead of null.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.FuzzyDate;
import com.renvolia.framework.player.OnDemandItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AudibleOnDemandItem extends OnDemandItem implements Serializable {

    public String expiry;
    public String publishedAt;
    public int duration;
    public String type;
    public int typeId;
    public String smartLink;
    public int season;
    public int episode;
    public String show;
    public String handle;
    public String stationCode;
    public String wideImageUrl;
    public int order;
    public String stationNielsenVcid;

    /**
     * Minus one marks season, episode and order as unset, and getSeasonEpisodeInfo checks for it
     * before printing a season or episode number.
     */
    public AudibleOnDemandItem() {
        duration = 0;
        season = -1;
        episode = -1;
        order = -1;
    }

    /**
     * The result has the form "date • expires-in label and fuzzy time • duration", and the expiry
     * part is left out when getExpiryInfo gives null. Once the item has expired, only the expired
     * label follows the date and the duration is dropped. A null publish date leaves the text
     * starting with the separator.
     */
    public String getInfo() {
        StringBuilder sb = new StringBuilder();

        String pubDate = getPubDate();
        if (pubDate != null)
            sb.append(pubDate);

        ListenMainApplication app = ListenMainApplication.getInstance();

        if (isExpired()) {
            sb.append(" • ");
            sb.append(app.getLanguageString("later_expired"));
        }
        else {
            String expiryText = getExpiryInfo();
            if (expiryText != null) {
                sb.append(" • ");
                sb.append(app.getLanguageString("later_expires_in"));
                sb.append(" ");
                sb.append(expiryText);
            }
            sb.append(" • ");
            sb.append(getDurationHoursMins());
        }

        return sb.toString();
    }

    public boolean hasExpiry() {
        // The zero-date string counts the same as null here, so such an item has no expiry.
        return expiry != null && !expiry.equals("0000-00-00 00:00:00");
    }

    public boolean isExpired() {
        // A missing, zero-date or unparseable expiry is reported as not expired.
        if (expiry != null && !expiry.equals("0000-00-00 00:00:00")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date expiryDate = sdf.parse(expiry);
                Date now = new Date();
                return expiryDate.before(now);
            } catch (Exception e) {
            }
        }
        return false;
    }

    public String getExpiryInfo() {
        // Passes the expiry moment in epoch milliseconds to FuzzyDate and returns its text. A null
        // or unparseable expiry gives null, which getInfo reads as no expiry part.
        if (expiry != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date expiryDate = sdf.parse(expiry);
                return FuzzyDate.getTimeUntil(expiryDate.getTime());
            } catch (Exception e) {
            }
        }
        return null;
    }

    public String getSeasonEpisodeInfo(String season_string, String episode_string, ShowItem show_item) {
        StringBuilder sb = new StringBuilder();
        // The season is shown only when it is set and the show is a serial podcast. With labels
        // "Season" and "Episode", season 2 episode 5 gives "Season 2 • Episode 5", and the same
        // item on a non-serial show gives "Episode 5".
        if (season != -1 && show_item != null && show_item.isSerialPodcast()) {
            sb.append(season_string);
            sb.append(" ");
            sb.append(season);
            sb.append(" • ");
        }
        if (episode != -1) {
            sb.append(episode_string);
            sb.append(" ");
            sb.append(episode);
        }
        return sb.toString();
    }

    /**
     * Returns null when publishedAt is null or unparseable, and otherwise the ordinal form made by
     * getFormattedDate.
     */
    public String getPubDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(publishedAt);
            return getFormattedDate(date);
        } catch (Exception e) {
        }
        return null;
    }

    public long getPubDateMs() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(publishedAt);
            return date.getTime();
        } catch (Exception e) {
        }
        // A missing or unparseable publish date yields 0.
        return 0;
    }

    public static String getFormattedDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayNum = cal.get(Calendar.DAY_OF_MONTH);

        // Days 11 to 18 always take "th", so 11, 12 and 13 print as "11th", "12th" and "13th"
        // rather than "11st", "12nd" and "13rd".
        if (dayNum > 10 && dayNum < 19)
            return new SimpleDateFormat("d'th' MMM").format(date);

        // For other days the last digit picks the suffix: 21 gives "21st", 22 gives "22nd", 3
        // gives "3rd", and any other digit gives "th". The month is a short name in the default
        // locale, as in "21st Mar".
        switch (dayNum % 10) {
            case 1:
                return new SimpleDateFormat("d'st' MMM").format(date);
            case 2:
                return new SimpleDateFormat("d'nd' MMM").format(date);
            case 3:
                return new SimpleDateFormat("d'rd' MMM").format(date);
            default:
                return new SimpleDateFormat("d'th' MMM").format(date);
        }
    }

    /**
     * duration is in seconds, and leftover seconds are truncated. Examples: 3600 gives "1 hour",
     * 7200 gives "2 hours", 1500 gives "25 mins", 3900 gives "1 hour 5 mins", and anything under
     * 60 gives "0 hours".
     */
    public String getDurationHoursMins() {
        int minutes = (int) (duration / 60);
        int hours = (minutes / 60);
        int mins = (minutes % 60);
        if (mins == 0) {
            if (hours == 1)
                return String.format("%d hour", hours);
            return String.format("%d hours", hours);
        }
        if (hours == 0) {
            return String.format("%d mins", mins);
        }
        // Example: 7260 seconds is 121 minutes, which is 2 hours and 1 minute, printed as "2 hours
        // 1 min".
        return String.format("%d %s %d %s", hours, hours == 1 ? "hour" : "hours", mins, mins == 1 ? "min" : "mins");
    }

    /**
     * type must be non-null, and any value other than the two episode types falls through to
     * "listen again".
     */
    public String getCategory() {
        if (type.equals("podcast_episode"))
            return "podcast";
        else if (type.equals("boxset_episode"))
            return "box set";
        else
            return "listen again";
    }

    public String getAnalyticsId() {
        // Joins type and id with a colon, for example "podcast_episode:1234". A null type prints
        // as "null".
        return type + ":" + id;
    }

    public String getTitle() {
        if (title != null)
            return title;
        return "";
    }

    public String getShow() {
        if (show == null)
            return "";
        return show;
    }

    public String getHandle() {
        if (handle == null)
            return "";
        return handle;
    }

    public String getSmartLink() {
        if (smartLink == null)
            return "";
        return smartLink;
    }

    @Override
    public String toString() {
        return "AudibleOnDemandItem{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", wideImageUrl='" + wideImageUrl + '\'' +
                '}';
    }

    @Override
    public Object clone() {
        // Builds a new item and copies the fields one at a time, so the copy shares the original's
        // String and object references. A field that is not listed here keeps its constructor
        // default in the copy, so a new field must be added to this list as well.
        AudibleOnDemandItem new_ode = new AudibleOnDemandItem();
        new_ode.id = id;
        new_ode.title = title;
        new_ode.description = description;
        new_ode.hqUrl = hqUrl;
        new_ode.lqUrl = lqUrl;
        new_ode.imageUrl = imageUrl;
        new_ode.mimeType = mimeType;
        new_ode.remoteUrlForChromecast = remoteUrlForChromecast;
        new_ode.chromecastCustomData = chromecastCustomData;
        new_ode.chromecastCustomMetadata = chromecastCustomMetadata;

        new_ode.expiry = expiry;
        new_ode.publishedAt = publishedAt;
        new_ode.duration = duration;
        new_ode.type = type;
        new_ode.typeId = typeId;
        new_ode.smartLink = smartLink;
        new_ode.season = season;
        new_ode.episode = episode;
        new_ode.show = show;
        new_ode.handle = handle;
        new_ode.stationCode = stationCode;
        new_ode.wideImageUrl = wideImageUrl;
        new_ode.order = order;
        new_ode.stationNielsenVcid = stationNielsenVcid;

        return new_ode;
    }
}
