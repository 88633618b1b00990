/* Stand-in for the app framework's Android Auto media ids. A playable item's id is
   "<browse category>/<music id>|<music type>", e.g. "__AUDIBLES__/123&7|od"; browsable ids are free-form. */
package com.renvolia.framework.androidauto;

public class MediaIDHelper {

    public static final String CATEGORY_SEPARATOR = "/";
    public static final String TYPE_SEPARATOR = "|";

    public static String createMediaID(String category, String musicId, String musicType) {
        return category + CATEGORY_SEPARATOR + musicId + TYPE_SEPARATOR + musicType;
    }

    /** The category followed by the music part ("<music id>|<music type>"); just the id when it has no category. */
    public static String[] extractBrowseCategoryFromMediaID(String mediaId) {
        if (mediaId == null) return new String[0];
        return mediaId.split(CATEGORY_SEPARATOR, 2);
    }

    /** The music id, or null when the id has no music part. */
    public static String extractMusicIDFromMediaID(String mediaId) {
        String music = musicPart(mediaId);
        if (music == null) return null;
        int type = music.lastIndexOf(TYPE_SEPARATOR);
        return type < 0 ? music : music.substring(0, type);
    }

    /** The music type, or null. */
    public static String extractMusicTypeFromMediaID(String mediaId) {
        String music = musicPart(mediaId);
        if (music == null) return null;
        int type = music.lastIndexOf(TYPE_SEPARATOR);
        return type < 0 ? null : music.substring(type + 1);
    }

    private static String musicPart(String mediaId) {
        String[] parts = extractBrowseCategoryFromMediaID(mediaId);
        return parts.length < 2 ? null : parts[1];
    }
}
