package com.bratebex.listen.utils;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

/**
 * The cast route controller dialog that ThemeableMediaRouteDialogFactory hands to the media route
 * button. It keeps the library dialog and the theme of the activity that shows it.
 */
public class ThemeableMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
}
