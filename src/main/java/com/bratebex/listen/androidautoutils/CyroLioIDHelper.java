/*
 * Declares string ids for the app's browsable media categories, adding to the ids inherited from
 * MediaIDHelper.
 */
package com.bratebex.listen.androidautoutils;

import com.renvolia.framework.androidauto.MediaIDHelper;

public class CyroLioIDHelper extends MediaIDHelper {

    // app specific media ids for media categories
    public static final String MEDIA_ID_REGIONS = "__HOME__";
    public static final String MEDIA_ID_ALL_STATIONS = "__ALL_STATIONS__";
    /**
     * This differs from MEDIA_ID_ALL_STATIONS only by the final 'S', so the two are separate ids
     * and must be matched exactly.
     */
    public static final String MEDIA_ID_ALL_STATION = "__ALL_STATION__";
    public static final String MEDIA_ID_LAST_PLAYED_STATION = "__LAST_PLAYED_STATION__";
    public static final String MEDIA_ID_MORE_STATIONS = "__MORE_STATIONS__";
    public static final String MEDIA_ID_PODCASTS = "__PODCASTS__";
    public static final String MEDIA_ID_SHOWS = "__SHOWS__";
    /**
     * This value starts with three underscores, unlike the other ids, and comparisons must use it
     * exactly as written.
     */
    public static final String MEDIA_ID_STATION = "___STATION__";
    public static final String MEDIA_ID_AUDIBLES = "__AUDIBLES__";
    public static final String MEDIA_ID_BOXSET = "__BOXSET__";
    public static final String MEDIA_ID_LOCATIONS = "__LOCATIONS__";
    public static final String MEDIA_ID_LISTEN_AGAIN = "__LISTEN_AGAIN__";
    public static final String MEDIA_ID_LISTEN_LATER = "__LISTEN_LATER__";


}
