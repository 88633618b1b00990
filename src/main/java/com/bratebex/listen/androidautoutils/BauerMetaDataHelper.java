/*
 * Builds Android media-session metadata for live stations and on-demand episodes. Each overload
 * turns a model item into a media id and display fields, then passes them to the factory methods
 * inherited from MetaDataHelper. A media id is the item id, sometimes joined with '&' to a second
 * part, then '|' and a live or on-demand type constant. Every overload returns null when its first
 * argument is null.
 */
package com.bratebex.listen.androidautoutils;

import android.support.v4.media.MediaMetadataCompat;

import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.renvolia.framework.androidauto.MetaDataHelper;

public class BauerMetaDataHelper extends MetaDataHelper {

    public static MediaMetadataCompat createMediaMetaData(final StationItem si) {
        if (si == null) return null;
        return createMediaMetaData(si.getId() + "|" + MUSIC_TYPE_LIVE, 0L, null, si.getLogoUrl(), si.getName());
    }

    /**
     * The start time goes between the station id and the '|' suffix, so id 5 with start "10:00"
     * gives "5&10:00|" followed by MUSIC_TYPE_LIVE.
     */
    public static MediaMetadataCompat createMediaMetaData(final StationItem si, final String startTime) {
        if (si == null) return null;
        return createMediaMetaData(si.getId() + "&" + startTime + "|" + MUSIC_TYPE_LIVE, 0L, null, si.getLogoUrl(), si.getName());
    }

    public static MediaMetadataCompat createMediaMetaData(final AudibleOnDemandItem aodi) {
        if (aodi == null) return null;
        // A publication date, when present, prefixes the title with " | ", so "3 May" and "News"
        // give "3 May | News".
        String description = (aodi.getPubDate() != null ? aodi.getPubDate() + " | " : "") + aodi.title;
        // Prefers the wide image and falls back to imageUrl only when the wide one is null.
        String iconImage = aodi.wideImageUrl;
        if (iconImage == null) {
            iconImage = aodi.imageUrl;
        }
        return createNowPlayingMediaMetaData(aodi.id + "|" + MUSIC_TYPE_OD, aodi.show, 0L, iconImage, description);
    }

    public static MediaMetadataCompat createMediaMetaData(final AudibleItem ai, final ShowItem si) {
        // Only ai is checked here, and si is dereferenced for its id and title, so callers must
        // pass a non-null show.
        if (ai == null) return null;
        String description = (ai.getPubDateText() != null ? ai.getPubDateText() + " | " : "") + ai.title;
        return createNowPlayingMediaMetaData(ai.id + "&" + si.id + "|" + MUSIC_TYPE_OD, si.title, 0L, ai.getImageUrl(), description);
    }
}
