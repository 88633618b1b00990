/* Stand-in for the app framework's Android Auto metadata builders: media metadata for live and on-demand items,
   and playable browse items under a category (ids as in MediaIDHelper). */
package com.renvolia.framework.androidauto;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

public class MetaDataHelper {

    public static final String MUSIC_TYPE_LIVE = "live";
    public static final String MUSIC_TYPE_OD = "od";

    /** mediaId is "<music id>|<music type>"; durationMs 0 for live; subtitle may be null. */
    public static MediaMetadataCompat createMediaMetaData(String mediaId, long durationMs, String subtitle, String iconUrl, String title) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        if (subtitle != null) builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        if (iconUrl != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl);
        }
        return builder.build();
    }

    /** An on-demand item: title is its show, description its date and title. */
    public static MediaMetadataCompat createNowPlayingMediaMetaData(String mediaId, String title, long durationMs, String iconUrl, String description) {
        return createMediaMetaData(mediaId, durationMs, description, iconUrl, title);
    }

    public static MediaBrowserCompat.MediaItem createPlayableItem(MediaMetadataCompat metadata, String category) {
        if (metadata == null) return null;
        MediaDescriptionCompat description = metadata.getDescription();
        String mediaId = category + MediaIDHelper.CATEGORY_SEPARATOR + metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        MediaDescriptionCompat playable = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(description.getTitle())
                .setSubtitle(description.getSubtitle())
                .setDescription(description.getDescription())
                .setIconUri(description.getIconUri())
                .build();
        return new MediaBrowserCompat.MediaItem(playable, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }
}
